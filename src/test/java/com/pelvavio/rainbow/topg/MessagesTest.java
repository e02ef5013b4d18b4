/*
 * Drives the messaging screens end to end under Robolectric: each test signs a Host up, a Phone
 * object plays the second user by posting to the stub server, and assertions read back the letter
 * list, the conversation screen, toasts, dialogs and the local read-state database. The host and
 * phone fields are set by each test or by startConversation and conversationAnswered, and every
 * helper below reads them, so helpers only work after those calls. Conversations always begin in
 * startConversation, whose returned thread JSON is then handed to phoneReplies and phoneLeaves.
 * Waiting is done by polling host.runUntil against the WAIT budget rather than by fixed sleeps.
 */
package com.pelvavio.rainbow.topg;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavio.rainbow.topg.activity.com.ImageZoomActivity;
import com.pelvavio.rainbow.topg.activity.more.ChargingActivity;
import com.pelvavio.rainbow.topg.activity.more.manual.ManualActivity;
import com.pelvavio.rainbow.topg.activity.read.ReadDetailSherlockFragmentActivity;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.util.DBAdapter;
import com.pelvavio.rainbow.topg.util.DBUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages: the letter list and a conversation, from sign-up on, with a second user played by a Phone.
 * The conversations start with the app user answering the phone's megaphone from the board.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {
    /**
     * Screenshots go under the buildDir system property, or under "target" when it is unset.
     */
    private static final File SCREENS = new File(System.getProperty("buildDir", "target"), "screens/messages");
    /**
     * Budget in milliseconds for every runUntil and runUntilTop poll; a condition not met within
     * it fails its assertion.
     */
    private static final long WAIT = 8000;
    /** A read row shows its time instead of "Unread". */
    private static final String DATE = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}";

    /**
     * Set at the start of each test and read by every helper, so a helper called before it is set
     * throws NullPointerException.
     */
    private Host host;
    /**
     * Created only in startConversation; phoneReplies, phoneLeaves, phoneThreads and authCr need a
     * conversation to have been started.
     */
    private Phone phone;

    /**
     * Runs before every test, so threads and the resend, photo and reconnect counters of one test
     * never reach the next.
     */
    @Before
    public void server() {
        StubServer.start();
        StubServer.admin().reset();
    }

    // ---- the screens, from sign-up on

    @Test
    public void letterListShowsTheManualWhenEmptyThenMergesReadStateAndRefreshes() throws Exception {
        // Right after sign-up there are no letters, so the empty panel with its manual link is
        // shown.
        host = new Host().signUp();
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.llEmpty).getVisibility());
        host.saveScreen(SCREENS, "list-empty");
        host.click(R.id.txtViewManual);
        assertTrue(host.top() instanceof ManualActivity);
        host.back();

        // tBtnRead switches to the letter list before the phone answers, so the answer arrives
        // while the list is on screen.
        JSONObject thread = startConversation("Hi from the app");
        host.click(R.id.tBtnRead);
        phoneReplies(thread, "Hi back");
        // A new letter: the list is fetched again and the letter is unread.
        assertTrue(host.runUntil(() -> "Hi back".equals(rowText(0, R.id.txtMsg)) && string(R.string.unread).equals(rowText(0, R.id.txtDate)), WAIT));
        // The poll above waits for the reply text and for the unread marker in the date column of
        // row 0; by then the empty panel must be gone.
        assertEquals(View.GONE, host.top().findViewById(R.id.llEmpty).getVisibility());
        host.saveScreen(SCREENS, "list-unread");

        // Back from a reply, the row is fetched again (getRead.json) and read.
        openFirstLetter();
        // After this send the thread holds three rows: the opening letter, the phone's answer and
        // this reply.
        host.type(R.id.etMsg, "Thanks");
        host.click(R.id.btnSend);
        assertTrue(host.runUntil(() -> detailRows() == 3, WAIT));
        host.back();
        assertTrue(host.runUntil(() -> "Thanks".equals(rowText(0, R.id.txtMsg)), WAIT));
        // The user's own last letter counts as read, so its date column shows a time matching DATE
        // instead of the unread marker.
        assertTrue(rowText(0, R.id.txtDate).matches(DATE));
        host.saveScreen(SCREENS, "list-refreshed");

        // The partner leaves (no push): the list shows it once the user refreshes.
        phoneLeaves(thread);
        // With no push for the partner leaving, only this menu refresh fetches the list again; the
        // row's flag then turns to ic_arrow_delete.
        host.menu(string(R.string.refresh));
        assertTrue(host.runUntil(() -> rowFlag(0) == R.drawable.ic_arrow_delete, WAIT));
    }

    /**
     * Renders the row through the wrapped adapter, so row 0 is the first letter and not the list
     * header, and asks the drawable's shadow which resource it was created from.
     */
    private int rowFlag(int row) {
        ListView list = (ListView) host.top().findViewById(R.id.list);
        Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        return shadowOf(((ImageView) rows.getView(row, null, list).findViewById(R.id.ivFlag)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Covers paging of a long thread, a failed page load, the megaphone dialog, the partner drawer
     * and the local read mark.
     */
    @Test
    public void openingAConversationShowsPagesPartnerAndMegaphoneAndMarksItRead() throws Exception {
        host = new Host().signUp();
        JSONObject thread = startConversation("Hi from the app");
        // Replies 2 to 25 plus the opening letter make 25 letters, five more than the 20 rows the
        // conversation shows at first.
        for (int k = 2; k <= 25; k++) phoneReplies(thread, "Message " + k);
        // Both photos approved: mine through the profile screen, the phone's through its own upload.
        Phone.postPhoto("saveProfilePhoto.json", Files.readAllBytes(Host.image(Color.GREEN).toPath()), "ids", phone.ids);
        // The phone's photo is approved by the admin directly; the app user's own photo goes
        // through the profile screen below.
        StubServer.admin().approvePhoto(phone.ids, true);
        host.menu(string(R.string.profile));
        host.click(R.id.lBtnPhoto);
        // Item 1 is the album, answered with a yellow picture through ACTION_PICK.
        host.chooseItem(1);
        host.answerImage(Intent.ACTION_PICK, Host.image(Color.YELLOW));
        // opponent_ids in the phone's thread is the app user's ids; approved keeps returning false
        // until that upload has reached the server.
        assertTrue(host.runUntil(() -> approved(thread.getInt("opponent_ids")), WAIT));
        host.back();
        host.click(R.id.tBtnRead);
        assertTrue(host.runUntil(() -> "Message 25".equals(rowText(0, R.id.txtMsg)), WAIT));
        assertEquals(string(R.string.unread), rowText(0, R.id.txtDate));

        // The last page first, older ones when scrolled to the top (after a first try that the server fails).
        openFirstLetter();
        // Only the last page is loaded on opening: 20 of the 25 letters.
        assertEquals(20, detailRows());
        // The next page request gets an empty body, which the app reports as the not-saved error
        // with Code=101.
        StubServer.admin().answerNext("getReadMsgDtListV2.json", "");
        ListView list = (ListView) host.top().findViewById(R.id.list);
        String failed = string(R.string.error_server_not_save) + "[Code=101]";
        // Drags of 600 px towards the top of the list, at most ten, until that toast has been
        // shown.
        for (int k = 0; k < 10 && !ShadowToast.showedToast(failed); k++) drag(list, 600);
        // Dragging back moves the list off its top edge, so the next downward drag can ask for the
        // page again.
        drag(list, -300);
        // Up to ten more drags, each followed by a 300 ms poll, until the older page has been
        // merged in.
        for (int k = 0; k < 10 && detailRows() == 20; k++) {
            drag(list, 600);
            host.runUntil(() -> detailRows() > 20, 300);
        }
        // 20 + 5 = 25 rows; item 0 is now the oldest letter, the app user's opening one.
        assertEquals(25, detailRows());
        assertEquals("Hi from the app", ((JSONObject) list.getAdapter().getItem(0)).getString("msg"));
        host.saveScreen(SCREENS, "detail-older");

        // The megaphone the conversation came from.
        host.click(R.id.iBtnSendType);
        assertTrue(host.runUntil(() -> host.dialog() != null, WAIT));
        // The dialog shows the content the phone posted in startConversation.
        assertEquals("Hello board", host.message());
        host.saveScreen(SCREENS, "detail-megaphone");
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // The partner in the drawer: the photo, as both are approved and there are 5 or more letters.
        host.menu(string(R.string.info));
        // Advances the main looper by one second so work posted by the drawer runs before the
        // photo view is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        final ImageView photo = (ImageView) host.top().findViewById(R.id.ivProfilePhoto);
        assertTrue(host.runUntil(() -> shows(photo, Color.GREEN), WAIT));
        // With the photo shown, the text that would stand in its place stays hidden.
        assertEquals(View.GONE, host.top().findViewById(R.id.txtProfileInfo).getVisibility());
        host.saveScreen(SCREENS, "detail-drawer");

        // Read locally: back on the list the letter is read.
        host.menu(string(R.string.info));
        // The menu call above closed the drawer again; back then returns to the letter list.
        host.back();
        assertTrue(host.top() instanceof SubMainActivity);
        assertTrue(rowText(0, R.id.txtDate).matches(DATE));
        // The local row for this msg_no records the letter as read, which is what turns its date
        // column into a time.
        assertEquals(1, DBUtil.getPushMsgInfoForReadDt(host.top(), thread.getString("msg_no")).getRead());
    }

    @Test
    public void textReplyReachesThePartnerUnreadAndWaitsForTheirTurn() throws Exception {
        // Signs up, starts a conversation and waits until the phone's answer shows as row 0 of the
        // letter list.
        conversationAnswered("Hi back");
        openFirstLetter();
        host.type(R.id.etMsg, "How are you?");
        host.click(R.id.btnSend);
        assertTrue(host.runUntil(() -> detailRows() == 3, WAIT));
        // Once the app user's letter is the last one, the input panel is hidden and the status
        // says the letter was sent: the turn is the phone's.
        assertEquals(View.GONE, host.top().findViewById(R.id.llSend).getVisibility());
        assertEquals(string(R.string.alread_send_msg_short), host.text(R.id.txtStatus));
        host.saveScreen(SCREENS, "reply-sent");

        // The phone's list: a newer letter addressed to it, so unread there.
        JSONObject seen = phoneThreads().getJSONObject(0);
        // midx 3 is the third letter of the thread; l_to_ids equal to the phone's ids means the
        // letter is addressed to it, so it is unread on its side.
        assertEquals(3, seen.getInt("midx"));
        assertEquals(phone.ids, seen.getInt("l_to_ids"));
        assertEquals("How are you?", seen.getString("msg"));
    }

    @Test
    public void photoReplyFromTheCameraIsUploadedShownAndZoomed() throws Exception {
        conversationAnswered("Send me a photo");
        openFirstLetter();
        // Source 0 is the camera, answered with a blue picture.
        attachPhoto(0, Host.image(Color.BLUE));
        assertTrue(host.runUntil(() -> detailRows() == 3, WAIT));
        JSONObject sent = phoneThreads().getJSONObject(0);
        // A photo letter's msg holds a 13-character marker followed by the attachment name.
        assertTrue(sent.getString("msg").startsWith("@-!#photo@-!#"));
        // The camera's picture, downscaled, is what the thread shows (the photo message shows no text).
        assertTrue(host.runUntil(() -> lastPhoto().getVisibility() == View.VISIBLE && shows(lastPhoto(), Color.BLUE), WAIT));
        host.saveScreen(SCREENS, "photo-sent");

        host.click(lastPhoto());
        assertTrue(host.top() instanceof ImageZoomActivity);
        // substring(13) strips that 13-character marker, leaving the file name the zoom screen's
        // URL must end with.
        assertTrue(host.top().getIntent().getStringExtra("url").endsWith("/img/top/attach/" + sent.getString("msg").substring(13)));
        final ImageView zoomed = (ImageView) host.top().findViewById(R.id.ivPhoto);
        // The zoom screen loads the uploaded picture: blue at its centre and 960 px wide.
        assertTrue(host.runUntil(() -> shows(zoomed, Color.BLUE) && zoomed.getDrawable().getIntrinsicWidth() == 960, WAIT));
        host.saveScreen(SCREENS, "photo-zoom");
    }

    @Test
    public void deletedConversationIsReconnectedAndDeletedAgain() throws Exception {
        // The thread is returned so phoneLeaves can name its msg_no.
        JSONObject thread = conversationAnswered("Bye");
        // The phone leaves: its app sends its own auth_cr.
        assertTrue(phoneLeaves(thread).getJSONObject("result").getBoolean("SUCCESS"));
        // The app is restarted so that the list is fetched again and shows the phone's departure.
        assertTrue(reopened());
        openFirstLetter();
        // A conversation the partner has left shows the deleted status instead of the input.
        assertEquals(string(R.string.delete_msg_short), host.text(R.id.txtStatus));
        host.saveScreen(SCREENS, "left");

        // Reconnect: the phone has the conversation again, and it is the phone's turn.
        host.click(R.id.lBtnMsgStatus01);
        // Confirms the reconnect offered by lBtnMsgStatus01.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> string(R.string.re_connected_msg).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        // After reconnecting it is again the phone's turn, so the sent status is shown.
        assertEquals(string(R.string.alread_send_msg_short), host.text(R.id.txtStatus));
        // t_del is false once the phone has the conversation back.
        assertFalse(phoneThreads().getJSONObject(0).getBoolean("t_del"));

        // Delete from the drawer: the screen closes, the row goes, the phone sees it left.
        host.menu(string(R.string.info));
        // Delete from the drawer, confirmed by the dialog's positive button below.
        host.click(R.id.rlNavDelete);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The conversation screen closes and the letter list is on top again.
        assertTrue(host.runUntilTop(SubMainActivity.class, WAIT));
        // 0 rows and not -1: the list and its adapter exist but are empty.
        assertEquals(0, listRows());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.llEmpty).getVisibility());
        // On the phone's side the conversation is now marked as left.
        assertTrue(phoneThreads().getJSONObject(0).getBoolean("t_del"));
        host.saveScreen(SCREENS, "deleted");
    }

    // ---- branches

    @Test
    public void localReadStateMergeRules() throws Exception {
        // Checks the DBUtil merge of the server's list with the local read table without going
        // through the screens.
        host = new Host().signUp();
        Activity app = host.top();
        // The signed-up user's ids; other is merely a different ids, standing for the partner.
        int me = StoreIDS.get(app, -1);
        int other = me + 1;
        // A fresh install: a letter to me is stored unread, one I sent last counts as read and is not stored.
        JSONArray merged = DBUtil.getAllPushMsgInfoForRead(app, list(item("a", 1, me), item("b", 2, other)));
        assertFalse(merged.getJSONObject(0).getBoolean("read"));
        assertTrue(merged.getJSONObject(1).getBoolean("read"));
        assertEquals(1, DBUtil.getPushMsgInfoForReadDt(app, "a").getmIdx());
        assertNull(DBUtil.getPushMsgInfoForReadDt(app, "b"));
        // Opened: read, and it stays read while nothing new comes.
        DBUtil.checkAndSavePushMsgInfoForReadDt(app, "a", 1);
        assertTrue(DBUtil.getAllPushMsgInfoForRead(app, list(item("a", 1, me))).getJSONObject(0).getBoolean("read"));
        // A newer letter in it: unread again.
        assertFalse(DBUtil.getAllPushMsgInfoForRead(app, list(item("a", 2, me))).getJSONObject(0).optBoolean("read"));
        // The newer midx replaces the stored one, so a stays unread until opened again at midx 2.
        assertEquals(2, DBUtil.getPushMsgInfoForReadDt(app, "a").getmIdx());
        // A row the server no longer lists is removed.
        DBUtil.getAllPushMsgInfoForRead(app, list(item("c", 1, me)));
        // Only c is in the server's list now, so the stored row for a is dropped and one for c is
        // added.
        assertNull(DBUtil.getPushMsgInfoForReadDt(app, "a"));
        assertNotNull(DBUtil.getPushMsgInfoForReadDt(app, "c"));
        // An empty list removes the unread rows and says so (the other side deleted it, or it expired).
        DBUtil.getAllPushMsgInfoForRead(app, new JSONArray());
        // An empty list from the server removes the stored unread rows and shows the toast
        // asserted next.
        assertNull(DBUtil.getPushMsgInfoForReadDt(app, "c"));
        assertEquals("상대가 쪽지를 삭제했거나 자동 삭제 되었습니다.", ShadowToast.getTextOfLatestToast());
        // Two adapters open at once keep their own tables.
        DBAdapter letters = new DBAdapter(app, DBAdapter.TABLE_PUSH_MSG_INFO).open();
        // A second adapter on the other table is created while the first is open; the insert
        // through the first must still land in the push message table, as read back below.
        new DBAdapter(app, DBAdapter.TABLE_BLIND_DATE_INFO);
        ContentValues row = new ContentValues();
        row.put("msg_no", "d");
        row.put("midx", 1);
        letters.insertTable(row);
        letters.close();
        // The row inserted directly is visible to DBUtil, proving both go through the same table.
        assertNotNull(DBUtil.getPushMsgInfoForReadDt(app, "d"));
    }

    @Test
    public void turnRuleAndLimits() throws Exception {
        // Covers the turn rule, the single resend, its point-paid lift, the two-photos-a-day limit
        // and the one reconnect in five days.
        host = new Host().signUp();
        JSONObject thread = startConversation("Hi from the app");
        // My own letter shows once the list is fetched again (here: the app started again), read: it is mine.
        assertTrue(reopened());
        // The user's own letter is shown as read, with a time in the date column.
        assertTrue(rowText(0, R.id.txtDate).matches(DATE));
        // My letter was the last one: no input, only the "sent" panel.
        openFirstLetter();
        // The opening letter was the last one, so the input panel is hidden.
        assertEquals(View.GONE, host.top().findViewById(R.id.llSend).getVisibility());
        assertEquals(string(R.string.alread_send_msg_short), host.text(R.id.txtStatus));
        // One resend is offered...
        host.click(R.id.lBtnMsgStatus02);
        // The resend offer is formatted with 3, the days the limit lasts.
        assertEquals(host.top().getString(R.string.re_send_asking, 3), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the resend opens the input once despite the turn rule.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.llSend).getVisibility());
        host.type(R.id.etMsg, "Are you there?");
        host.click(R.id.btnSend);
        assertTrue(host.runUntil(() -> detailRows() == 2, WAIT));
        // The resent letter is the thread's second, so midx is 2 on the phone's side.
        assertEquals(2, phoneThreads().getJSONObject(0).getInt("midx"));
        // ...the next one is refused for 3 days, and lifting the limit costs points the user has not.
        host.click(R.id.lBtnMsgStatus02);
        // The refusal text is formatted with a newline and compared only up to that first newline.
        String refused = host.top().getString(R.string.already_re_send_msg, "\n");
        assertTrue(host.message().startsWith(refused.substring(0, refused.indexOf('\n'))));
        host.saveScreen(SCREENS, "resend-refused");
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Declining the wait offers to lift the limit for 1000 points.
        assertEquals(host.top().getString(R.string.need_point_msg, 1000), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The freshly signed-up user lacks the points: a toast, and the charging screen opens.
        assertEquals(string(R.string.low_point_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof ChargingActivity);
        host.back();

        // Two photos a day: each answer of the phone opens the input again, the third photo is refused.
        for (int k = 1; k <= 3; k++) {
            // Each phone answer gives the turn back and shows the input; after answers 1 and 2 a
            // photo is sent, after answer 3 the loop stops with no photo left for the day.
            phoneReplies(thread, "Answer " + k);
            assertTrue(host.runUntil(() -> host.top().findViewById(R.id.llSend).getVisibility() == View.VISIBLE, WAIT));
            if (k == 3) break;
            final int rows = detailRows();
            attachPhoto(1, Host.image(Color.RED));
            assertTrue(host.runUntil(() -> detailRows() == rows + 1, WAIT));
        }
        host.click(R.id.lBtnPhoto);
        // The third photo of the day is refused with the limit of 2.
        assertEquals(host.top().getString(R.string.act_send_msg07, 2), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Opening 1, resend 2, answers at 3, 5, 7 and photos at 4 and 6: the refused photo added
        // nothing, so midx stays at 7.
        assertEquals(7, phoneThreads().getJSONObject(0).getInt("midx"));

        // One reconnect in 5 days: the phone leaves twice, the second time the user is refused.
        for (int k = 1; k <= 2; k++) {
            // Each pass: the phone leaves, the app is restarted to show it, and reconnect is
            // tapped; the first pass confirms, the second stops at the refusal.
            phoneLeaves(thread);
            host.back();
            assertTrue(reopened());
            openFirstLetter();
            host.click(R.id.lBtnMsgStatus01);
            if (k == 2) break;
            // The reconnect offer is formatted with 5, the days of its limit.
            assertEquals(host.top().getString(R.string.re_connection_asking, 5), host.message());
            host.clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue(host.runUntil(() -> string(R.string.re_connected_msg).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        }
        // As with the resend refusal, only the text before the first newline is compared.
        refused = host.top().getString(R.string.already_re_connection_msg, "\n");
        assertTrue(host.message().startsWith(refused.substring(0, refused.indexOf('\n'))));
        host.saveScreen(SCREENS, "reconnect-refused");
    }

    @Test
    public void photoErrorBranches() throws Exception {
        // The thread is kept so the phone can leave part way through.
        JSONObject thread = conversationAnswered("Send me a photo");
        openFirstLetter();
        // The gallery hands back something that is no image: nothing is sent.
        File notAnImage = File.createTempFile("pick", ".jpg");
        // Removed when the JVM exits so temp files do not build up between runs.
        notAnImage.deleteOnExit();
        Files.write(notAnImage.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // The album hands back a file whose bytes are no image: the app stays on the conversation
        // and shows the loading failure toast.
        attachPhoto(1, notAnImage);
        assertTrue(host.top() instanceof ReadDetailSherlockFragmentActivity);
        assertEquals(string(R.string.image_loading_failed), ShadowToast.getTextOfLatestToast());
        // The user backs out of the camera: nothing is sent.
        attachPhoto(0, null);
        // A null image answers the camera as if the user backed out.
        assertTrue(host.top() instanceof ReadDetailSherlockFragmentActivity);
        // Neither attempt reached the server: the phone still sees midx 2.
        assertEquals(2, phoneThreads().getJSONObject(0).getInt("midx"));
        // The phone leaves meanwhile: the server refuses the photo.
        phoneLeaves(thread);
        // After the phone left, the server refuses the upload; the thread keeps its 2 rows and the
        // input stays open.
        attachPhoto(1, Host.image(Color.RED));
        assertTrue(host.runUntil(() -> string(R.string.error_photo_reg_msg).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertEquals(2, detailRows());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.llSend).getVisibility());
        // A text reply is refused too: the send button is back for another try.
        host.type(R.id.etMsg, "Still there?");
        // A text reply is refused too, with the rAQReply tag in the toast, and the send button
        // shows again.
        host.click(R.id.btnSend);
        assertTrue(host.runUntil(() -> (string(R.string.error_server_not_save) + "[rAQReply]").equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.btnSend).getVisibility());
    }

    @Test
    public void conversationOutlivesAnswersWithoutDataBadStartsAndRecycledLinkRows() throws Exception {
        // Ends on a phone answer, so row 2 of the conversation is the link letter sent next.
        JSONObject thread = conversationAnswered("Hi back");
        // The address is wrapped in the markers that make the conversation show it as a link.
        phoneReplies(thread, "See @-!#url@-!#http://localhost/page@-!# ");
        // The partner's info and the first page come back without their result: errors, and the screen stays.
        StubServer.admin().answerNext("getOppUserInfo.json", "{}");
        StubServer.admin().answerNext("getFirstReadMsgDtInfoV3.json", "{}");
        ((ListView) host.top().findViewById(R.id.list)).performItemClick(null, 1, 1);
        // The conversation screen still opens despite the missing data.
        assertTrue(host.runUntilTop(ReadDetailSherlockFragmentActivity.class, WAIT));
        String noData = string(R.string.error_server_no_data);
        // showedToast searches every toast shown, not only the latest, so both no-data toasts can
        // be checked together.
        assertTrue(host.runUntil(() -> ShadowToast.showedToast(noData + "[getOppUserInfo]") && ShadowToast.showedToast(noData + "[rAQSaveGcm]"), WAIT));
        host.back();

        // Opened again: a row that showed the link, recycled for plain text, opens nothing when tapped.
        openFirstLetter();
        ListView list = (ListView) host.top().findViewById(R.id.list);
        // The view rendered for row 2, the link letter, is handed back as convertView for row 1, a
        // plain text letter, as the list does when it recycles rows.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(2, null, list), list);
        // host.outside collects what the app asked to open outside itself; an unchanged size means
        // the tap on the recycled row opened nothing.
        int asked = host.outside.size();
        host.click(row.findViewById(R.id.txtMsg));
        assertEquals(asked, host.outside.size());

        // Started with data that is no conversation: an error, and no crash on resume.
        Intent bad = new Intent(host.top(), ReadDetailSherlockFragmentActivity.class).putExtra("data", "{");
        // The data extra is not parseable JSON; setup runs the activity through resume, which must
        // not crash, and an error toast is shown.
        Robolectric.buildActivity(ReadDetailSherlockFragmentActivity.class, bad).setup();
        assertEquals(string(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    // ---- the app user's steps

    /** The phone posts a megaphone and the app user answers it from the board. Returns the conversation as the phone lists it. */
    private JSONObject startConversation(String text) throws Exception {
        // The phone posts a megaphone of type 200, the type the board loop below looks for.
        phone = new Phone("KR");
        phone.post("saveMegaphoneV2.json", "ids", phone.ids, "type", "200", "content", "Hello board",
                "country_code", "KR", "local", "Busan", "age", 27);
        host.click(R.id.tBtnMegaphone);
        final ListView board = (ListView) host.top().findViewById(R.id.lvPreMegaphone);
        // More than one row, as the header counts as one.
        assertTrue(host.runUntil(() -> board.getAdapter() != null && board.getAdapter().getCount() > 1, WAIT));
        Adapter rows = ((HeaderViewListAdapter) board.getAdapter()).getWrappedAdapter();
        for (int i = 1; i <= rows.getCount(); i++) {
            if (((JSONObject) rows.getItem(i)).optInt("type") == 200) board.performItemClick(null, i, i);
        }
        // Lets the click post its reply dialog before it is fetched.
        host.step();
        final Dialog reply = host.dialog();
        ((EditText) reply.findViewById(R.id.etContent)).setText(text);
        host.click(reply.findViewById(R.id.btnSend));
        // The dialog closes once the reply was sent.
        assertTrue(host.runUntil(() -> !reply.isShowing(), WAIT));
        // Each test starts one conversation, so the phone's first thread is this one.
        return phoneThreads().getJSONObject(0);
    }

    /** Signed up, a conversation started from the board, and the phone's answer arrived on the letter list; returns the conversation. */
    private JSONObject conversationAnswered(String text) throws Exception {
        // Every conversation opens with the same board reply, and the returned thread is the
        // phone's view of it.
        host = new Host().signUp();
        JSONObject thread = startConversation("Hi from the app");
        host.click(R.id.tBtnRead);
        phoneReplies(thread, text);
        assertTrue(host.runUntil(() -> text.equals(rowText(0, R.id.txtMsg)), WAIT));
        return thread;
    }

    /**
     * Position 1 is the first letter, position 0 being the list header; waits until the
     * conversation has rows.
     */
    private void openFirstLetter() {
        ListView list = (ListView) host.top().findViewById(R.id.list);
        list.performItemClick(null, 1, 1);
        assertTrue(host.runUntilTop(ReadDetailSherlockFragmentActivity.class, WAIT));
        assertTrue(host.runUntil(() -> detailRows() > 0, WAIT));
    }

    /** Photo → use → camera (0: its explanation, the permission granted) or album (1), which hands back this image (null: the user backs out). */
    private void attachPhoto(int source, File image) throws Exception {
        // Photo, then the positive button to use it, then the source from the chooser.
        host.click(R.id.lBtnPhoto);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.chooseItem(source);
        // The camera first explains itself and asks for a permission, both granted here.
        if (source == 0) {
            host.clickDialog(DialogInterface.BUTTON_POSITIVE);
            host.answerPermissions(true);
        }
        // The answer goes to the intent action of the chosen source.
        host.answerImage(source == 0 ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, image);
    }

    /** The user closes the app (back, exit) and starts it again; true when the letter list is back. */
    private boolean reopened() {
        // Back on the main screen asks whether to exit; the positive button confirms it.
        host.back();
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.start(MainActivity.class);
        // The list is back only once SubMainActivity is on top and its adapter has been set.
        return host.runUntilTop(SubMainActivity.class, WAIT) && host.runUntil(() -> ((ListView) host.top().findViewById(R.id.list)).getAdapter() != null, WAIT);
    }

    /** A finger drags the view by dy pixels (down: towards the top of a list). */
    private void drag(View v, int dy) {
        // Touch starts 10 px below the top of the view, at its horizontal middle.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy/10 each, 10 ms apart, with the looper idled between; for dy = 600 the
        // finger moves 60 px per step and ends at y = 610, lifted at 120 ms.
        for (int k = 1; k <= 10; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x, y + dy * k / 10f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        host.step();
    }

    // ---- what the screen shows

    private int listRows() {
        // -1 when the list or its adapter is missing, told apart from an empty list's 0.
        ListView list = (ListView) host.top().findViewById(R.id.list);
        return list == null || list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private String rowText(int row, int id) {
        ListView list = (ListView) host.top().findViewById(R.id.list);
        // null when there is no such row yet, so polls keep going instead of failing.
        if (list == null || list.getAdapter() == null || listRows() <= row) return null;
        Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Renders the row fresh, with no view to recycle, and reads the text view by id.
        return ((TextView) rows.getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** The photo of the newest row of the conversation. */
    private ImageView lastPhoto() {
        ListView list = (ListView) host.top().findViewById(R.id.list);
        // The last child on screen, not the last adapter item, so the newest row must be visible.
        return (ImageView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.ivPhoto);
    }

    /** The view shows a picture of this colour (one of the test's plain-coloured photos). */
    private static boolean shows(ImageView view, int color) {
        // Only bitmap drawables can be judged; anything else, including no drawable, counts as not
        // showing the colour.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Takes the centre pixel and sums the per-channel differences; below 60 counts as a match,
        // so a scaled centre pixel of (10, 5, 240) against blue (0, 0, 255) differs by 30 and
        // passes.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
    }

    /**
     * The conversation's adapter is read directly and not unwrapped; -1 when absent.
     */
    private int detailRows() {
        ListView list = (ListView) host.top().findViewById(R.id.list);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static String string(int id) {
        // Reads resources from the application, so it works whatever activity is on top.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // ---- the phone's side

    private JSONArray phoneThreads() throws Exception {
        // The phone's letter list as the server returns it to the phone.
        return phone.post("getReadListV2.json", "ids", phone.ids, "country_code", "KR").getJSONArray("resultList");
    }

    /** The phone leaves the conversation: its app sends its own auth_cr. */
    private JSONObject phoneLeaves(JSONObject thread) throws Exception {
        // Returns the server's answer, whose result.SUCCESS one test checks.
        return phone.post("deleteMsg.json", "ids", phone.ids, "msg_no", thread.getString("msg_no"), "auth_cr", authCr(), "appUUID", phone.appUuid);
    }

    private void phoneReplies(JSONObject thread, String text) throws Exception {
        // to_ids is the thread's opponent, the app user.
        phone.post("sendReplyMsg.json", "ids", phone.ids, "msg_no", thread.getString("msg_no"), "to_ids",
                thread.getInt("opponent_ids"), "msg", text, "u_info", "[All]Busan/27", "country_code", "KR");
    }

    /** The admin approves the user's profile photo once it has arrived. */
    private static boolean approved(int ids) {
        // approvePhoto throws IllegalStateException while the photo has not arrived; false makes
        // runUntil poll again.
        try {
            StubServer.admin().approvePhoto(ids, true);
            return true;
        } catch (IllegalStateException notYet) {
            return false;
        }
    }

    /** What the phone's app sends as auth_cr: its ids, AES-encrypted with its app_uuid, in Base64. */
    private String authCr() throws Exception {
        // The key is the UTF-8 bytes of app_uuid cut or zero-padded to 16, an AES-128 key; the IV
        // is its first 16 characters, so a shorter app_uuid makes substring throw.
        byte[] key = Arrays.copyOf(phone.appUuid.getBytes(StandardCharsets.UTF_8), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(phone.appUuid.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
        // The plaintext is the phone's ids as a decimal string; the ciphertext is sent as standard
        // Base64.
        return Base64.getEncoder().encodeToString(c.doFinal(String.valueOf(phone.ids).getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject item(String msgNo, int midx, int lToIds) throws Exception {
        // A minimal list entry for the DBUtil merge: the conversation, its newest midx and whom
        // that letter is addressed to.
        return new JSONObject().put("msg_no", msgNo).put("midx", midx).put("l_to_ids", lToIds);
    }

    private static JSONArray list(JSONObject... items) {
        // Wraps the entries in the order given, the shape getAllPushMsgInfoForRead takes from the
        // server's list.
        return new JSONArray(Arrays.asList(items));
    }
}
