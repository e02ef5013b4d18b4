/*
 * Checks push handling after sign-up: the registration token is stored and the server's push test
 * succeeds, the notification switches persist, and an incoming message is shown according to the
 * screen in view and the switches. Messages come from a Phone posting to the stub server. The
 * tests then poll the screen, the shown toasts and the notification manager through Host.runUntil.
 * Message notifications use id 100, and photo decisions use id 200.
 */
package com.pelvavio.rainbow.topg;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.activity.more.AlarmTestActivity;
import com.pelvavio.rainbow.topg.activity.read.ReadDetailSherlockFragmentActivity;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: registration and its test screen, notification settings, an incoming message. */
@RunWith(AppRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void server() {
        StubServer.start();
        StubServer.admin().reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signUpRegistersThePushTokenAndTheTestScreenSucceeds() {
        Host host = new Host().signUp();
        // Sign-up stores the registered flag, a non-empty token, and the app version code the
        // token was confirmed for.
        assertTrue(StoreM.getBoolean(app, "SS_GCMREGB", false));
        assertFalse(StoreM.getString(app, "SS_GCMREGIDS", "").isEmpty());
        assertEquals(UbigUtil.getAppVersionCode(app), StoreM.getInt(app, "SS_GCMCONFIRMVERCODEI", -1));

        host.menu(app.getString(R.string.notification));
        host.click(R.id.llAlarmTest);
        assertTrue(host.runUntilTop(AlarmTestActivity.class, 3000));
        // The server's push test is given up to ten seconds to show success.
        assertTrue(host.runUntil(() -> host.top().findViewById(R.id.txtSuccess).getVisibility() == View.VISIBLE, 10000));
        assertEquals(app.getString(R.string.act_notifi_test_msg11), host.text(R.id.txtInfoTitle));
    }

    @Test
    public void notificationSettingsAreSavedAndShownAgain() {
        Host host = new Host().signUp();
        host.menu(app.getString(R.string.notification));
        // switches joins alarm, sound and popup in that order.
        assertEquals("ON ON ON", switches(host));
        host.click(R.id.llSound);
        host.click(R.id.llPopUp);
        assertEquals("ON OFF OFF", switches(host));
        host.click(R.id.llAlarm);
        assertEquals("OFF OFF OFF", switches(host));
        // With alarm off, the sound row is disabled.
        assertFalse(host.top().findViewById(R.id.llSound).isEnabled());
        host.click(R.id.llAlarm);
        host.click(R.id.llPopUp);
        host.back();
        host.menu(app.getString(R.string.notification));
        // Read back after leaving and reopening the screen: alarm and sound on, popup off.
        assertEquals("ON ON OFF", switches(host));
    }

    @Test
    public void aMessageShownInViewIsNotNotifiedButOneUnderAnotherScreenIs() throws Exception {
        Host host = new Host().signUp();
        Phone phone = new Phone("KR");
        String msgNo = write(phone, "Hello from Busan");
        // While the message list is in view, a new message shows as a popup and as a list row.
        assertTrue(host.runUntil(() -> popups().contains("Hello from Busan") && listed(host).length() == 1, 5000));
        // optBoolean defaults to true, so a row without a read field also fails this check.
        assertFalse(listed(host).getJSONObject(0).optBoolean("read", true));
        // No status bar notification appears while the list is in view.
        assertNull(notifications().getNotification(100));

        ((ListView) host.top().findViewById(R.id.list)).performItemClick(null, 1, 1);
        assertTrue(host.runUntilTop(ReadDetailSherlockFragmentActivity.class, 5000));
        assertTrue(host.runUntil(() -> listed(host).length() == 1, 5000));
        reply(phone, msgNo, "Are you there?");
        // A reply that arrives while its thread is open is added as the second row, again without
        // a notification.
        assertTrue(host.runUntil(() -> listed(host).length() == 2, 5000));
        assertEquals("Are you there?", listed(host).getJSONObject(1).getString("msg"));
        assertNull(notifications().getNotification(100));

        // Once another screen is on top, the next reply produces notification 100.
        host.back();
        host.menu(app.getString(R.string.notification));
        reply(phone, msgNo, "Still there?");
        assertTrue(host.runUntil(() -> notifications().getNotification(100) != null, 5000));
    }

    @Test
    public void settingsDecideSoundPopupAndNotification() throws Exception {
        Host host = new Host().signUp();
        final AtomicInteger sounds = new AtomicInteger();
        // Gives the app a default notification sound. The listener counts each MediaPlayer created
        // as one sound played.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, Uri.fromFile(new File("/system/media/ding.ogg")));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.incrementAndGet());
        Phone phone = new Phone("KR");
        host.menu(app.getString(R.string.notification));

        // sound off: notified and popped up in silence
        host.click(R.id.llSound);
        String msgNo = write(phone, "One");
        assertTrue(host.runUntil(() -> notifications().getNotification(100) != null && popups().contains("One"), 5000));
        // Runs the looper 300 ms more and ignores the result, so a sound that starts late would
        // still be counted.
        host.runUntil(() -> false, 300);
        assertEquals(0, sounds.get());

        // popup off: notified with sound, no popup
        host.click(R.id.llSound);
        host.click(R.id.llPopUp);
        manager().cancel(100); // the user dismisses it
        reply(phone, msgNo, "Two");
        // Because 100 was cancelled first, this wait sees a new notification for Two and not the
        // one left from One.
        assertTrue(host.runUntil(() -> notifications().getNotification(100) != null && sounds.get() > 0, 5000));
        assertFalse(popups().contains("Two"));

        // push off: nothing shown or heard, the list still gets the message
        host.click(R.id.llAlarm);
        manager().cancel(100); // the user dismisses it
        // The count is cleared so that only sounds for Three are checked.
        sounds.set(0);
        reply(phone, msgNo, "Three");
        host.back();
        // The list is reached through the megaphone and read tabs. It has one row for the thread,
        // carrying its latest message.
        host.click(R.id.tBtnMegaphone);
        host.click(R.id.tBtnRead);
        assertTrue(host.runUntil(() -> listed(host).length() == 1 && "Three".equals(listed(host).getJSONObject(0).optString("msg")), 5000));
        assertNull(notifications().getNotification(100));
        assertFalse(popups().contains("Three"));
        assertEquals(0, sounds.get());
    }

    @Test
    public void unknownUserIsToldOnThePushTestAndOfferedMail() {
        Host host = new Host().signUp();
        // Resetting the server after sign-up leaves it without this user, so the push test reports
        // the user as unknown.
        StubServer.admin().reset();
        host.menu(app.getString(R.string.notification));
        host.click(R.id.llAlarmTest);
        assertTrue(host.runUntil(() -> host.dialog() != null, 5000));
        assertEquals(app.getString(R.string.act_notifi_test_msg15), host.text(R.id.txtInfoTitle));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The two confirmations lead to the mail offer, which leaves the app as a chooser intent
        // recorded last in host.outside.
        assertEquals(Intent.ACTION_CHOOSER, host.outside.get(host.outside.size() - 1).getAction());
    }

    @Test
    public void aProfilePhotoDecisionIsNotifiedAndShownWhenTheAppOpens() throws Exception {
        Host host = new Host().signUp();
        int ids = StoreIDS.get(app, -1);
        uploadProfilePhoto(ids);
        StubServer.admin().approvePhoto(ids, true);
        assertTrue(host.runUntil(() -> notifications().getNotification(200) != null, 5000));

        // Sending the content intent opens the app as tapping the notification would.
        notifications().getNotification(200).contentIntent.send();
        assertTrue(host.runUntil(() -> host.top() instanceof SubMainActivity && host.dialog() != null, 10000));
        assertEquals(app.getString(R.string.push_msg_130), host.message());
        // Opening from the notification removes it.
        assertNull(notifications().getNotification(200));
    }

    /** The phone writes to this app's user (a random call: no megaphone post); returns the thread's msg_no. */
    private String write(Phone phone, String msg) throws Exception {
        // The reply's result.msg_no identifies the thread that reply writes into.
        return phone.post("sendMegaphoneReplyMsg.json", "ids", phone.ids, "to_ids", StoreIDS.get(app, -1), "msg", msg,
                "send_type", 210, "u_info", "[All]Busan/27", "country_code", "KR").getJSONObject("result").getString("msg_no");
    }

    private void reply(Phone phone, String msgNo, String msg) throws Exception {
        // Replies go to the thread named by msgNo, so they join the conversation that write
        // started.
        phone.post("sendReplyMsg.json", "ids", phone.ids, "msg_no", msgNo, "to_ids", StoreIDS.get(app, -1),
                "msg", msg, "u_info", "[All]Busan/27", "country_code", "KR");
    }

    /** The photo the profile screen would upload (saveProfilePhoto.json); its picker is another app. */
    private static void uploadProfilePhoto(int ids) throws Exception {
        // The four bytes of "JPEG" serve as the file content, and only the SUCCESS flag is
        // checked.
        assertTrue(Phone.postPhoto("saveProfilePhoto.json", "JPEG".getBytes("UTF-8"), "ids", ids).getJSONObject("result").getBoolean("SUCCESS"));
    }

    private static String switches(Host host) {
        return host.text(R.id.txtAlarm) + " " + host.text(R.id.txtSound) + " " + host.text(R.id.txtPopUp);
    }

    /** The rows of the list on screen (the message list or a thread). */
    private static JSONArray listed(Host host) throws Exception {
        ListView list = (ListView) host.top().findViewById(R.id.list);
        // The result is empty when the top screen has no list or the list has no adapter.
        Adapter adapter = list == null ? null : list.getAdapter();
        // Header views wrap the adapter, so the items are read from the wrapped one.
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        // The adapter must have a public getItems method returning a JSONArray. Otherwise
        // reflection throws NoSuchMethodException or the cast fails.
        return adapter == null ? new JSONArray() : (JSONArray) adapter.getClass().getMethod("getItems").invoke(adapter);
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /** The texts of the new-message popups shown so far. */
    private List<String> popups() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // Only toasts whose custom view holds txtNewMsg count as popups. Plain text toasts are
            // skipped.
            TextView text = toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.txtNewMsg);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }
}
