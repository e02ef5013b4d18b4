/*
 * Drives the megaphone features end to end under Robolectric. Each test resets the StubServer,
 * signs up a fresh Host, then taps through the app's screens and dialogs, while other users are
 * Phone objects that call the same server endpoints directly. Results are checked on screen (board
 * rows, dialogs, toasts, recorded outgoing intents), in the app's stored state (StoreM, StoreIDS,
 * the blocking table), or by asking the server as another phone. The board helpers at the bottom
 * reach the fragment and its ListView through host.top(), so they only work while SubMainActivity
 * is on top and after openBoard has run.
 */
package com.pelvavio.rainbow.topg;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.support.design.widget.TextInputLayout;

import com.pelvavio.rainbow.topg.activity.com.WebViewActivity;
import com.pelvavio.rainbow.topg.activity.more.MyMegaphoneActivity;
import com.pelvavio.rainbow.topg.activity.submain.PreMegaphoneListFragment;
import com.pelvavio.rainbow.topg.activity.submain.ReadListAdapter;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.com.dialog.MegaphoneRegDialog;
import com.pelvavio.rainbow.topg.com.dialog.MegaphoneReplyDialog;
import com.pelvavio.rainbow.topg.com.dialog.RandomCallDialog;
import com.pelvavio.rainbow.topg.pref.PrefRandCall;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.DBAdapter;
import com.pelvavio.rainbow.topg.util.DBUtil;
import com.pelvavio.rainbow.topg.util.GTimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The megaphone board, posting, replying, reporting, my megaphones, random call and the partner board. */
@RunWith(AppRunner.class)
public class MegaphoneTest {
    /**
     * Millisecond spans used to age stored timestamps: HOUR is 3,600,000 and DAY is 86,400,000.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * Assigned inside each test after the server reset; every helper below reads its top activity,
     * dialog or recorded intents, so none may run before a test sets it.
     */
    private Host host;

    /**
     * Runs before every test, so the counts and row indexes asserted below start from a reset
     * server.
     */
    @Before
    public void server() {
        StubServer.start();
        StubServer.admin().reset();
    }

    // ---- from the main screen

