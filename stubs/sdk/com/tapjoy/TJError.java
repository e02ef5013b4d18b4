/*
 * Stand-in for the Tapjoy SDK's TJError (com.tapjoy), which no package registry serves. The app
 * reads only the message field.
 */
package com.tapjoy;

public class TJError {
    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
