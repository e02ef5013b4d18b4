/*
 * Drives the reporting and sanction screens end to end against the server that StubServer runs
 * in-process. Phone objects act as other users and post straight to its JSON endpoints. Each test
 * signs a user up through Host and posts a megaphone so that others can reply to it and report.
 * Reports, messages and photos go in over the wire; the test then reads the app's screens and
 * queries the server again to check what it stored. The suspension flag kept in StoreM changes
 * only after the report history screen has loaded.
 */
package com.pelvavio.rainbow.topg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.pelvavio.rainbow.topg.activity.com.ImageZoomActivity;
import com.pelvavio.rainbow.topg.activity.com.ReportRequestActivity;
import com.pelvavio.rainbow.topg.activity.more.ReportActivity;
import com.pelvavio.rainbow.topg.activity.read.ReadDetailSherlockFragmentActivity;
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

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Reports and sanctions: reporting a partner, my report history, the suspension and the bail. */
@RunWith(AppRunner.class)
public class ReportsTest {
    /**
     * The Robolectric application, used for resource strings and for reading the app's stored
     * preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by signUpAndPostMegaphone; a test that restarts the app replaces it with a new Host.
     */
    private Host host;
    /**
     * My user id as StoreIDS holds it after sign-up, or -1 if none is stored; every reply and
     * report is aimed at it.
     */
    private int me;
    /**
     * Set by signUpAndPostMegaphone from the board; it stays 0 if my post is not found there.
     */
    private int megaphoneNo;
    /** Another user's phone, for reading what the stand-in shows others. */
    private Phone other;

    /**
     * Runs before each test. It starts and empties the server and clears the billing test state,
     * so users, reports and queued purchases from an earlier test cannot reach the next one.
     */
    @Before
    public void server() {
        StubServer.start();
        StubServer.admin().reset();
        InAppBillingService.resetForTest();
    }

    // ---- from the main screen

    @Test
    public void reportAPartnerFromTheConversation() throws Exception {
        signUpAndPostMegaphone();
        Phone phone = new Phone("KR");
        // The reply starts a conversation that the app has not loaded yet.
        String msgNo = replyToMyMegaphone(phone, "Hello there");
        // The app opened again shows the new conversation.
        host.back();
        // A fresh Host from MainActivity makes the list load again and pick up the conversation
        // created on the server.
        host = new Host().start(MainActivity.class);
        assertTrue(host.runUntilTop(SubMainActivity.class, 10000));
        final ListView list = (ListView) host.top().findViewById(R.id.list);
        // The wait covers the list's network load; three rows means the one thread plus header and
        // footer.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 5000)); // header, thread, footer
        // Position 1 skips the header and opens the thread.
        list.performItemClick(null, 1, 1);
        assertTrue(host.runUntilTop(ReadDetailSherlockFragmentActivity.class, 5000));

        // The drawer's "report", the category with the sub-choice list, the reason.
        host.menu(app.getString(R.string.info));
        host.click(R.id.rlNavReport);
        assertTrue(host.runUntilTop(ReportRequestActivity.class, 5000));
        // The category, then the sub-choice at index 1. The server records this pair as the
        // report_type checked below.
        host.click(R.id.lBtnNotGay);
        host.chooseItem(1);
        host.type(host.dialog(), "Keeps sending ads");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // Reported, then the thread is deleted and leaves the list.
        assertTrue(host.runUntilTop(SubMainActivity.class, 5000));
        assertEquals(app.getString(R.string.act_read_msg02), ShadowToast.getTextOfLatestToast());
        // Header and footer only: the deleted thread has left the list, so the empty view shows.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.llEmpty).getVisibility());
        // The partner's own report info must now hold exactly this one report.
        JSONObject partner = phone.post("getReportFullInfo.json", "ids", phone.ids, "device_id", phone.deviceId).getJSONObject("result");
        assertEquals(1, partner.getJSONObject("report_info").getInt("cnt"));
        assertEquals(210, partner.getJSONArray("dt_list").getJSONObject(0).getInt("report_type"));
        JSONObject thread = phone.post("getRead.json", "ids", phone.ids, "msg_no", msgNo).getJSONObject("result");
        assertTrue(thread.getBoolean("t_del")); // the partner sees that I left
    }

