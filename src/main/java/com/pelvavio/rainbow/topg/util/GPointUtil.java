/*
 * Keeps the user's point balance as an int under the "SU_POINTI" key in StoreM, reading 0 when
 * nothing has been stored yet.
 */
package com.pelvavio.rainbow.topg.util;

import android.content.Context;

import com.pelvavio.rainbow.topg.pref.store.StoreM;

public class GPointUtil {

    public static int getPoint(Context ctx){

        return StoreM.getInt(ctx, "SU_POINTI", 0);
    }


    /**
     * @param pointAdd 추가해야할 포인트
     */
    public static void addPoint(Context ctx, int pointAdd){
        int point = StoreM.getInt(ctx, "SU_POINTI", 0);

        // A negative pointAdd lowers the balance, and no lower bound is applied.
        StoreM.putInt(ctx, "SU_POINTI", point + pointAdd);
    }
}
