/*
 * Stand-in for the Tapjoy SDK's TJActionRequest (com.tapjoy), which no package registry serves.
 * The app only names the type in listener signatures; the stand-in never makes one.
 */
package com.tapjoy;

public interface TJActionRequest {
}
