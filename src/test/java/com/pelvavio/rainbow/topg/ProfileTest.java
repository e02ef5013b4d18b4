/*
 * Checks the profile screen end to end: the values from sign-up are shown, incomplete or underage
 * choices are refused, and a saved profile and an uploaded photo reach the server. The server side
 * is checked through a Phone, a second user who first writes to this one so the two share a
 * conversation. That phone then reads this user's region, age and photo through its own API calls.
 * The host field is set by each test and read by photoShown.
 */
package com.pelvavio.rainbow.topg;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.pelvavio.rainbow.topg.activity.more.ProfileActivity;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.PhotoUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile: edit (country, age, region, letter type) and the profile photo, seen from a partner's phone. */
@RunWith(AppRunner.class)
public class ProfileTest {
    /**
     * Milliseconds allowed for an asynchronous state to appear before an assertion fails.
     */
    private static final long WAIT = 5000;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void server() {
        StubServer.start();
        StubServer.admin().reset();
    }

    @Test
    public void profileIsShownAsStoredAndSavedAgain() throws Exception {
        host = new Host().signUp();
        host.menu(app.getString(R.string.profile));
        assertTrue(host.top() instanceof ProfileActivity);
        // As chosen at sign-up.
        assertEquals(app.getString(R.string.korea), host.text(R.id.txtCountry));
        assertEquals("25", host.text(R.id.txtAge));
        assertEquals("Seoul", host.text(R.id.etLocal));
        assertEquals(app.getString(R.string.type_all), host.text(R.id.txtFavType));

        host.click(R.id.lBtnCountry);
        // List items are picked by index: country 1 is Japan, age 3 is 17 and letter type 1 is the
        // adult type, as the assertion below confirms.
        host.chooseItem(1);
        host.click(R.id.lBtnAge);
        host.chooseItem(3);
        host.type(R.id.etLocal, "Osaka");
        host.click(R.id.lBtnFavType);
        host.chooseItem(1);
        assertEquals(app.getString(R.string.japan) + " 17 " + app.getString(R.string.type_adult),
                host.text(R.id.txtCountry) + " " + host.text(R.id.txtAge) + " " + host.text(R.id.txtFavType));
        // 17 and under: no adult letters.
        host.click(R.id.btnSave);
        // Saving is refused while an age of 17 is paired with the adult type, and the screen stays
        // open.
        assertEquals(app.getString(R.string.profile_minor_msg), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        host.click(R.id.lBtnAge);
        // Age item 4 is 18, which lifts the refusal.
        host.chooseItem(4);
        host.click(R.id.btnSave);
        assertTrue(host.runUntilTop(SubMainActivity.class, WAIT));
        assertEquals(app.getString(R.string.profile_save_msg), ShadowToast.getTextOfLatestToast());
        // The saved values as the app's preferences hold them: the country code, the age as an
        // int, the region, and A for the adult letter type.
        assertEquals("JP/18/Osaka/A", StoreM.getString(app, "SU_COUNTRYCODES", "") + "/" + StoreM.getInt(app, "SU_AGEI", -1)
                + "/" + StoreM.getString(app, "SU_LOCALS", "") + "/" + StoreM.getString(app, "SU_FAVTYPES", ""));

        host.menu(app.getString(R.string.profile));
        assertEquals(app.getString(R.string.japan) + " 18 Osaka " + app.getString(R.string.type_adult),
                host.text(R.id.txtCountry) + " " + host.text(R.id.txtAge) + " " + host.text(R.id.etLocal) + " " + host.text(R.id.txtFavType));
        // The stand-in keeps it: a phone writing to me sees my new region and age.
        Phone partner = new Phone("JP");
        write(partner, StoreIDS.get(app, -1));
        // After the reset the partner has written only once, so the first thread is the one with
        // this user. Its t_local and t_age come from the server's copy of the saved profile.
        JSONObject thread = partner.post("getReadListV2.json", "ids", partner.ids, "country_code", "JP", "market", "google", "dif_minute", 0)
                .getJSONArray("resultList").getJSONObject(0);
        assertEquals("Osaka/18", thread.getString("t_local") + "/" + thread.getInt("t_age"));
    }

    @Test
    public void missingChoiceAtSignUpIsAskedFor() {
        // agreeToProfile stops at the profile screen without a saved profile, so country and age
        // show profile_select while the letter type shows type_all.
        host = new Host().agreeToProfile();
        assertTrue(host.top() instanceof ProfileActivity);
        String select = app.getString(R.string.profile_select);
        assertEquals(select + " " + select + " " + app.getString(R.string.type_all),
                host.text(R.id.txtCountry) + " " + host.text(R.id.txtAge) + " " + host.text(R.id.txtFavType));

        // Nothing chosen, then all but the region.
        host.click(R.id.btnSave);
        assertEquals(app.getString(R.string.profile_input_msg), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.click(R.id.lBtnCountry);
        host.chooseItem(0);
        host.click(R.id.lBtnAge);
        // Country and age are now chosen, but the region field is still empty, which alone keeps
        // the save refused.
        host.chooseItem(11);
        host.click(R.id.btnSave);
        assertEquals(app.getString(R.string.profile_input_msg), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof ProfileActivity);
        // SS_YAKAGREEV1B stays false while no profile has been saved.
        assertFalse(StoreM.getBoolean(app, "SS_YAKAGREEV1B", false));
    }

    @Test
    public void photoWaitsForReviewThenAPartnerSeesIt() throws Exception {
        host = new Host().signUp();
        int me = StoreIDS.get(app, -1);
        Phone partner = new Phone("KR");
        // The partner writes first so that getOppUserInfo lists this user in user_ex_list.
        write(partner, me);

        // From the album: uploaded, waiting for review, not shown to the partner yet.
        host.menu(app.getString(R.string.profile));
        host.click(R.id.lBtnPhoto);
        host.chooseItem(1);
        // Item 1 picks from the album, and answerImage answers the ACTION_PICK request with a
        // yellow image.
        host.answerImage(Intent.ACTION_PICK, Host.image(Color.YELLOW));
        assertTrue(host.runUntil(() -> app.getString(R.string.profile_photo_state_wait).equals(host.text(R.id.txtPhotoState)), WAIT));
        assertTrue(photoShown());
        // The file the app uploaded is kept so it can be compared byte for byte with what the
        // partner later fetches.
        byte[] uploaded = Files.readAllBytes(PhotoUtil.getImgFile(app).toPath());
        // Before review, the server gives the partner an empty photo name.
        assertEquals("", partnerSees(partner, me));

        // Approved: the notice, the screen says so, and the partner loads it from the stand-in.
        StubServer.admin().approvePhoto(me, true);
        assertTrue(host.runUntil(() -> notice(app.getString(R.string.push_msg_130)), WAIT));
        // The profile screen is left and reopened so that it loads the new photo state.
        host.back();
        host.menu(app.getString(R.string.profile));
        assertTrue(host.runUntil(() -> app.getString(R.string.profile_photo_state_ok).equals(host.text(R.id.txtPhotoState)) && photoShown(), WAIT));
        String photo = partnerSees(partner, me);
        assertTrue(photo.endsWith(".jpg"));
        // The partner downloads exactly the bytes the app uploaded.
        assertArrayEquals(uploaded, fetch(photo));

        // A new one from the camera, denied: the notice, and the partner sees none.
        host.click(R.id.lBtnPhoto);
        host.chooseItem(0);
        // Item 0 is the camera, which needs a permission. The explanation dialog is accepted and
        // the request granted before the capture is answered.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(true);
        host.answerImage(MediaStore.ACTION_IMAGE_CAPTURE, Host.image(Color.BLUE));
        assertTrue(host.runUntil(() -> app.getString(R.string.profile_photo_state_wait).equals(host.text(R.id.txtPhotoState)), WAIT));
        StubServer.admin().approvePhoto(me, false);
        // Denial reuses notification id 200, now carrying push_msg_140.
        assertTrue(host.runUntil(() -> notice(app.getString(R.string.push_msg_140)), WAIT));
        // The partner sees an empty name, so the earlier approved photo is no longer offered
        // either.
        assertEquals("", partnerSees(partner, me));
    }

    /** The phone writes to me (no megaphone post): a conversation between us. */
    private static void write(Phone partner, int me) throws Exception {
        partner.post("sendMegaphoneReplyMsg.json", "ids", partner.ids, "to_ids", me, "msg", "Hello",
                "send_type", 210, "u_info", "[All]Busan/27");
    }

    /** The photo file the partner's conversation screen gets for me (getOppUserInfo.json). */
    private static String partnerSees(Phone partner, int me) throws Exception {
        JSONObject result = partner.post("getOppUserInfo.json", "my_ids", partner.ids, "opp_ids", me, "country_code", "KR",
                "market", "google", "dif_minute", 0).getJSONObject("result");
        // Returns the photo name of the entry whose ids matches: an empty string before approval,
        // or null if this user is not listed at all.
        for (int i = 0; i < result.getJSONArray("user_ex_list").length(); i++) {
            JSONObject user = result.getJSONArray("user_ex_list").getJSONObject(i);
            if (user.getInt("ids") == me) return user.getString("photo");
        }
        return null;
    }

    /** The partner's app loads {H}/img/top/profile/&lt;photo&gt; over http. */
    private static byte[] fetch(String photo) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + StubServer.HTTP_PORT + "/img/top/profile/" + photo).openConnection();
        // Fails on any status other than 200 before the body is read.
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[4096];
            // Reads until read returns -1. The try block closes the stream even if a read throws.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private boolean notice(String text) {
        // 200 is the notification id that both photo decisions use. A missing notification fails
        // the check, and so does one without text, since String.valueOf(null) gives "null".
        android.app.Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(200);
        return n != null && text.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
    }

    /** The photo itself on the profile screen, not the 64 px placeholder. */
    private boolean photoShown() {
        ImageView photo = (ImageView) host.top().findViewById(R.id.ivProfilePhoto);
        // The width test separates a loaded photo from the placeholder. A 64 px drawable gives
        // false, while a photo wider than 100 px gives true.
        return photo.getDrawable() instanceof BitmapDrawable && photo.getDrawable().getIntrinsicWidth() > 100;
    }
}
