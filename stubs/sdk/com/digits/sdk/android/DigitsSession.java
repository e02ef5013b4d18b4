/*
 * Stand-in for the Digits SDK's DigitsSession (com.digits.sdk.android), which no package registry
 * serves. Only the member the app calls; made by DigitsAuthButton on a sign-in.
 */
package com.digits.sdk.android;

public class DigitsSession {
    private final String phoneNumber;

    DigitsSession(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
