/*
 * Runs the app's start screen for a chosen time and leaves a picture of it. StubServer is started,
 * a Host launches MainActivity and steps the main looper, and an optional dialog tap and
 * permission answer follow. The screen is then saved and the top activity's class is printed.
 */
package com.pelvavio.rainbow.topg;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

/**
 * The start command (see README): the stand-in server up, MainActivity launched under Robolectric, the host's
 * part only. -Dgrant=yes|no answers the storage prompt as a user would; -Dseconds=N is how long the host runs.
 * Writes target/screens/start.png (and start-dialog.png when a dialog shows) and prints the top activity.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        StubServer.start();
        Host host = new Host().start(MainActivity.class);
        long seconds = Long.getLong("seconds", 5);
        String grant = System.getProperty("grant", "");
        // Each wait is seconds * 500 ms of wall-clock time, so the default of 5 gives waits of
        // 2500 ms. The condition never holds, so runUntil always uses the full time.
        host.runUntil(() -> false, seconds * 500);
        // With grant empty, no dialog is tapped and no permission is answered.
        if (!grant.isEmpty()) {
            host.clickDialog(DialogInterface.BUTTON_POSITIVE);
            // Any value other than "yes" answers the prompt as a refusal.
            host.answerPermissions("yes".equals(grant));
            host.runUntil(() -> false, seconds * 500);
        }
        host.saveScreen(new File("target/screens"), "start");
        System.out.println("TOP ACTIVITY: " + host.top().getClass().getName()
                + (host.dialog() != null ? " (with a dialog showing)" : ""));
    }
}
