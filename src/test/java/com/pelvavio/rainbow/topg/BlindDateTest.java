/*
 * Drives the blind-date feature end to end. Each test signs up a new install through Host, creates
 * other members as Phone clients that post to StubServer, and then checks both what the app shows
 * and what the server holds. Points reach the phone only through the charging screen, so tests add
 * pending points on the server and collect them before enrolling. Rows are read from the ListView
 * lvPreMegaphone through rows(), which leaves out the header and the footers.
 */
package com.pelvavio.rainbow.topg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavio.rainbow.topg.activity.more.ChargingActivity;
import com.pelvavio.rainbow.topg.com.dialog.BlindDateInfoDialog;
import com.pelvavio.rainbow.topg.com.dialog.BlindDateSendDialog;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.GPointUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Blind date ("Today's Picks"): enrol with points, the daily list, a letter to a member, a report. */
@RunWith(AppRunner.class)
public class BlindDateTest {
    /**
     * The Robolectric application, used for string resources and for the values the app wrote
     * through StoreM, GPointUtil and StoreIDS.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * AppRunner keeps one StubServer for the whole JVM, so reset is what keeps an earlier test's
     * data out of this one. start is called each time because any test may run first.
     */
    @Before
    public void server() {
        StubServer.start();
        StubServer.admin().reset();
    }

    /**
     * Enrolment costs all 10000 collected points. The phone's count goes from 10000 to 0, StoreM's
     * SL_PASSBLINDDATEB becomes true, SubMainActivity switches to the blind_date title, and the
     * one other member appears as the only row.
     */
    @Test
    public void enrolTakesThePointsAndOpensTheSection() throws Exception {
        Host host = new Host().signUp();
        Phone member = member();
        charged(host);

        host.click(R.id.tBtnBlindDate);
        Dialog info = host.dialog();
        assertTrue(info instanceof BlindDateInfoDialog);
        register(host, info);
        assertFalse(info.isShowing());
        assertEquals(app.getString(R.string.blind_date_msg05), ShadowToast.getTextOfLatestToast());
        assertEquals(0, GPointUtil.getPoint(app));
        assertTrue(StoreM.getBoolean(app, "SL_PASSBLINDDATEB", false));
        assertEquals(app.getString(R.string.blind_date), ((SubMainActivity) host.top()).getSupportActionBar().getTitle().toString());
        assertTrue(host.runUntil(() -> rows(host).size() == 1, 5000));
        // The stand-in has made me a member: the other member's list holds me.
        assertTrue(host.runUntil(() -> ids(member.post("getBlindDateList.json", "ids", member.ids, "country_code", "KR", "cnt", 5)).contains(me()), 5000));
    }

    /**
     * Finds the price edge. With 0 and then 9999 points on the phone, the register step leads to
     * ChargingActivity instead, while the info dialog stays open and the flag stays false. At
     * 10000, enrolment succeeds and leaves 0 points.
     */
    @Test
    public void tooFewPointsOpenChargingEnoughPointsEnrol() throws Exception {
        Host host = new Host().signUp();
        StubServer.admin().addPoints(me(), 9999);
        host.click(R.id.tBtnBlindDate);
        Dialog info = host.dialog();

        // No points on the phone: the charging screen, which collects the 9999 pending points.
        register(host, info);
        assertTrue(host.runUntilTop(ChargingActivity.class, 5000));
        assertEquals(app.getString(R.string.low_point_msg), ShadowToast.getTextOfLatestToast());
        // collected waits until the phone shows exactly 9999, then goes back to SubMainActivity,
        // where the info dialog is still open to be tapped again.
        collected(host, 9999);
        assertTrue(info.isShowing());
        assertFalse(StoreM.getBoolean(app, "SL_PASSBLINDDATEB", false));

        // 9999 are still too few; the charging screen collects one more.
        StubServer.admin().addPoints(me(), 1);
        register(host, info);
        assertTrue(host.runUntilTop(ChargingActivity.class, 5000));
        collected(host, 10000);

        // 10000 are enough: all of them are taken.
        register(host, info);
        assertFalse(info.isShowing());
        assertEquals(0, GPointUtil.getPoint(app));
        assertTrue(StoreM.getBoolean(app, "SL_PASSBLINDDATEB", false));
    }

