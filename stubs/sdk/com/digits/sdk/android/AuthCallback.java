/*
 * Stand-in for the Digits SDK's AuthCallback (com.digits.sdk.android), which no package registry
 * serves.
 */
package com.digits.sdk.android;

public interface AuthCallback {
    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
