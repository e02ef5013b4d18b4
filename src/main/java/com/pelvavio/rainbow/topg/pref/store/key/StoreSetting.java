package com.pelvavio.rainbow.topg.pref.store.key;

/**
 * 설정값 저장시 키들 관리
 */
public class StoreSetting {
    /**
     * 저장 된 로그인 시간
     */
    public static final String SAVE_LOGIN_L = "SS_SAVELOGINL";
    /**
     * 공지사항 점검 확인
     */
    public static final String SYSTEM_CHECK_B = "SS_SYSTEMCHECKB";
    /**
     * GCM 등록ID
     */
    public static final String GCM_REGID_S = "SS_GCMREGIDS";
    /**
     * GCM 등록 확인한 버전 코드
     */
    public static final String GCM_CONFIRM_VER_CODE_I = "SS_GCMCONFIRMVERCODEI";
    /**
     * GCM 설정 서버 등록 여부
     */
    public static final String GCM_REG_B = "SS_GCMREGB";
    /**
     * GCM 푸시 테스트 확인 여부
     */
    public static final String GCM_PUSH_TEST_B = "SS_GCMPUSHTESTB";
    /**
     * 기기 ID
     */
    public static final String DEVICE_ID_S = "SS_DEVICEIDS";
    /**
     * 현재 기기에서 탈퇴 했는지 여부
     */
    public static final String COMPLAINTS_B = "SS_COMPLAINTSB";
    /**
     * 탈퇴 날짜(status 변화 시간)
     */
    public static final String COMPLAINTS_DATE_L = "SS_COMPLAINTSDATEL";
    /**
     * 활동 시간 설정 여부
     */
    public static final String ACTIVITY_B = "SS_ACTIVITYB";
    /**
     * 프로필 이미지 등록 이벤트 완료 여부
     */
    public static final String EVSYS_COMPLITE_B = "SS_EVSYSCOMPLITEB";
    /**
     * 프로필 이미지 등록 이벤트 포인트 지급 확인
     */
    public static final String EVSYS_POINT_COMPLITE_B = "SS_EVSYSPOINTCOMPLITEB";
    /**
     * 점검 알림창 출력을 위한 시작 날짜
     */
    public static final String SYSTEM_CHECK_START_DATE_L = "SS_SYSTEMCHECKSTARTDATEL";
    /**
     * 약관 동의 여부(v1)
     */
    public static final String YAK_AGREE_V1_B = "SS_YAKAGREEV1B";
    /**
     * 신 버전 정보
     */
    public static final String NEW_APP_VER_F = "SS_NEWAPPVERF";
}
