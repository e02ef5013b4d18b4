package com.pelvavio.rainbow.topg;

import android.content.DialogInterface;

import com.pelvavio.rainbow.topg.activity.com.YakActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class StartUpTest {
    @Before
    public void server() {
        StubServer.start();
        StubServer.admin().reset();
    }

    @Test
    public void newInstallGrantsStorageAndReachesTheAgreement() {
        Host host = new Host().start(MainActivity.class);
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(true);
        assertTrue(host.runUntilTop(YakActivity.class, 10000));
    }

    @Test
    public void signUpEndsOnTheMainScreen() {
        new Host().signUp();
    }
}
