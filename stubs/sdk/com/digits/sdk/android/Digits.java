/*
 * Stand-in for the Digits phone sign-in SDK (com.digits.sdk.android), which no package registry
 * serves. The app never calls this class; it only holds the hook through which a test or a run
 * decides what the next sign-in started by DigitsAuthButton hands back, because no phone sign-in
 * can be had here.
 */
package com.digits.sdk.android;

public class Digits {
    private static String nextPhoneNumber = null;

    private Digits() {
    }

    /**
     * The next click on a DigitsAuthButton signs in with this phone number (for example
     * "+821012345678") and then forgets it. With null, or when nothing was set, the sign-in fails.
     */
    public static synchronized void setNextResultForTest(String phoneNumberOrNull) {
        nextPhoneNumber = phoneNumberOrNull;
    }

    /** Takes the number set for the next sign-in, or null when none was set. */
    static synchronized String takeNextResult() {
        String phoneNumber = nextPhoneNumber;
        nextPhoneNumber = null;
        return phoneNumber;
    }
}