    @Test
    public void myReportsOpenTheReportedConversation() throws Exception {
        signUpAndPostMegaphone();
        Phone phone = new Phone("KR");
        String msgNo = replyToMyMegaphone(phone, "Message 1");
        // Messages 2 to 21 add twenty more, and the second one carries a link, so the conversation
        // has 21 messages before the photo.
        for (int i = 2; i <= 21; i++) send(phone, msgNo, i == 2 ? "Look @-!#url@-!#http://localhost/look@-!# here" : "Message " + i);
        String photoMsg = sendPhoto(phone, msgNo);
        // The photo was message 22, so this last one makes 23 in all.
        send(phone, msgNo, "Message 23");
        // The phone reports me from this conversation, so my history lists one report.
        report(phone, msgNo, 120);

        openReports();
        assertEquals(app.getString(R.string.available_account), host.text(R.id.txtStatus));
        // act_report_msg04 is formatted with the count, here 1.
        assertEquals(app.getString(R.string.act_report_msg04, 1), host.text(R.id.txtCnt));
        ListView reports = (ListView) host.top().findViewById(R.id.list);
        assertEquals(1, reports.getAdapter().getCount());
        // A first page without its result: the dialog says so; opened again, it loads.
        StubServer.admin().answerNext("getFirstReportMsgDtInfo.json", "{}");
        reports.performItemClick(null, 0, 0);
        assertTrue(host.runUntil(() -> (app.getString(R.string.error_server_no_data) + "[rAQGetInitReadMsgDt]").equals(ShadowToast.getTextOfLatestToast()), 5000));
        host.dialog().dismiss();
        // The second try gets the normal answer.
        reports.performItemClick(null, 0, 0);
        // Lets the dialog be shown before it is read.
        host.step();

        // The first page of that conversation, then the rest on scrolling down.
        final Dialog dialog = host.dialog();
        assertEquals(app.getString(R.string.act_report_requst_itme02_title), ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        final ListView messages = (ListView) dialog.findViewById(R.id.list);
        // The first page holds 20 of the 23 messages.
        assertTrue(host.runUntil(() -> messages.getAdapter().getCount() == 20, 5000));
        // At the bottom the list stops twice before the next page has come: it comes once.
        messages.setSelection(19);
        host.step();
        // Each slow pull stops the scroll at the bottom before the next page has arrived. The
        // count must end at exactly 23, 20 plus 3, which shows the page was appended once.
        pullAndStop(messages);
        pullAndStop(messages);
        assertTrue(host.runUntil(() -> messages.getAdapter().getCount() == 23, 5000));
        // Scrolling to the last row when nothing is left brings act_report_msg07 and no more rows.
        messages.smoothScrollToPosition(22);
        assertTrue(host.runUntil(() -> app.getString(R.string.act_report_msg07).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(23, messages.getAdapter().getCount());

        // The link opens; the link's row reused for a plain message (as the list reuses rows) opens nothing.
        View linkRow = messages.getAdapter().getView(1, null, messages);
        host.click(linkRow.findViewById(R.id.txtMsg));
        // host.outside records the intents sent out of the app; the newest one must carry the
        // link.
        int opened = host.outside.size();
        assertEquals("http://localhost/look", host.outside.get(opened - 1).getDataString());
        // Passing linkRow as convertView binds message 3 into the same view. An unchanged size
        // shows the link's click action did not survive the rebinding.
        host.click(messages.getAdapter().getView(2, linkRow, messages).findViewById(R.id.txtMsg));
        assertEquals(opened, host.outside.size());

        // The photo opens zoomable.
        messages.setSelection(21);
        host.step();
        ImageView photo = null;
        // Only rows in view are children. The row whose photo panel is visible is the photo row;
        // if several match, the last one wins.
        for (int i = 0; i < messages.getChildCount(); i++) {
            View row = messages.getChildAt(i);
            if (row.findViewById(R.id.rlPhoto).getVisibility() == View.VISIBLE) photo = (ImageView) row.findViewById(R.id.ivPhoto);
        }
        assertNotNull(photo);
        host.click(photo);
        assertTrue(host.runUntilTop(ImageZoomActivity.class, 5000));
        // The message text is the photo prefix followed by the attachment name. The url must end
        // with "/img/top/attach/" plus that name.
        assertTrue(host.top().getIntent().getStringExtra("url").endsWith("/img/top/attach/" + photoMsg.substring("@-!#photo@-!#".length())));
    }

    @Test
    public void suspendedUserIsRefusedAndLedToTheDetails() throws Exception {
        signUpAndPostMegaphone();
        // Three reports suspend me on the server, but the app has not fetched that yet.
        reportedTimes(3);
        // Not yet known on the phone: the stand-in refuses the post.
        Dialog reg = openMegaphonePost("Still here");
        // The post reaches the server, which refuses it. The toast carries the SUCCESS = FALSE
        // suffix and the registration dialog stays open.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> (app.getString(R.string.error_server_not_save) + "[SUCCESS = FALSE]").equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(reg.isShowing());
        reg.dismiss();

        // Once the report history has shown the suspension, the app refuses it itself.
        openReports();
        closeReports();
        host.menu(app.getString(R.string.megaphone_reg));
        assertEquals(app.getString(R.string.suspended_msg_01), host.message());
        // Confirming the notice leads to the report history.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntilTop(ReportActivity.class, 5000));
    }

    @Test
    public void bailLiftsTheSuspension() throws Exception {
        signUpAndPostMegaphone();
        reportedTimes(3);
        openReports();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.llBail).getVisibility());

        // The billing test hook makes the next purchase succeed for the bail item.
        InAppBillingService.setNextPurchaseForTest("item_bail_01");
        host.click(R.id.tBtnBail);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> app.getString(R.string.act_report_msg10).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(app.getString(R.string.available_account), host.text(R.id.txtStatus));
        assertEquals(View.GONE, host.top().findViewById(R.id.llBail).getVisibility());
        // The default is true, so false proves the flag was written off.
        assertFalse(StoreM.getBoolean(app, "SL_STOPINGB", true));
        // On the server the suspension end is cleared to 0.
        assertEquals(0, myReportInfo().getLong("stop_end_minute"));
    }

    // ---- branches

    @Test
    public void sanctionBranches() throws Exception {
        // Each step below adds reports to those before it: 2, then 3, then 10 in all.
        signUpAndPostMegaphone();
        // None: nothing received.
        openReports();
        assertEquals(app.getString(R.string.available_account), host.text(R.id.txtStatus));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.txtNonData).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.llBail).getVisibility());
        closeReports();

        // Not suspended: two reports are counted and listed.
        reportedTimes(2);
        openReports();
        assertEquals(app.getString(R.string.available_account), host.text(R.id.txtStatus));
        assertEquals(app.getString(R.string.act_report_msg04, 2), host.text(R.id.txtCnt));
        assertEquals(2, ((ListView) host.top().findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(View.GONE, host.top().findViewById(R.id.llBail).getVisibility());
        assertFalse(StoreM.getBoolean(app, "SL_STOPINGB", true));
        closeReports();

        // Suspended: the third report stops me for a day; bail is offered.
        reportedTimes(1);
        openReports();
        assertEquals(app.getString(R.string.account_suspended), host.text(R.id.txtStatus));
        assertEquals(app.getString(R.string.suspended_msg_03, 24L, 0L), host.text(R.id.txtTime));
        assertEquals(app.getString(R.string.act_report_msg04, 3), host.text(R.id.txtCnt));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.llBail).getVisibility());
        assertTrue(StoreM.getBoolean(app, "SL_STOPINGB", false));
        closeReports();

        // Forever stop: the tenth report; no time, no bail, and every guarded send gives the reason.
        reportedTimes(7);
        openReports();
        assertEquals(app.getString(R.string.account_suspended), host.text(R.id.txtStatus));
        assertEquals(View.GONE, host.top().findViewById(R.id.llTime).getVisibility());
        assertEquals(View.GONE, host.top().findViewById(R.id.llBail).getVisibility());
        assertTrue(StoreM.getBoolean(app, "SL_STOPFOREVERB", false));
        closeReports();
        host.menu(app.getString(R.string.megaphone_reg));
        // The reason passed into suspended_msg_02 comes from the server's sanction.
        assertEquals(app.getString(R.string.suspended_msg_02, "Reported 10 times"), host.message());
    }

    @Test
    public void unpaidBailLeavesTheSuspension() throws Exception {
        signUpAndPostMegaphone();
        reportedTimes(3);
        openReports();

        // Cancelled at the price: nothing happens.
        host.click(R.id.tBtnBail);
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.top() instanceof ReportActivity);

        // Paid for nothing: the store answers unpaid, the code's failure message, still suspended.
        host.click(R.id.tBtnBail);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> app.getString(R.string.act_point_msg07).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertSuspended();

        // A test purchase of another item pays nothing for the bail.
        InAppBillingService.setNextPurchaseForTest("item_5200p");
        // Clears the toasts so the same message from the previous step cannot satisfy the wait.
        ShadowToast.reset();
        host.click(R.id.tBtnBail);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> app.getString(R.string.act_point_msg07).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertSuspended();
        // The other item adds no points either.
        assertEquals(0, GPointUtil.getPoint(app));
    }

    // ---- helpers

    private void assertSuspended() throws Exception {
        assertEquals(app.getString(R.string.account_suspended), host.text(R.id.txtStatus));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.llBail).getVisibility());
        assertTrue(StoreM.getBoolean(app, "SL_STOPINGB", false));
        assertTrue(myReportInfo().getLong("stop_end_minute") > 0);
    }

    /** A new user on the main screen who has posted a megaphone, which others can answer. */
    private void signUpAndPostMegaphone() throws Exception {
        // Signs up through the UI, so the id is stored before it is read on the next line.
        host = new Host().signUp();
        me = StoreIDS.get(app, -1);
        Dialog reg = openMegaphonePost("Anyone up for a chat?");
        // The first positive accepts the agreement. The wait for the dialog to close shows the
        // post went through, and the second positive confirms the dialog that follows.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> !reg.isShowing(), 5000));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A separate user, used to read the board and, later, my report info.
        other = new Phone("KR");
        JSONArray board = other.post("getPreMagaphoneListV2.json", "ids", other.ids, "country_code", "KR").getJSONArray("resultList");
        // Scans the board for my post; if several are mine, the last one wins.
        for (int i = 0; i < board.length(); i++) if (board.getJSONObject(i).optInt("ids") == me) megaphoneNo = board.getJSONObject(i).getInt("no");
    }

    /** The main screen's menu, "post a megaphone", the text, "post": the agreement is asked next. */
    private Dialog openMegaphonePost(String text) {
        // Returns the open dialog so the caller can accept the agreement or check that the dialog
        // stays open.
        host.menu(app.getString(R.string.megaphone_reg));
        Dialog reg = host.dialog();
        ((EditText) reg.findViewById(R.id.etContent)).setText(text);
        host.click(reg.findViewById(R.id.btnReg));
        return reg;
    }

    /** The main screen's menu, "report history", loaded. */
    private void openReports() {
        host.menu(app.getString(R.string.report_details));
        assertTrue(host.runUntilTop(ReportActivity.class, 5000));
        // txtStatus stays empty until the history answer has arrived, so text in it means the
        // screen has loaded.
        assertTrue(host.runUntil(() -> host.text(R.id.txtStatus).length() > 0, 5000));
    }

    private void closeReports() {
        // onBackPressed is called on the activity directly rather than through Host.
        host.top().onBackPressed();
        assertTrue(host.runUntilTop(SubMainActivity.class, 5000));
    }

    /** The phone answers my megaphone, which starts a conversation; returns its msg_no. */
    private String replyToMyMegaphone(Phone phone, String text) throws Exception {
        // Returns the msg_no of the new conversation from the result object.
        return phone.post("sendMegaphoneReplyMsg.json", "ids", phone.ids, "to_ids", me, "msg", text, "send_type", 210,
                "megaphone_no", megaphoneNo, "u_info", "[All]Busan/27", "country_code", "KR").getJSONObject("result").getString("msg_no");
    }

    /** That many other users each answer my megaphone and report me from that conversation. */
    private void reportedTimes(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // A new Phone for each report, so every report comes from a different user.
            Phone phone = new Phone("KR");
            report(phone, replyToMyMegaphone(phone, "Hi"), 220);
        }
    }

    private void report(Phone phone, String msgNo, int type) throws Exception {
        // Posts the report directly to the server without the UI; the type is passed through as
        // report_type.
        phone.post("saveReport.json", "reporter_ids", phone.ids, "reported_ids", me, "msg_no", msgNo, "report_type", type,
                "country_code", "KR", "reason", "spam");
    }

    private void send(Phone phone, String msgNo, String text) throws Exception {
        // A plain text message from the phone into the existing conversation.
        phone.post("sendReplyMsg.json", "ids", phone.ids, "msg_no", msgNo, "to_ids", me, "msg", text, "u_info", "[All]Busan/27");
    }

    /** The phone's conversation screen sends a photo (multipart, file part attach_img); returns the message. */
    private String sendPhoto(Phone phone, String msgNo) throws Exception {
        // A 64x48 RGB image encoded as JPEG in memory; its content does not matter.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Here u_info is passed percent-encoded, and the photo goes as the file part. The stored
        // message text comes from my_msg_info, and the zoom check uses it.
        return Phone.postPhoto("sendReplyMsgWithPhoto.json", jpeg.toByteArray(), "ids", phone.ids, "country_code", "KR", "msg_no", msgNo, "to_ids", me,
                "u_info", "%5BAll%5DBusan%2F27").getJSONObject("result").getJSONObject("my_msg_info").getString("msg");
    }

    /** A finger pulls the list down a little, slowly, and lets go: the list stops there. */
    private static void pullAndStop(ListView list) {
        // Touches at the centre of the list.
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 30-pixel move over 500 ms and a lift at 1000 ms with no further movement is slow
        // enough to cause no fling, so the list stops where it is.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, x, y + 30, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y + 30, 0));
    }

    /** My sanction state as the stand-in gives it. */
    private JSONObject myReportInfo() throws Exception {
        // Asked from the other user's phone with ids set to me and no device id; returns only the
        // report_info part.
        return other.post("getReportFullInfo.json", "ids", me).getJSONObject("result").getJSONObject("report_info");
    }

}
