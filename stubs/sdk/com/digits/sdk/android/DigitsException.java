/*
 * Stand-in for the Digits SDK's DigitsException (com.digits.sdk.android), which no package
 * registry serves. Handed to AuthCallback.failure when a sign-in cannot be had.
 */
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    public DigitsException(String message) {
        super(message);
    }
}
