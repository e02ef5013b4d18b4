/*
 * Stand-in for the Adlib ad SDK's AdlibDialogAdListener (com.mocoplex.adlib.dlg), which no package
 * registry serves. The app only names the type; the stand-in never shows an ad dialog, so it never
 * calls a listener.
 */
package com.mocoplex.adlib.dlg;

public interface AdlibDialogAdListener {
}
