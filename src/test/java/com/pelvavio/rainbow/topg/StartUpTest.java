/*
 * Drives the app's start from MainActivity against StubServer, which is started and reset before
 * every test so each test begins with fresh server state. Each test builds Host objects to launch
 * screens and run them until a screen or a condition is reached. It then reads what the start left
 * behind through StoreM, StoreIDS and PrefTime. Helpers chain the common steps: storageGranted
 * answers the storage prompts, page fetches a policy page from the address the web screen loaded,
 * setPassword locks the app through the settings, and reinstall wipes the app's data so the next
 * Host starts as a new install. Most tests call new Host().signUp() first, so later Hosts in the
 * same test run against an existing account.
 */
package com.pelvavio.rainbow.topg;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.SensorManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.pelvavio.rainbow.topg.activity.com.PasswordActivity;
import com.pelvavio.rainbow.topg.activity.com.WebViewActivity;
import com.pelvavio.rainbow.topg.activity.com.YakActivity;
import com.pelvavio.rainbow.topg.activity.more.SetUpActivity;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.pref.PrefTime;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class StartUpTest {
    /**
     * The application context that every test and helper uses to read stored values and resource
     * strings, and whose package manager the tests change.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        StubServer.start();
        // The reset clears users, flags, bans and queued answers left by an earlier test.
        // missingTickGivesTheMessageAndNoRequest relies on it when it expects the first issued ids
        // to be 1001.
        StubServer.admin().reset();
    }

    @Test
    public void newInstallGrantsStorageAndReachesTheAgreement() throws Exception {
        Host host = storageGranted();
        // runUntilTop keeps running the app until that activity is on top or the limit passes, and
        // returns whether it got there.
        assertTrue(host.runUntilTop(YakActivity.class, 10000));
        // The terms and the privacy pages open in the app's web screen, served by the stand-in.
        assertTrue(page(host, R.id.btnATDetail).contains("Terms of service"));
        assertTrue(page(host, R.id.btnPIDetail).contains("Privacy policy"));
    }

    @Test
    public void signUpEndsOnTheMainScreen() {
        new Host().signUp();
        // -1 is the default for a missing value, so a different number means sign-up stored an
        // ids.
        assertNotEquals(-1, StoreIDS.get(app, -1));
        assertTrue(StoreM.getBoolean(app, "SS_YAKAGREEV1B", false));
        assertEquals("KR", StoreM.getString(app, "SU_COUNTRYCODES", ""));
        assertEquals("Seoul", StoreM.getString(app, "SU_LOCALS", ""));
        assertNotEquals(-1, StoreM.getInt(app, "SU_AGEI", -1));
        assertTrue(StoreM.getBoolean(app, "SS_GCMREGB", false)); // updateGCM.json took the token
        // Holds the version code the push token was confirmed for; updatedAppRegistersPushAgain
        // checks that it follows the package's versionCode when that changes.
        assertEquals(1, StoreM.getInt(app, "SS_GCMCONFIRMVERCODEI", 0));
        assertFalse(StoreM.getBoolean(app, "SL_USEINSTALLIMITB", true));
        // The agreement screen is gone, and with it its accelerometer listener.
        assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());

        // Installed again on the same device: the stand-in has seen it (ex_installed), the install limit starts.
        int ids = StoreIDS.get(app, -1);
        // Files and databases are wiped, so StoreIDS reads as missing again until the second
        // signUp. The same ids coming back proves the server matched the device rather than
        // issuing a new user.
        reinstall();
        new Host().signUp();
        assertEquals(ids, StoreIDS.get(app, -1));
        assertTrue(StoreM.getBoolean(app, "SL_USEINSTALLIMITB", false));
    }

    @Test
    public void agreedUserStartsOnTheMainScreen() {
        new Host().signUp();
        // Read before the restart, so the later greater-than check proves the start synced the
        // time again rather than keeping the old value.
        long synced = PrefTime.getPreferences(app).getLong("SYNCSERVERTIME", -1);
        // With 0 as the second value the start isn't blocked, unlike the 1.1 in
        // forcedUpdateStopsAtTheMarket. Only the newer 1.5 is stored.
        StubServer.admin().setAppVersions(1.5, 0);
        Host host = new Host().start(MainActivity.class);
        assertTrue(host.runUntilTop(SubMainActivity.class, 10000));
        long login = StoreM.getLong(app, "SS_SAVELOGINL", 0);
        assertTrue(login > 0); // the first login of the day was sent
        assertTrue(PrefTime.getPreferences(app).getLong("SYNCSERVERTIME", -1) > synced); // set to the server's time again
        assertEquals(1.5f, StoreM.getFloat(app, "SS_NEWAPPVERF", -1), 0); // a newer version is noted, no block
        assertEquals("KR", StoreM.getString(app, "SU_COUNTRYCODES", "")); // the profile is kept

        // Again the same day: no new daily login.
        Host again = new Host().start(MainActivity.class);
        assertTrue(again.runUntilTop(SubMainActivity.class, 10000));
        assertEquals(login, StoreM.getLong(app, "SS_SAVELOGINL", 0));

        // The user locks the app in the settings; the next start, a day later, asks for the password.
        setPassword(again, "4321");
        // Moves the stored login 25 hours back (90,000,000 ms), so the next start sees it as older
        // than a day and sends a new daily login; the check two lines below relies on that.
        StoreM.putLong(app, "SS_SAVELOGINL", login - 25 * 3600000L);
        Host locked = new Host().start(MainActivity.class);
        assertTrue(locked.runUntilTop(PasswordActivity.class, 10000));
        assertTrue(StoreM.getLong(app, "SS_SAVELOGINL", 0) > login); // a new day's login
        locked.type(R.id.etPassword, "4321");
        locked.click(R.id.btnConfirm);
        assertTrue(locked.runUntilTop(SubMainActivity.class, 10000));
    }

    @Test
    public void updatedAppRegistersPushAgain() throws Exception {
        new Host().signUp();
        // Changing the mutable package info makes the next start see versionCode 2, while the
        // stored confirmation still holds 1.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = 2;
        Host host = new Host().start(MainActivity.class);
        assertTrue(host.runUntilTop(SubMainActivity.class, 15000));
        assertEquals(2, StoreM.getInt(app, "SS_GCMCONFIRMVERCODEI", 0));
    }

    @Test
    public void maintenanceIsRecordedThenBlocksTheNextStart() {
        new Host().signUp();
        StubServer.admin().setMaintenance(true);
        Host first = new Host().start(MainActivity.class);
        // The flag is written from the server's answer during this first start, which shows the
        // toast but still goes on to the main screen.
        assertTrue(first.runUntil(() -> StoreM.getBoolean(app, "SS_SYSTEMCHECKB", false), 10000));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.act_main_msg02)));
        assertTrue(first.runUntilTop(SubMainActivity.class, 10000)); // this start still goes on

        Host blocked = new Host().start(MainActivity.class);
        // message() is read right after start, with no running in between, so the maintenance
        // dialog is shown at once from the stored flag, before any server answer.
        assertEquals(app.getString(R.string.act_main_msg02), blocked.message());
        // A condition that is never true just runs the app for the whole 500, to show the blocked
        // start goes nowhere.
        blocked.runUntil(() -> false, 500);
        assertTrue(blocked.top() instanceof MainActivity);

        // Switched off: the start that still shows the dialog learns it, the next one is normal.
        StubServer.admin().setMaintenance(false);
        Host learns = new Host().start(MainActivity.class);
        // This start still shows the dialog from the stored flag, but the server's answer clears
        // the flag, so only the following start is normal.
        assertTrue(learns.runUntil(() -> !StoreM.getBoolean(app, "SS_SYSTEMCHECKB", true), 10000));
        Host normal = new Host().start(MainActivity.class);
        assertTrue(normal.runUntilTop(SubMainActivity.class, 10000));
    }

    // ---- branches

    @Test
    public void storageDeniedExplainsThenPointsToTheSettings() {
        Host host = new Host().start(MainActivity.class);
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        // Denied once, the system may ask again: the explanation, then the prompt again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(false);
        assertEquals(app.getString(R.string.permission_exp_03) + app.getString(R.string.permission_storage_exp_01), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The bullet and storage name are passed as the format argument, the same text the first
        // prompt shows.
        assertEquals(app.getString(R.string.permission_exp_01, "\n\u25cf" + app.getString(R.string.upper_storage)), host.message());
        // Denied for good: the explanation, then the hint to allow it in the settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(false);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.permission_exp_04), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Asked once more; the user leaves instead.
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Either outcome is accepted because the activity may already be gone from the host or
        // only be finishing.
        assertTrue(host.top() == null || host.top().isFinishing());
    }

    @Test
    public void missingTickGivesTheMessageAndNoRequest() throws Exception {
        Host host = storageGranted();
        assertTrue(host.runUntilTop(YakActivity.class, 10000));
        ((CheckBox) host.top().findViewById(R.id.cbAT)).setChecked(true);
        ((CheckBox) host.top().findViewById(R.id.cbPI)).setChecked(true);
        Host.tap(host.top().findViewById(R.id.btnAgreement));
        // Runs the app for the full second, so any sign-up request the tap started would have had
        // time to reach the server.
        host.runUntil(() -> false, 1000);
        assertEquals(app.getString(R.string.act_yak_msg03), host.message());
        assertTrue(host.top() instanceof YakActivity);
        assertEquals(-1, StoreIDS.get(app, -1));
        // A new Phone signs up as the next user, so getting 1001 shows the refused tap created no
        // account on the server.
        assertEquals(1001, new Phone("KR").ids); // the stand-in issued no user before this one
    }

    @Test
    public void unknownUserIsTurnedAwayAndReported() {
        new Host().signUp();
        // The app keeps its stored ids and app_uuid, which the server no longer recognises. This
        // drives the act_main_msg07 dialog and an error report to the server's log.
        StubServer.admin().reset(); // the server no longer knows this ids/app_uuid pair
        Host host = new Host().start(MainActivity.class);
        assertTrue(host.runUntil(() -> host.dialog() != null && app.getString(R.string.act_main_msg07).equals(host.message()), 10000));
        // The report is sent separately from the dialog, so the test waits for the error log to
        // fill before reading the first entry.
        assertTrue(host.runUntil(() -> !StubServer.errorLog().isEmpty(), 5000));
        Map<String, String> report = StubServer.errorLog().get(0);
        assertEquals("4000_1", report.get("code"));
        assertEquals("NON_AUTH", report.get("key"));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.top() == null || host.top().isFinishing());
    }

    @Test
    public void forcedUpdateStopsAtTheMarket() {
        new Host().signUp();
        // A second value of 1.1 makes the update forced: the dialog's positive button only opens
        // the market, and the start stays on MainActivity.
        StubServer.admin().setAppVersions(2.0, 1.1);
        Host host = new Host().start(MainActivity.class);
        assertTrue(host.runUntil(() -> app.getString(R.string.app_update_expl_01).equals(host.message()), 10000));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), outside(host, Intent.ACTION_VIEW).getDataString());
        assertTrue(host.top() instanceof MainActivity);

        // A new install is stopped the same way, before the agreement screen.
        reinstall();
        // After the wipe the new install answers the storage prompt, then meets the same update
        // dialog before YakActivity is ever reached.
        Host install = storageGranted();
        assertTrue(install.runUntil(() -> app.getString(R.string.app_update_expl_01).equals(install.message()), 10000));
        assertTrue(install.top() instanceof MainActivity);
    }

    @Test
    public void foreverStoppedDeviceCanOnlyAppealOrClose() {
        // The ban is keyed by DeviceInfo.deviceID, so it still applies before any sign-up; its
        // reason "spam" is the format argument of suspended_msg_02.
        StubServer.admin().banDevice(DeviceInfo.deviceID(app), "spam");
        Host host = storageGranted();
        assertTrue(host.runUntil(() -> app.getString(R.string.suspended_msg_02, "spam").equals(host.message()), 10000));
        Dialog suspended = host.dialog();
        // The first positive on the suspended dialog opens the mail offer; the second confirms it
        // and sends a chooser that wraps an ACTION_SEND intent.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE); // appeal: the mail offer
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_SEND, outside(host, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        assertTrue(suspended.isShowing());
        // android.R.id.button2 is the alert dialog's negative button. It is clicked on the kept
        // reference because the suspended dialog stays open behind the mail offer. The step then
        // lets the close take effect.
        suspended.findViewById(android.R.id.button2).performClick(); // close
        host.step();
        assertTrue(host.top() == null || host.top().isFinishing());
    }

    @Test
    public void wrongPasswordIsRefusedAndBackCloses() {
        Host user = new Host().signUp();
        setPassword(user, "4321");
        Host host = new Host().start(MainActivity.class);
        assertTrue(host.runUntilTop(PasswordActivity.class, 10000));
        host.type(R.id.etPassword, "1111");
        host.click(R.id.btnConfirm);
        // The wrong code only raises a toast; the screen stays, and back is then the only way out.
        assertEquals(app.getString(R.string.password_wrong_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof PasswordActivity);
        host.back();
        assertTrue(host.top() == null || host.top().isFinishing());
    }

    @Test
    public void maintenanceOlderThanThreeHoursNoLongerBlocks() {
        // Maintenance is recorded on a first start without any sign-up, so no account is involved.
        StubServer.admin().setMaintenance(true);
        Host first = new Host().start(MainActivity.class);
        assertTrue(first.runUntil(() -> StoreM.getBoolean(app, "SS_SYSTEMCHECKB", false), 10000));
        StubServer.admin().setMaintenance(false);
        // Four hours later the recorded maintenance counts as over: the start goes on to the storage prompt.
        StoreM.putLong(app, "SS_SYSTEMCHECKSTARTDATEL", StoreM.getLong(app, "SS_SYSTEMCHECKSTARTDATEL", 0) - 4 * 3600000L);
        Host later = new Host().start(MainActivity.class);
        assertEquals(app.getString(R.string.permission_exp_01, "\n\u25cf" + app.getString(R.string.upper_storage)), later.message());
        assertFalse(StoreM.getBoolean(app, "SS_SYSTEMCHECKB", true));
    }

    @Test
    public void answersWithoutDataAndUnreadableStoredValuesFallBack() throws Exception {
        // A signed-up user's first info without app_info: no version to compare, the start goes on.
        new Host().signUp();
        // answerNext replaces only the next answer of that endpoint; without app_info there is no
        // version to compare, and the start must still reach the main screen.
        StubServer.admin().answerNext("checkFirstInfoV2.json", "{\"result\":{\"NON_AUTH\":false}}");
        assertTrue(new Host().start(MainActivity.class).runUntilTop(SubMainActivity.class, 10000));
        // Stored values that no longer decrypt read as their defaults.
        Files.write(new File(app.getFilesDir(), "IDS").toPath(), "garbage".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(app.getFilesDir(), "SU_AGEI").toPath(), "garbage".getBytes(StandardCharsets.UTF_8));
        assertEquals(-1, StoreIDS.get(app, -1));
        assertEquals(-1, StoreM.getInt(app, "SU_AGEI", -1));

        // A new install whose app info comes back without a result: the error is shown, the start waits.
        reinstall();
        // An empty object has no result; the app shows error_server_no_data tagged with the
        // request name and stays on MainActivity.
        StubServer.admin().answerNext("getAppInfoAndReportStop.json", "{}");
        Host host = storageGranted();
        String error = app.getString(R.string.error_server_no_data) + "[checkAppInfoAndReport]";
        assertTrue(host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(host.top() instanceof MainActivity);
    }

    // ---- helpers

    /** A new start: the storage explanation, then the system's prompt, granted. */
    private static Host storageGranted() {
        Host host = new Host().start(MainActivity.class);
        // Waits for the app's own explanation dialog; its positive button is what raises the
        // system prompt answered next.
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(true);
        return host;
    }

    /** Opens a policy page from the agreement screen and reads what the stand-in serves at its address. */
    private static String page(Host host, int button) throws Exception {
        host.click(button);
        assertTrue(host.runUntilTop(WebViewActivity.class, 5000));
        // The address comes from what the WebView was last told to load, not from its rendered
        // content.
        String url = shadowOf((WebView) host.top().findViewById(R.id.wvWeb)).getLastLoadedUrl();
        // Leaves the web screen before the fetch so the caller is back on the agreement screen for
        // its next click.
        host.back();
        // The page is fetched over HTTP from the server, so the assertion checks what that address
        // really serves.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** From the main screen: menu, general settings, password lock, the new password twice. */
    private static void setPassword(Host host, String password) {
        // The menu entry is chosen by its label, read from the top activity's resources.
        host.menu(host.top().getString(R.string.general_settings));
        assertTrue(host.runUntilTop(SetUpActivity.class, 5000));
        host.click(R.id.lBtnPassword);
        assertTrue(host.runUntilTop(PasswordActivity.class, 5000));
        host.type(R.id.etPassword, password);
        host.type(R.id.etPasswordConfirm, password);
        host.click(R.id.btnConfirm);
        // The screen returns to SetUpActivity only after both fields match and the password is
        // accepted.
        assertTrue(host.runUntilTop(SetUpActivity.class, 5000));
    }

    /** The app's data gone, as after uninstalling; the device and its storage permission start over. */
    private void reinstall() {
        // The files folder holds the encrypted stores, as the file names used in
        // answersWithoutDataAndUnreadableStoredValuesFallBack show, so wiping it drops ids and
        // profile.
        deleteAll(app.getFilesDir());
        for (String db : app.databaseList()) app.deleteDatabase(db);
        // Revoking the storage permissions makes the next start show the storage explanation
        // again, as storageGranted expects.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Deletes children before their parent, because a folder only deletes once empty; listFiles
     * gives null for a plain file, which ends the recursion.
     */
    private static void deleteAll(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            deleteAll(f);
            f.delete();
        }
    }

    /** The intent the app sent to another app of the phone, with this action. */
    private static Intent outside(Host host, String action) {
        // Returns the first intent with that action, in the order the host recorded them, or null
        // when none matches.
        for (Intent intent : host.outside) if (action.equals(intent.getAction())) return intent;
        return null;
    }
}
