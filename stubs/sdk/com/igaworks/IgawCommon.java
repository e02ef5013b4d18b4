/*
 * Stand-in for the IGAWorks SDK's IgawCommon (com.igaworks), which no package registry serves.
 * Only the members the app calls. No session is reported anywhere; every call returns at once.
 */
package com.igaworks;

import android.content.Context;

public class IgawCommon {

    private IgawCommon() {
    }

    public static void startSession(Context context) {
    }

    public static void setUserId(Context context, String userId) {
    }

    public static void endSession() {
    }
}
