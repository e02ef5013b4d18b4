package com.pelvavio.rainbow.topg.pref.store.key;

/**
 * 소개팅
 */
public class StoreBlindDate {
    /**
     * 가장 최근 참가 신청 한 시간
     */
    public static final String LAST_APPLY_TIME_L = "SBD_LASTAPPLYTIMEL";

}