    /**
     * Six phones exist besides this one, but one of them never enrolled, so the header counts 5.
     * The member with an approved photo is expected as row 0, and its image becomes a
     * BitmapDrawable once it has loaded.
     */
    @Test
    public void dailyListShowsOtherMembersWithPhotoAgeRegionAndType() throws Exception {
        Host host = new Host().signUp();
        Phone withPhoto = member();
        // The photo is uploaded and then approved on the server, both before this phone enrols.
        uploadPhoto(withPhoto);
        StubServer.admin().approvePhoto(withPhoto.ids, true);
        // Five more enrolled members, each without a photo.
        for (int i = 0; i < 5; i++) member();
        new Phone("KR"); // signed up, not a member
        enrolled(host);

        // The day's count: 5 of the 6 other members, those with a photo first.
        assertEquals(app.getString(R.string.blind_date_msg03, 5), ((TextView) host.top().findViewById(R.id.txtHeardTitle)).getText().toString());
        assertTrue(host.runUntil(() -> rows(host).size() == 5, 5000));
        View row = rows(host).get(0);
        assertEquals("[Seoul/25]", ((TextView) row.findViewById(R.id.txtUserInfo)).getText().toString());
        assertEquals(app.getString(R.string.fav_paper) + ":" + app.getString(R.string.type_all),
                ((TextView) row.findViewById(R.id.txtFavType)).getText().toString());
        // The image arrives after the row is drawn, so the check re-reads row 0 on every step
        // rather than holding on to the first view.
        assertTrue(host.runUntil(() -> ((ImageView) rows(host).get(0).findViewById(R.id.ivPhoto)).getDrawable() instanceof BitmapDrawable, 5000));
    }

