/*
 * Stand-in for the Adlib ad SDK's AdlibDialogAdListener (com.mocoplex.adlib.dlg), which no package
 * registry serves. The app only names the type; the stand-in's exit dialog shows no ad and never
 * calls a listener.
 */
package com.mocoplex.adlib.dlg;

public interface AdlibDialogAdListener {
}
