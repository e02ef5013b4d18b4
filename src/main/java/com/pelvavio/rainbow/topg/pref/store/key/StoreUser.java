package com.pelvavio.rainbow.topg.pref.store.key;

/**
 * User 관리
 */
public class StoreUser {
    /**
     * 저장된 나이
     */
    public static final String AGE_I = "SU_AGEI";
    /**
     * 인증 완료 여부
     */
    public static final String MY_AUTH_B = "SU_MYAUTHB";

    /**
     * 저장된 지역
     */
    public static final String LOCAL_S = "SU_LOCALS";
    /**
     * 내 관심사
     */
    public static final String FAV_TYPE_S = "SU_FAVTYPES";
    /**
     * 보유 포인트
     */
    public static final String POINT_I = "SU_POINTI";
    /**
     * 나의 국가 코드
     */
    public static final String COUNTRY_CODE_S = "SU_COUNTRYCODES";
}