    @Test
    public void boardPagesAndOpensItsNoticeRows() throws Exception {
        Phone author = new Phone("KR");
        // The posts are sent oldest first, so the board, which lists newest first, puts post 25 at
        // the top of the post rows.
        for (int i = 1; i <= 25; i++) post(author, "post " + i);
        // The assertions expect the notices ahead of the posts in the order added, so rows 0 to 4
        // are types 110, 120, 121, 130 and 501.
        StubServer.admin().addNotice(110, "Info", "Be kind on the board", "");
        StubServer.admin().addNotice(120, "Event", "Open the page", "http://localhost:" + StubServer.HTTP_PORT + "/policy/privacy");
        StubServer.admin().addNotice(121, "Link", "Open the browser", "http://localhost:" + StubServer.HTTP_PORT + "/policy/teamsofservice");
        StubServer.admin().addNotice(130, "Call", "Call the centre", "1588-0000");
        StubServer.admin().addNotice(501, "Random call", "Talk to someone now", "");
        host = new Host().signUp();
        openBoard();
        // First page: the notices, then the 20 newest posts.
        assertEquals(25, rows().length());
        // 25 rows = 5 notices + 20 posts; post 25 sits at index 5 and post 6 at index 24, leaving
        // posts 1 to 5 for the next page.
        assertEquals(110, rows().getJSONObject(0).getInt("type"));
        assertEquals("post 25", rows().getJSONObject(5).getString("content"));
        assertEquals("post 6", rows().getJSONObject(24).getString("content"));
        // Notice rows hide the report button, while post rows show it and bracket the author's
        // local and age.
        assertRow(0, "[Info]", "Be kind on the board", View.GONE);
        assertRow(5, "[Busan/30]", "post 25", View.VISIBLE);
        // At the bottom the next page follows the last post (l_no): the 5 oldest posts, asked again after a failed try.
        StubServer.admin().answerNext("getPreMagaphoneListV2.json", "");
        ListView list = list();
        list.smoothScrollToPosition(list.getCount() - 1);
        String failed = app().getString(R.string.error_server_not_save) + "[Code=101]";
        // Idling the main looper in 100 ms steps lets the smooth scroll advance until the list
        // reaches its end and asks for more.
        assertTrue(host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return failed.equals(ShadowToast.getTextOfLatestToast());
        }, 10000));
        // Scrolling away and back down reaches the bottom a second time, so the board requests the
        // next page again.
        list.smoothScrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        list.smoothScrollToPosition(list.getCount() - 1);
        assertTrue(host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return rows().length() == 30;
        }, 10000));
        // 30 rows = 25 + the 5 oldest posts, appended after post 6 in newest-first order: post 5
        // at 25 down to post 1 at 29.
        assertEquals("post 5", rows().getJSONObject(25).getString("content"));
        assertEquals("post 1", rows().getJSONObject(29).getString("content"));

        // Each tap checks one notice row: a message dialog, the in-app WebViewActivity with a url
        // extra, an outside VIEW intent, an outside DIAL intent with a tel: prefix, and the
        // RandomCallDialog.
        tapRow(0);
        assertEquals("Be kind on the board", host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        tapRow(1);
        assertTrue(host.top() instanceof WebViewActivity);
        assertEquals("http://localhost:" + StubServer.HTTP_PORT + "/policy/privacy", host.top().getIntent().getStringExtra("url"));
        // Finishing the web screen and stepping brings SubMainActivity back on top, so tapRow can
        // find the board list again.
        host.top().finish();
        host.step();
        tapRow(2);
        assertSystemIntent(Intent.ACTION_VIEW, "http://localhost:" + StubServer.HTTP_PORT + "/policy/teamsofservice");
        tapRow(3);
        assertSystemIntent(Intent.ACTION_DIAL, "tel:1588-0000");
        tapRow(4);
        assertTrue(host.dialog() instanceof RandomCallDialog);
    }

    @Test
    public void postReachesAnotherUsersBoard() throws Exception {
        host = new Host().signUp();
        MegaphoneRegDialog dialog = openPostDialog();
        // Registering with no text sets the error on the content field and leaves the same dialog
        // open.
        host.click(dialog.findViewById(R.id.btnReg));
        assertEquals(str(R.string.error_field_must_not_be_empty), String.valueOf(((TextInputLayout) dialog.findViewById(R.id.tilContent)).getError()));
        assertTrue(host.dialog() == dialog);
        // The paid recommendation: a new member lacks the 3,000 points, so the box is unticked again.
        CheckBox recommend = (CheckBox) dialog.findViewById(R.id.cbRecommendation);
        // Ticking the box asks for confirmation; accepting it is where the point check fails and
        // the box is unticked.
        recommend.setChecked(true);
        host.step();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.low_point_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(recommend.isChecked());

        ((EditText) dialog.findViewById(R.id.etContent)).setText("Coffee in Seoul tonight?");
        // A valid post first shows an agreement message; only after it is accepted is the post
        // sent and the dialog closed, followed by the registration message.
        host.click(dialog.findViewById(R.id.btnReg));
        assertEquals(str(R.string.megaphone_pop_expl_aggree), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> !dialog.isShowing(), 10000));
        assertEquals(str(R.string.megaphone_reg_expl), host.message());

        // A second phone reads the board with an empty blocking_no, so nothing is filtered out,
        // and the newest row must be this post carrying the app user's ids, local and stored age.
        JSONObject row = new Phone("KR").post("getPreMagaphoneListV2.json", "country_code", "KR", "blocking_no", "")
                .getJSONArray("resultList").getJSONObject(0);
        assertEquals("Coffee in Seoul tonight?", row.getString("content"));
        assertEquals(StoreIDS.get(app(), -1), row.getInt("ids"));
        assertEquals("Seoul", row.getString("local"));
        assertEquals(StoreM.getInt(app(), "SU_AGEI", -1), row.getInt("age"));
    }

    @Test
    public void replyStartsAConversationForBoth() throws Exception {
        Phone author = new Phone("KR");
        int no = post(author, "Anyone up for a chat?");
        host = new Host().signUp();
        openBoard();
        tapRow(0);
        MegaphoneReplyDialog dialog = (MegaphoneReplyDialog) host.dialog();
        // The reply dialog repeats the post's user line and text, and the counter starts at 0 of 3
        // replies.
        assertEquals("[Busan/30]", text(dialog, R.id.txtUserInfo));
        assertEquals("Anyone up for a chat?", text(dialog, R.id.txtContent));
        assertEquals(str(R.string.megaphone_reply_limit_msg, 0, 3), text(dialog, R.id.txtLimit));
        // send waits for the dialog to close, which is how the test knows the reply went out
        // before checking the toast.
        send(dialog, "Me! Where are you?");
        assertEquals(str(R.string.paper_send_msg), ShadowToast.getTextOfLatestToast());

        // The author's read list, fetched directly, must hold the reply as a thread tied to the
        // post number and the replying user's ids.
        JSONObject thread = author.post("getReadListV2.json", "ids", author.ids).getJSONArray("resultList").getJSONObject(0);
        assertEquals(210, thread.getInt("send_type"));
        assertEquals(no, thread.getInt("megaphone_no"));
        assertEquals(StoreIDS.get(app(), -1), thread.getInt("opponent_ids"));
        assertEquals("Me! Where are you?", thread.getString("msg"));
        // The sender's own list shows it the next time the app starts.
        host.start(MainActivity.class);
        // Waits up to 15 s for SubMainActivity, then up to 10 s for the letters adapter to be set
        // and hold exactly one item with the author's msg_no.
        assertTrue(host.runUntilTop(SubMainActivity.class, 15000));
        ListView letters = (ListView) host.top().findViewById(R.id.list);
        assertTrue(host.runUntil(() -> letters.getAdapter() != null && readItems(letters).length() == 1, 10000));
        assertEquals(thread.getString("msg_no"), readItems(letters).getJSONObject(0).getString("msg_no"));
    }

    @Test
    public void reportReplacesTheRowAndBlocksThePost() throws Exception {
        int no = post(new Phone("KR"), "Buy cheap followers here");
        host = new Host().signUp();
        openBoard();
        // A long press opens the report dialog rather than the reply dialog a tap opens, and it
        // shows the post's text.
        longPressRow(0);
        Dialog report = host.dialog();
        assertFalse(report instanceof MegaphoneReplyDialog);
        assertEquals("Buy cheap followers here", host.message());
        // The first confirmation leaves the dialog open so a reason can be typed; the second sends
        // the report.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(report.isShowing());
        host.type(report, "Advertising");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Row 0 is replaced by a type 110 row whose content is the received-report text and whose
        // title is the author's line without brackets.
        assertTrue(host.runUntil(() -> rows().getJSONObject(0).getInt("type") == 110, 10000));
        assertEquals(str(R.string.previous_report_received), rows().getJSONObject(0).getString("content"));
        assertEquals("Busan/30", rows().getJSONObject(0).getString("title"));
        assertEquals(str(R.string.report_msg), ShadowToast.getTextOfLatestToast());
        // The blocked list stored on the device then holds exactly that post's number.
        assertEquals(String.valueOf(no), DBUtil.getBlockingMegaphoneNos(app()));
    }

    @Test
    public void myMegaphonesShowTheirState() throws Exception {
        host = new Host().signUp();
        postFromTheApp("My first megaphone");
        // The screen opens from the main menu and fills asynchronously, hence the wait for exactly
        // one item.
        host.menu(str(R.string.my_megaphone));
        assertTrue(host.top() instanceof MyMegaphoneActivity);
        ListView list = (ListView) host.top().findViewById(R.id.list);
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("My first megaphone", ((TextView) row.findViewById(R.id.txtContent)).getText().toString());
        // The date is drawn as a four-digit year, month, day, hour and minute; the status text
        // stays empty while the post is live.
        assertTrue(((TextView) row.findViewById(R.id.txtDate)).getText().toString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        assertEquals("", ((TextView) row.findViewById(R.id.txtStatus)).getText().toString());
        // Three other users report it: the stand-in takes it down; the screen's refresh shows that.
        int no = new Phone("KR").post("getPreMagaphoneListV2.json", "country_code", "KR").getJSONArray("resultList").getJSONObject(0).getInt("no");
        // Three different phones report the same post, each naming the app user's ids as
        // megaphone_ids.
        for (int i = 0; i < 3; i++) {
            Phone reporter = new Phone("KR");
            reporter.post("reportMegaphone.json", "ids", reporter.ids, "country_code", "KR", "megaphone_ids", StoreIDS.get(app(), -1),
                    "reason", "spam", "no", no);
        }
        // Refresh reloads the list; the wait redraws row 0 until its status becomes the taken-down
        // text.
        host.menu(str(R.string.refresh));
        assertTrue(host.runUntil(() -> str(R.string.act_my_megaphone_msg02).equals(
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtStatus)).getText().toString()), 10000));
    }

    @Test
    public void randomCallAsksForThePhoneAndCalls() throws Exception {
        StubServer.admin().addNotice(501, "Random call", "Talk to someone now", "");
        host = new Host().signUp();
        openBoard();
        tapRow(0);
        RandomCallDialog dialog = (RandomCallDialog) host.dialog();
        // The dialog's first line must show the waiting count kept under INITRANUSERI.
        int waiting = PrefRandCall.getPreferences(app()).getInt("INITRANUSERI", -1);
        assertEquals(str(R.string.alli_random_call_msg_01_01, waiting), text(dialog, R.id.txtInfo01));
        // Tapping the second info line only shows an explanation message.
        host.click(dialog.findViewById(R.id.txtInfo02));
        assertEquals(str(R.string.alli_random_call_msg_04), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // The first go tap asks for the phone permission with an explanation; once it is granted
        // the app shows a toast and places no call, so a second tap is needed.
        host.click(dialog.findViewById(R.id.tbtnGo));
        assertEquals(str(R.string.permission_exp_02, "\n\u25cf" + str(R.string.upper_phone)), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(true);
        assertEquals(str(R.string.permission_exp_06), ShadowToast.getTextOfLatestToast());
        host.click(dialog.findViewById(R.id.tbtnGo));
        // The call leaves the app as an ACTION_CALL intent that the host records.
        assertSystemIntent(Intent.ACTION_CALL, "tel:1500-0000");
    }

    @Test
    public void partnerBoardLoadsItsPage() {
        host = new Host().signUp();
        // The partner button sets the action bar title and loads a fixed board url, which
        // Robolectric records as the last loaded url.
        host.click(R.id.tBtnCrazydrip);
        assertEquals(str(R.string.alli_crazydrip), String.valueOf(((SubMainActivity) host.top()).getSupportActionBar().getTitle()));
        WebView web = (WebView) host.top().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://partner-board.example/bbs/board.php?bo_table=dialy_mobile_gag", url);
        // The page's engine is the host's part: it reports the load starting and ending.
        View progress = host.top().findViewById(R.id.pbMain);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client's callbacks are invoked by hand: the progress bar must show on start and hide
        // on finish.
        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, url);
        assertEquals(View.GONE, progress.getVisibility());
    }

    // ---- grouped branches

    /** The app keeps the server's time of the last registration (SL_MEGAPHONEREGTIMETM); a refused post keeps it. */
    @Test
    public void postKeepsTheServerTimeOfTheLastRegistration() throws Exception {
        host = new Host().signUp();
        // The stored server time must fall between this moment and the end of the post.
        long before = System.currentTimeMillis();
        postFromTheApp("First");
        long first = StoreM.getLong(app(), "SL_MEGAPHONEREGTIMETM", -1);
        assertTrue(first >= before && first <= System.currentTimeMillis());
        // Text of spaces passes the dialog's empty check; the stand-in refuses it and nothing is kept.
        MegaphoneRegDialog dialog = openPostDialog();
        ((EditText) dialog.findViewById(R.id.etContent)).setText("   ");
        // Three spaces pass the dialog's empty check, so the request goes out and is refused.
        host.click(dialog.findViewById(R.id.btnReg));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The refusal arrives as a toast ending in [SUCCESS = FALSE]; the dialog stays open and
        // the stored time still equals first.
        assertTrue(host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("[SUCCESS = FALSE]"), 10000));
        assertTrue(dialog.isShowing());
        assertEquals(first, StoreM.getLong(app(), "SL_MEGAPHONEREGTIMETM", -1));
    }

    /** UbigUtil.megaphoneReply: the first hour on a device used before, 3 replies a day, the next day checked on the server's clock. */
    @Test
    public void replyLimits() throws Exception {
        Phone author = new Phone("KR");
        post(author, "Say hi");
        // This phone had an account before (an earlier install on the same device).
        author.post("createUser.json", "app_uuid", UUID.randomUUID().toString(), "market", "google",
                "device_id", DeviceInfo.deviceID(app()));
        // The earlier account made with this device's DeviceInfo.deviceID makes the new sign-up
        // count as a device used before, so the first hour of replies is locked.
        host = new Host().signUp();
        openBoard();
        tapRow(0);
        // from is the stored install time plus one hour, formatted by GTimeUtil; the message names
        // the 1 hour and the time replies open.
        String from = GTimeUtil.strDateTime(GTimeUtil.getCalendarByAddHours(StoreM.getLong(app(), "SL_INSTALLINITTML", 0), 1));
        assertEquals(str(R.string.act_submain_msg15, 1, from), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // An hour later: three replies a day.
        StoreM.putLong(app(), "SL_INSTALLINITTML", System.currentTimeMillis() - HOUR - 60000);
        // With the install time one hour and one minute back, the wait is over; the passes show 0,
        // 1, then 2 of 3 used, and the fourth tap is refused with the limit of 3.
        for (int i = 0; i < 3; i++) {
            tapRow(0);
            MegaphoneReplyDialog dialog = (MegaphoneReplyDialog) host.dialog();
            assertEquals(str(R.string.megaphone_reply_limit_msg, i, 3), text(dialog, R.id.txtLimit));
            send(dialog, "Hi " + i);
        }
        tapRow(0);
        assertEquals(str(R.string.act_submain_msg11, 3), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // The last reply was yesterday: the server's clock (getCurServerTM.json) agrees, so the count starts again.
        StoreM.putLong(app(), "SL_MEGAPHONEREPLYTIMEL", System.currentTimeMillis() - DAY);
        // Only the reply time is moved back a day, while the count stays at 3; the new dialog's 0
        // of 3 shows the count was reset once the server time was fetched.
        tapRow(0);
        assertTrue(host.runUntil(() -> host.dialog() instanceof MegaphoneReplyDialog, 10000));
        assertEquals(str(R.string.megaphone_reply_limit_msg, 0, 3), text(host.dialog(), R.id.txtLimit));
        host.dialog().dismiss();

        // Yesterday by the phone's clock only: it runs 5 h ahead of the server since the last reply.
        long yesterday = System.currentTimeMillis() - DAY;
        // With the stored server offset raised by 5 hours, the app asks to try again, moves the
        // stored reply time forward by those 5 hours (yesterday + 5 × 3,600,000) and keeps the
        // count at 3.
        StoreM.putLong(app(), "SL_MEGAPHONEREPLYTIMEL", yesterday);
        StoreM.putInt(app(), "SL_MEGAPHONEREPLYCNTI", 3);
        StoreM.putLong(app(), "SL_MEGAPHONEREPLYDIFSERHOURSL", StoreM.getLong(app(), "SL_MEGAPHONEREPLYDIFSERHOURSL", 0) + 5);
        tapRow(0);
        assertTrue(host.runUntil(() -> host.dialog() != null && str(R.string.plz_try_again).equals(host.message()), 10000));
        assertEquals(yesterday + 5 * HOUR, StoreM.getLong(app(), "SL_MEGAPHONEREPLYTIMEL", 0));
        assertEquals(3, StoreM.getInt(app(), "SL_MEGAPHONEREPLYCNTI", 0));
    }

    /** A reported post: reporting it again, hidden from later boards, and back once the code's 5 days are over. */
    @Test
    public void blockedPost() throws Exception {
        Phone author = new Phone("KR");
        // second is newer, so the board lists it at row 0 and first at row 1.
        int first = post(author, "First spam");
        int second = post(author, "Second spam");
        host = new Host().signUp();
        openBoard();
        report(1, "spam");
        assertEquals(String.valueOf(first), DBUtil.getBlockingMegaphoneNos(app()));
        // The replaced row still carries the post: a second report is a duplicate.
        report(1, "again");
        assertEquals(str(R.string.report_duplicate_msg), ShadowToast.getTextOfLatestToast());

        // Six days later another report prunes the first block.
        ContentValues aged = new ContentValues();
        // Back-dating first's u_time in blocking_megaphone to 6 days ago, then reporting row 0,
        // leaves only second in the blocked list.
        aged.put("u_time", System.currentTimeMillis() - 6 * DAY);
        DBAdapter db = new DBAdapter(app(), "blocking_megaphone").open();
        db.updateTable(aged, "no", String.valueOf(first));
        db.close();
        report(0, "spam");
        assertEquals(String.valueOf(second), DBUtil.getBlockingMegaphoneNos(app()));

        // The next start asks without the blocked post (blocking_no); other users still see both.
        host.start(MainActivity.class);
        // After the restart the board has 1 row, first, because second is blocked; a new phone
        // still gets 2 posts from the server.
        assertTrue(host.runUntilTop(SubMainActivity.class, 15000));
        openBoard();
        assertEquals(1, rows().length());
        assertEquals(first, rows().getJSONObject(0).getInt("no"));
        assertEquals(2, new Phone("KR").post("getPreMagaphoneListV2.json", "country_code", "KR").getJSONArray("resultList").length());
    }

    // ---- helpers

    private static Context app() {
        // Robolectric's application context, used for resources and the app's stored values.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Formats a string resource with its arguments, as the app shows it.
     */
    private static String str(int id, Object... args) {
        return app().getString(id, args);
    }

    /** Another user's post, as that phone's app sends it; returns its number. */
    private static int post(Phone phone, String text) throws Exception {
        // The post goes out as type 200 from Busan at age 30, which is why board rows read
        // [Busan/30].
        return phone.post("saveMegaphoneV2.json", "ids", phone.ids, "type", "200", "content", text, "country_code", "KR",
                "local", "Busan", "age", 30).getJSONObject("result").getInt("no");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Checks the most recent intent the host recorded in outside, by action and data string.
     */
    private void assertSystemIntent(String action, String data) {
        Intent intent = host.outside.get(host.outside.size() - 1);
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /**
     * Finds the board fragment by its class's simple name used as the tag; this works only while
     * SubMainActivity is on top.
     */
    private PreMegaphoneListFragment board() {
        return (PreMegaphoneListFragment) ((SubMainActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag(PreMegaphoneListFragment.class.getSimpleName());
    }

    private ListView list() {
        return (ListView) host.top().findViewById(R.id.lvPreMegaphone);
    }

    /**
     * The adapter's item array holds notices and posts together, with the server's fields.
     */
    private JSONArray rows() {
        return board().adapter.getItems();
    }

    /**
     * Switches to the board tab and waits up to 10 s for the first rows to load.
     */
    private void openBoard() {
        host.click(R.id.tBtnMegaphone);
        assertTrue(host.runUntil(() -> board().adapter.getCount() > 0, 10000));
    }

    /** The board's row as drawn: the user line, the text and the report button. */
    private void assertRow(int index, String user, String content, int reportButton) {
        // Builds the row view fresh from the list's adapter at index + 1, skipping the header.
        View row = list().getAdapter().getView(index + 1, null, list());
        assertEquals(user, ((TextView) row.findViewById(R.id.txtUserInfo)).getText().toString());
        assertEquals(content, ((TextView) row.findViewById(R.id.txtContent)).getText().toString());
        assertEquals(reportButton, row.findViewById(R.id.llReport).getVisibility());
    }

    /** Taps a row of the board (list positions count the header row). */
    private void tapRow(int index) {
        // Stepping lets the dialog or activity that the tap opens appear before the caller
        // inspects host.
        list().performItemClick(null, index + 1, index + 1);
        host.step();
    }

    /** Holds a finger on a row of the board past the long-press time, then lifts it. */
    private void longPressRow(int index) {
        ListView list = list();
        // getChildAt counts only visible children, so the position is shifted by the first visible
        // one; the row must be on screen.
        View row = list.getChildAt(index + 1 - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Both events share the down time; idling for twice the long-press timeout between them
        // lets the long press fire before the finger lifts.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.step();
    }

    private void report(int index, String reason) {
        // Long-presses the row, types the reason into the report dialog and confirms with a single
        // positive click.
        longPressRow(index);
        Dialog dialog = host.dialog();
        host.type(dialog, reason);
        // The toast from before sending is kept, so the wait ends when any newer toast object
        // appears, whether the report is accepted or refused as a duplicate.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != toast, 10000));
    }

    /**
     * Fills the reply text and sends it, then waits up to 10 s for the dialog to close before
     * returning.
     */
    private void send(MegaphoneReplyDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.etContent)).setText(text);
        host.click(dialog.findViewById(R.id.btnSend));
        assertTrue(host.runUntil(() -> !dialog.isShowing(), 10000));
    }

    /**
     * The post dialog opens from the main screen's menu, so the main screen must be on top.
     */
    private MegaphoneRegDialog openPostDialog() {
        host.menu(str(R.string.megaphone_reg));
        return (MegaphoneRegDialog) host.dialog();
    }

    /** The app's user posts from the main screen's menu. */
    private void postFromTheApp(String text) {
        MegaphoneRegDialog dialog = openPostDialog();
        ((EditText) dialog.findViewById(R.id.etContent)).setText(text);
        host.click(dialog.findViewById(R.id.btnReg));
        // The first positive accepts the agreement message; the second dismisses the registration
        // message shown after the dialog closes.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> !dialog.isShowing(), 10000));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The letters list wraps its ReadListAdapter in a HeaderViewListAdapter, so it is unwrapped to
     * read the items.
     */
    private static JSONArray readItems(ListView letters) {
        return ((ReadListAdapter) ((HeaderViewListAdapter) letters.getAdapter()).getWrappedAdapter()).getItems();
    }
}
