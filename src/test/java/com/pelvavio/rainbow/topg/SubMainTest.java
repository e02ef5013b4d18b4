/*
 * Checks the main screen reached after sign-up, with native graphics so host.saveScreen can write
 * screenshots under buildDir/screens/submain. Tests switch sections with the tab buttons and check
 * three things: the fragment in R.id.flFragment, the action bar title, and the PrefTempData flag
 * for whether the letters list is in view. They also open every menu entry and come back, and run
 * the call-permission flow from a board entry and the exit dialog. A Phone signs up as a second
 * user and posts through StubServer, so the letters list gets real rows. The server is started and
 * reset before every test.
 */
package com.pelvavio.rainbow.topg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavio.rainbow.topg.activity.more.AlarmActivity;
import com.pelvavio.rainbow.topg.activity.more.ChargingActivity;
import com.pelvavio.rainbow.topg.activity.more.MyMegaphoneActivity;
import com.pelvavio.rainbow.topg.activity.more.ProfileActivity;
import com.pelvavio.rainbow.topg.activity.more.ReportActivity;
import com.pelvavio.rainbow.topg.activity.more.SetUpActivity;
import com.pelvavio.rainbow.topg.activity.more.auth.AuthCenterActivity;
import com.pelvavio.rainbow.topg.activity.more.manual.ManualActivity;
import com.pelvavio.rainbow.topg.activity.read.ReadDetailSherlockFragmentActivity;
import com.pelvavio.rainbow.topg.activity.send.MagTypeDialog;
import com.pelvavio.rainbow.topg.activity.submain.BlindDateFragment;
import com.pelvavio.rainbow.topg.activity.submain.CrazydripFragment;
import com.pelvavio.rainbow.topg.activity.submain.PreMegaphoneListFragment;
import com.pelvavio.rainbow.topg.activity.submain.ReadMainFragment;
import com.pelvavio.rainbow.topg.com.dialog.BlindDateInfoDialog;
import com.pelvavio.rainbow.topg.com.dialog.MegaphoneRegDialog;
import com.pelvavio.rainbow.topg.com.dialog.RandomCallDialog;
import com.pelvavio.rainbow.topg.pref.PrefTempData;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.util.GPointUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubMainTest {
    /**
     * Uses the buildDir system property when set, otherwise the folder target.
     */
    private final File screens = new File(System.getProperty("buildDir", "target"), "screens/submain");

    @Before
    public void server() {
        StubServer.start();
        StubServer.admin().reset();
    }

    /**
     * The casts assume the main screen is on top; on any other activity they fail.
     */
    private static String title(Host host) {
        return String.valueOf(((AppCompatActivity) host.top()).getSupportActionBar().getTitle());
    }

    private static Fragment shown(Host host) {
        return ((AppCompatActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.flFragment);
    }

    /**
     * Reads a flag the letters fragment keeps while it is in view; the tests use it to tell
     * whether the list is the active section.
     */
    private static boolean readMainInView(Host host) {
        return PrefTempData.getPreferences(host.top()).getBoolean("ISVIEWSUBMAINREADMAINB", false);
    }

    @Test
    public void eachSectionAndMenuEntryOpensItsScreen() throws Exception {
        final Host host = new Host().signUp();
        Activity main = host.top();

        // Letters: shown first.
        final Fragment letters = shown(host);
        assertTrue(letters instanceof ReadMainFragment);
        assertEquals(main.getString(R.string.list), title(host));
        assertTrue(readMainInView(host));

        host.click(R.id.tBtnMegaphone);
        assertTrue(shown(host) instanceof PreMegaphoneListFragment);
        assertEquals(main.getString(R.string.megaphone), title(host));
        assertTrue(!readMainInView(host));
        host.saveScreen(screens, "megaphone");

        // Today's picks: the enrolment dialog first; with the points paid, the list.
        host.click(R.id.tBtnBlindDate);
        assertTrue(host.dialog() instanceof BlindDateInfoDialog);
        host.saveScreen(screens, "blind-date-enrol");
        // Adds enough points for the enrolment to be paid before tbtnGo and the confirmation are
        // tapped.
        GPointUtil.addPoint(main, 10000);
        host.click(host.dialog().findViewById(R.id.tbtnGo));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(host) instanceof BlindDateFragment);
        assertEquals(main.getString(R.string.blind_date), title(host));
        host.saveScreen(screens, "blind-date");

        host.click(R.id.tBtnCrazydrip);
        assertTrue(shown(host) instanceof CrazydripFragment);
        assertEquals(main.getString(R.string.alli_crazydrip), title(host));
        host.saveScreen(screens, "partner-board");

        // Back to the letters: the same instance, only its view rebuilt; a new letter's broadcast reloads it
        // while it is in view (the sender writes to a member enrolled in today's picks).
        host.click(R.id.tBtnRead);
        // The same instance means switching back reuses the fragment rather than creating a new
        // one.
        assertSame(letters, shown(host));
        assertEquals(main.getString(R.string.list), title(host));
        assertTrue(readMainInView(host));
        final Phone other = new Phone("KR");
        final int me = StoreIDS.get(main, -1);
        // The post is retried until the server answers SUCCESS, because the sender may not be
        // ready at the first try.
        assertTrue(host.runUntil(() -> other.post("sendMegaphoneReplyMsg.json", "ids", other.ids, "country_code", "KR",
                "to_ids", me, "msg", "hello", "send_type", 220, "u_info", "[All]Seoul/25").getJSONObject("result").getBoolean("SUCCESS"), 5000));
        // The broadcast only reloads the list while the letters section is in view, which is why
        // the test switched back first.
        main.sendBroadcast(new Intent("GCM_MSG_RECEIVED_ACTION").setPackage(main.getPackageName()).putExtra("type", 100));
        final ListView list = (ListView) letters.getView().findViewById(R.id.list);
        // More than two rows proves the reload brought in the new letter.
        assertTrue(host.runUntil(() -> list.getCount() > 2, 5000));
        host.saveScreen(screens, "letters");
        // The letter opens in its screen (request 200); coming back, the list marks it read.
        final String unread = main.getString(R.string.unread);
        assertTrue(rowText(list).contains(unread));
        // Clicks the row at position 1, the same row rowText reads, so the read mark can be
        // checked on it afterwards.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(host.runUntilTop(ReadDetailSherlockFragmentActivity.class, 5000));
        host.back();
        assertSame(main, host.top());
        // The list updates once the main screen is back on top, so the test waits for the unread
        // label to disappear.
        assertTrue(host.runUntil(() -> !rowText(list).contains(unread), 2000));

        // Each entry pairs a menu label with the activity it must open. The loop goes back after
        // each one and checks that the same main instance is on top again, so no entry replaces
        // the main screen.
        Object[][] screensByMenu = {
                {R.string.profile, ProfileActivity.class}, {R.string.charging, ChargingActivity.class},
                {R.string.my_megaphone, MyMegaphoneActivity.class}, {R.string.notification, AlarmActivity.class},
                {R.string.general_settings, SetUpActivity.class}, {R.string.oauth_center, AuthCenterActivity.class},
                {R.string.report_details, ReportActivity.class}, {R.string.manual, ManualActivity.class}};
        for (Object[] entry : screensByMenu) {
            @SuppressWarnings("unchecked") Class<? extends Activity> cls = (Class<? extends Activity>) entry[1];
            host.menu(main.getString((Integer) entry[0]));
            // The class name is the failure message, so a failing entry names its own screen.
            assertTrue(cls.getSimpleName(), host.runUntilTop(cls, 5000));
            host.back();
            assertSame(cls.getSimpleName(), main, host.top());
        }
        host.menu(main.getString(R.string.megaphone_reg));
        assertTrue(host.dialog() instanceof MegaphoneRegDialog);
        host.dialog().dismiss();
        host.menu(main.getString(R.string.menu_msg_type));
        assertTrue(host.dialog() instanceof MagTypeDialog);
        host.saveScreen(screens, "msg-type");
        host.dialog().dismiss();
        assertSame(main, host.top());
    }

    @Test
    public void randomCallAsksForTheCallPermission() throws Exception {
        // Adds a notice to the board so the megaphone list has an entry at position 1 that opens
        // the random call dialog.
        StubServer.admin().addNotice(501, "Random call", "Talk to someone now", "");
        Host host = new Host().signUp();
        Activity main = host.top();
        host.click(R.id.tBtnMegaphone);
        final ListView board = (ListView) main.findViewById(R.id.lvPreMegaphone);
        assertTrue(host.runUntil(() -> board.getCount() > 1, 5000));
        board.performItemClick(board.getAdapter().getView(1, null, board), 1, 1);
        // One step lets the dialog appear before host.dialog() reads it.
        host.step();
        Dialog call = host.dialog();
        assertTrue(call instanceof RandomCallDialog);
        host.saveScreen(screens, "random-call");

        // Denied for good: the reason, then the settings hint.
        host.click(call.findViewById(R.id.tbtnGo));
        host.saveScreen(screens, "call-permission");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(false);
        assertTrue(host.message().startsWith(main.getString(R.string.permission_exp_03)));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.permission_exp_05), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // No call has been placed, since the permission was never granted.
        assertEquals(0, calls(host));

        // Granted: the next tap places the call.
        host.click(call.findViewById(R.id.tbtnGo));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(true);
        // The grant only shows a toast; the first tap after it places the call.
        assertEquals(main.getString(R.string.permission_exp_06), ShadowToast.getTextOfLatestToast());
        host.click(call.findViewById(R.id.tbtnGo));
        assertEquals(1, calls(host));
    }

    @Test
    public void backAsksAndExitClosesTheApp() throws Exception {
        Host host = new Host().signUp();
        Activity main = host.top();
        // Back is sent to the activity directly, and a step lets the exit dialog appear.
        main.onBackPressed();
        host.step();
        assertEquals(main.getString(R.string.act_submain_exit_msg), host.message());
        host.saveScreen(screens, "exit");
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer keeps the same main screen.
        assertSame(main, host.top());

        main.onBackPressed();
        host.step();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Positive closes the app, so the host is left with no activity on top.
        assertTrue(host.runUntil(() -> host.top() == null, 2000));
    }

    private static String rowText(ListView list) {
        // Builds a fresh view for position 1 with no recycled view, so its text reflects the
        // adapter's current data rather than what was last drawn.
        android.view.View row = list.getAdapter().getView(1, null, list);
        return String.valueOf(((TextView) row.findViewById(R.id.txtDate)).getText());
    }

    /** Calls handed to the phone's dialler. */
    private static int calls(Host host) {
        int n = 0;
        for (Intent intent : host.outside) {
            // Only call intents to this exact number count; other intents the app sent are
            // ignored.
            if (Intent.ACTION_CALL.equals(intent.getAction()) && "tel:1500-0000".equals(intent.getDataString())) n++;
        }
        return n;
    }
}