    /**
     * An empty letter is refused inside the dialog: an error shows on tilContent and the dialog
     * stays open. A filled letter closes the dialog, and both users' read lists then start with a
     * send_type 220 thread from me to the member carrying the same text.
     */
    @Test
    public void letterToAMemberStartsAConversationForBoth() throws Exception {
        Host host = new Host().signUp();
        Phone member = member();
        enrolled(host);
        assertTrue(host.runUntil(() -> rows(host).size() == 1, 5000));

        tapRow(host, 0);
        Dialog send = host.dialog();
        assertTrue(send instanceof BlindDateSendDialog);
        assertEquals("[Seoul/25]", ((TextView) send.findViewById(R.id.txtUserInfo)).getText().toString());
        host.click(send.findViewById(R.id.btnSend));
        assertEquals(app.getString(R.string.error_field_must_not_be_empty),
                String.valueOf(((TextInputLayout) send.findViewById(R.id.tilContent)).getError()));
        assertTrue(send.isShowing());

        ((EditText) send.findViewById(R.id.etContent)).setText("Hello there");
        host.click(send.findViewById(R.id.btnSend));
        assertTrue(host.runUntil(() -> !send.isShowing(), 5000));
        assertEquals(app.getString(R.string.paper_send_msg), ShadowToast.getTextOfLatestToast());
        // The same request is made with each user's ids, so the thread must come first in the
        // sender's list and in the receiver's.
        for (int ids : new int[] {member.ids, me()}) {
            JSONObject thread = member.post("getReadListV2.json", "ids", ids, "country_code", "KR", "market", "google", "dif_minute", 0)
                    .getJSONArray("resultList").getJSONObject(0);
            assertEquals(220, thread.getInt("send_type"));
            assertEquals(me(), thread.getInt("from_ids"));
            assertEquals(member.ids, thread.getInt("to_ids"));
            assertEquals("Hello there", thread.getString("msg"));
        }

        // The row is marked sent: a second tap only says so.
        tapRow(host, 0);
        assertEquals(app.getString(R.string.blind_date_msg01), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // The list's foot, below the last row, is no row: a tap on it opens nothing.
        tapFoot(host);
        // dialog() returns only a dialog that is showing, so null here means the tap opened
        // nothing after the earlier dialog was closed.
        assertNull(host.dialog());
    }

    /**
     * The older member is given age 30 so that its row reads [Seoul/30] and can be told apart.
     * Reporting it with the reason Spam shrinks the list from 2 rows to 1, and the server's later
     * list for me no longer holds its ids.
     */
    @Test
    public void reportedMemberLeavesMyList() throws Exception {
        Host host = new Host().signUp();
        Phone older = member();
        older.post("saveProfile.json", "ids", older.ids, "age", 30);
        Phone other = member();
        enrolled(host);
        assertTrue(host.runUntil(() -> rows(host).size() == 2, 5000));

        host.click(rowWith(host, "[Seoul/30]").findViewById(R.id.llReport));
        // The report dialog's first EditText gets the reason before the positive button is tapped.
        host.type(host.dialog(), "Spam");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> rows(host).size() == 1, 5000));
        assertEquals(app.getString(R.string.report_msg), ShadowToast.getTextOfLatestToast());
        assertNull(rowWith(host, "[Seoul/30]"));
        // Later lists leave the reported member out.
        assertFalse(ids(other.post("getBlindDateList.json", "ids", me(), "country_code", "KR", "cnt", 5)).contains(older.ids));
    }

    /**
     * SBD_LASTAPPLYTIMEL holds the time of the last fetch. A member who enrols after it stays out
     * of the cached list for the rest of that day and shows up once the fetch time falls on an
     * earlier day.
     */
    @Test
    public void listIsFetchedOncePerCalendarDay() throws Exception {
        Host host = new Host().signUp();
        member();
        enrolled(host);
        assertTrue(host.runUntil(() -> rows(host).size() == 1, 5000));

        // Someone enrols later the same day: the app shows the day's list from its cache.
        member();
        Host sameDay = restart(host);
        sameDay.click(R.id.tBtnBlindDate);
        assertTrue(sameDay.runUntil(() -> rows(sameDay).size() == 1, 5000));
        // Another 500 ms of looper time lets any late refresh run before the count is checked a
        // second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, rows(sameDay).size());

        // The next day (the last fetch was yesterday) the list is fetched again.
        StoreM.putLong(app, "SBD_LASTAPPLYTIMEL", StoreM.getLong(app, "SBD_LASTAPPLYTIMEL", -1L) - 24 * 3600 * 1000L);
        // With SBD_LASTAPPLYTIMEL moved back 86,400,000 ms (24 * 3600 * 1000), the last fetch
        // falls on the previous calendar day, so this restart fetches again and shows both
        // members.
        Host nextDay = restart(sameDay);
        nextDay.click(R.id.tBtnBlindDate);
        assertTrue(nextDay.runUntil(() -> rows(nextDay).size() == 2, 5000));
    }

    // ---- helpers

    private int me() {
        // The ids this install got at sign-up, read from StoreIDS, or -1 when none is stored.
        return StoreIDS.get(app, -1);
    }

    /** Another phone that has signed up and enrolled in the blind date. */
    private static Phone member() throws Exception {
        // saveServiceNewUser with the phone's own ids is the call that enrols it on the server.
        // Rows built from such phones read [Seoul/25] in these tests.
        Phone phone = new Phone("KR");
        phone.post("saveServiceNewUser.json", "ids", phone.ids, "name", "PROFILE ALBUMS", "country_code", "KR", "market", "google");
        return phone;
    }

    /** The phone's profile screen uploads a photo (multipart, part attach_img). */
    private static void uploadPhoto(Phone phone) throws Exception {
        // A 16 x 16 all-black JPEG built with ImageIO serves as the upload body, and the answer
        // must carry result.SUCCESS true.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        assertTrue(Phone.postPhoto("saveProfilePhoto.json", jpeg.toByteArray(), "ids", phone.ids).getJSONObject("result").getBoolean("SUCCESS"));
    }

    /** Pending points collected on the charging screen, then enrolled from the blind-date tab. */
    private void enrolled(Host host) {
        // Ends by asserting the flag, so a failed enrolment stops the test here rather than at a
        // later row count.
        charged(host);
        host.click(R.id.tBtnBlindDate);
        register(host, host.dialog());
        assertTrue(StoreM.getBoolean(app, "SL_PASSBLINDDATEB", false));
    }

    /** 10000 pending points, collected on the charging screen (from the main screen's menu). */
    private void charged(Host host) {
        // Goes through the options menu, so the top activity must be one that offers the charging
        // item.
        StubServer.admin().addPoints(me(), 10000);
        host.menu(app.getString(R.string.charging));
        collected(host, 10000);
    }

    /** On the charging screen: the pending points reach the phone, then back to the main screen. */
    private void collected(Host host, int points) {
        // The points must match exactly. After back, up to 5 s are allowed for SubMainActivity to
        // be on top again.
        assertTrue(host.runUntil(() -> GPointUtil.getPoint(app) == points, 5000));
        host.top().onBackPressed();
        assertTrue(host.runUntilTop(SubMainActivity.class, 5000));
    }

    /** "Register" on the blind-date dialog, then "use" the points. */
    private static void register(Host host, Dialog info) {
        // Two taps: tbtnGo on the info dialog, then the positive button of the dialog showing
        // after it.
        host.click(info.findViewById(R.id.tbtnGo));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The user closes the app and opens it again. */
    private static Host restart(Host host) {
        // finish followed by step closes the old activity. A new Host resets the click time and
        // the caches as a new process would, and the app must reach SubMainActivity within 10 s
        // without another sign-up.
        host.top().finish();
        host.step();
        Host again = new Host().start(MainActivity.class);
        assertTrue(again.runUntilTop(SubMainActivity.class, 10000));
        return again;
    }

    /**
     * Header views come first in the ListView, so with one header, data row 0 is position 1. The
     * 700 ms of looper time keeps this tap apart from the last one, and the id passed equals the
     * position.
     */
    private static void tapRow(Host host, int index) {
        ListView list = (ListView) host.top().findViewById(R.id.lvPreMegaphone);
        int position = index + list.getHeaderViewsCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        list.performItemClick(rows(host).get(index), position, position);
        host.step();
    }

    /** The list scrolled to its end, a finger taps its foot, a moment after the last tap. */
    private static void tapFoot(Host host) {
        // Scrolls one list height at a time until the last position is visible, then touches the
        // centre of that child. Its child index is its position minus the first visible one:
        // position 6 with position 2 first visible is child 4. DOWN and UP come 50 ms apart at the
        // same point.
        ListView list = (ListView) host.top().findViewById(R.id.lvPreMegaphone);
        while (list.getLastVisiblePosition() < list.getCount() - 1) list.scrollListBy(list.getHeight());
        View foot = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
        float x = foot.getWidth() / 2f, y = foot.getTop() + foot.getHeight() / 2f;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        host.step();
    }

    /** The member rows of the list as it draws them (header and footers left out). */
    private static List<View> rows(Host host) {
        // For data row i, the on-screen child is at i + headers - first visible. A child without
        // txtUserInfo, or no child at all when scrolled off, is replaced by a fresh view from the
        // adapter, so every row is returned even if it is not drawn. The list is empty while the
        // ListView or its adapter is not there yet.
        List<View> rows = new ArrayList<>();
        ListView list = (ListView) host.top().findViewById(R.id.lvPreMegaphone);
        if (list == null || list.getAdapter() == null) return rows;
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View shown = list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
            rows.add(shown != null && shown.findViewById(R.id.txtUserInfo) != null ? shown : adapter.getView(i, null, list));
        }
        return rows;
    }

    /**
     * Matches the txtUserInfo text exactly, and returns null when no row has it.
     */
    private static View rowWith(Host host, String userInfo) {
        for (View row : rows(host)) if (userInfo.equals(((TextView) row.findViewById(R.id.txtUserInfo)).getText().toString())) return row;
        return null;
    }

    /**
     * Collects the ids field of each resultList entry, in the server's order.
     */
    private static List<Integer> ids(JSONObject answer) throws Exception {
        List<Integer> ids = new ArrayList<>();
        JSONArray list = answer.getJSONArray("resultList");
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getInt("ids"));
        return ids;
    }
}
