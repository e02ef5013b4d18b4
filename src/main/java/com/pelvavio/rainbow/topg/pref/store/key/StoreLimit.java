package com.pelvavio.rainbow.topg.pref.store.key;

/**
 * 제한
 */
public class StoreLimit {
    /**
     * 마지막 메시지 보낸 시간
     */
    public static final String LAST_SEND_TIME_L = "SL_LASTSENDTIMEL";
    /**
     * 마지막 사진 메시지 보낸 시간
     */
    public static final String PHOTO_SEND_TIME_L = "SL_PHOTOSENDTIMEL";
    /**
     * 오늘, 사진 메시지 보낸 횟수
     */
    public static final String PHOTO_SEND_CNT_I = "SL_PHOTOSENDCNTI";

    /**
     * 쪽지 다시 보내기 제한 시간
     */
    public static final String MSG_RE_SEND_LIMIT_TIME_L = "SL_MSGRESENDLIMITTIMEL";
    /**
     * 쪽지 재연결 제한 시간
     */
    public static final String MSG_RE_CON_LIMIT_TIME_L = "SL_MSGRECONLIMITTIMEL";
    /**
     * 오늘, 랜덤대화 보내기 횟수
     */
    public static final String RAND_SEND_CNT_I = "SL_RANDSENDCNTI";
    /**
     * 마지막 랜덤대화 보낸 시간
     */
    public static final String RAND_SEND_TIME_L = "SL_RANDSENDTIMEL";
    /**
     * 메가폰 답장 시간
     */
    public static final String MEGAPHONE_REPLY_TIME_L = "SL_MEGAPHONEREPLYTIMEL";
    /**
     * 메가폰 등록 시간
     */
    public static final String MEGAPHONE_REG_TIME_TM = "SL_MEGAPHONEREGTIMETM";
    /**
     * 메가폰 답장 횟수
     */
    public static final String MEGAPHONE_REPLY_CNT_I = "SL_MEGAPHONEREPLYCNTI";
    /**
     * 메가폰 답장 서버 기준 시간 차
     */
    public static final String MEGAPHONE_REPLY_DIF_SER_HOURS_L = "SL_MEGAPHONEREPLYDIFSERHOURSL";
    /**
     * 오늘 광고 동영상 보기 보상 사용 시간
     */
    public static final String AD_VIDEO_REWARD_TIME_L = "SL_ADVIDEOREWARDTIMEL";
    /**
     * 오늘 QNA 보기 보상 사용 시간
     */
    public static final String QNA_REWARD_TIME_L = "SL_QNAREWARDTIMEL";
    /**
     * 이용정지(임시)
     */
    public static final String STOP_ING_B = "SL_STOPINGB";
    /**
     * 이용정지(영구)
     */
    public static final String STOP_FOREVER_B = "SL_STOPFOREVERB";
    /**
     * 이용정지(영구) 사유
     */
    public static final String STOP_FOREVER_REASON_S = "SL_STOPFOREVERREASONS";
    /**
     * 최초 설치 된 시간(ms)
     */
    public static final String INSTALL_INIT_TM_L = "SL_INSTALLINITTML";
    /**
     * 설치 최초 필터링 사용 여부
     */
    public static final String USE_INSTAL_LIMIT_B = "SL_USEINSTALLIMITB";
    /**
     * 소개팅
     * 소개팅 조회 횟수
     */
    public static final String BLIND_DATE_COUNT_I = "SL_BLINDDATECOUNTI";
    /**
     * 소개팅
     * 소개팅 통과 여부
     */
    public static final String PASS_BLIND_DATE_B = "SL_PASSBLINDDATEB";


    /**
     * 경고 횟수
     */
    public static final String STOP_CNT_I = "SL_STOPCNTI";

}
