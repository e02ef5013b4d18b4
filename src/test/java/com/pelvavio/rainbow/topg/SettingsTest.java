/*
 * Exercises the settings, message preference, verification and manual screens for a freshly
 * signed-up user. Native Robolectric graphics let Host.saveScreen write screenshots under the
 * build directory. Each change made through the UI is checked on the screen and in the app's
 * preference stores (PrefSetting, PrefMsg, StoreM). Where the server takes part, a Phone acting as
 * another user checks it as well. Phone sign-in goes through the Digits test hook, which the setup
 * method clears so that by default no number comes back.
 */
package com.pelvavio.rainbow.topg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.digits.sdk.android.Digits;
import com.pelvavio.rainbow.topg.activity.com.PasswordActivity;
import com.pelvavio.rainbow.topg.activity.more.SetUpActivity;
import com.pelvavio.rainbow.topg.activity.more.auth.AuthCenterActivity;
import com.pelvavio.rainbow.topg.activity.more.manual.ManualActivity;
import com.pelvavio.rainbow.topg.activity.send.MagTypeDialog;
import com.pelvavio.rainbow.topg.com.dialog.AuthOneStepDialog;
import com.pelvavio.rainbow.topg.pref.PrefMsg;
import com.pelvavio.rainbow.topg.pref.PrefSetting;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Uses the buildDir system property when it is set, otherwise "target".
     */
    private final File screens = new File(System.getProperty("buildDir", "target"), "screens/settings");

    @Before
    public void server() {
        StubServer.start();
        StubServer.admin().reset();
        // With a null next result, a verification sign-in yields no number unless the test sets
        // one.
        Digits.setNextResultForTest(null);
    }

    @Test
    public void pausingIncomingPapers() throws Exception {
        Host host = new Host().signUp();
        // My id, which the other phone aims its reply at.
        int me = StoreIDS.get(host.top(), -1);
        Phone other = new Phone("KR");
        host.menu(host.top().getString(R.string.general_settings));
        assertTrue(host.top() instanceof SetUpActivity);
        // Both rows start OFF for a new user.
        assertEquals("OFF", host.text(R.id.txtPaperStop));
        assertEquals("OFF", host.text(R.id.txtPassword));

        // Block: the stand-in stores it and starts no new conversation with me; the screen and the setting follow it.
        host.click(R.id.lBtnStopSetting);
        // The negative button turns the pause on; further down, positive turns it off.
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.runUntil(() -> "ON".equals(host.text(R.id.txtPaperStop)), 5000));
        assertEquals(host.top().getString(R.string.change_setup_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(PrefSetting.getPreferences(host.top()).getBoolean("PAPERSTOP", false));
        // While the pause is stored on the server, another user's reply that would start a
        // conversation returns SUCCESS false.
        assertFalse(startsConversation(other, me));
        host.saveScreen(screens, "settings-paused");

        // Shown again when the screen opens again.
        host.back();
        // Reopening reads the state back instead of reusing the earlier view.
        host.menu(host.top().getString(R.string.general_settings));
        assertEquals("ON", host.text(R.id.txtPaperStop));

        // Receive again.
        host.click(R.id.lBtnStopSetting);
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> "OFF".equals(host.text(R.id.txtPaperStop)), 5000));
        assertFalse(PrefSetting.getPreferences(host.top()).getBoolean("PAPERSTOP", true));
        assertTrue(startsConversation(other, me));
    }

    @Test
    public void passwordLockOn() throws Exception {
        Host host = new Host().signUp();
        host.menu(host.top().getString(R.string.general_settings));
        host.click(R.id.lBtnPassword);
        assertTrue(host.top() instanceof PasswordActivity);
        // A visible confirmation field means the screen is in registration mode.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.etPasswordConfirm).getVisibility());
        host.saveScreen(screens, "password-registration");
        host.type(R.id.etPassword, "1234");
        host.type(R.id.etPasswordConfirm, "1234");
        host.click(R.id.btnConfirm);

        assertTrue(host.top() instanceof SetUpActivity);
        assertEquals("ON", host.text(R.id.txtPassword));
        assertEquals(host.top().getString(R.string.password_setup_msg), ShadowToast.getTextOfLatestToast());
        // The entered digits are stored under PASSWORD as they were typed.
        assertEquals("1234", PrefSetting.getPreferences(host.top()).getString("PASSWORD", ""));
        host.back();
        host.menu(host.top().getString(R.string.general_settings));
        assertEquals("ON", host.text(R.id.txtPassword));
    }

    @Test
    public void passwordBranches() throws Exception {
        Host host = new Host().signUp();
        host.menu(host.top().getString(R.string.general_settings));
        Activity setUp = host.top();

        // Empty, then two different entries: a message each, and the screen stays.
        host.click(R.id.lBtnPassword);
        // Confirm is pressed with both fields empty.
        host.click(R.id.btnConfirm);
        assertEquals(setUp.getString(R.string.error_field_must_not_be_empty), ShadowToast.getTextOfLatestToast());
        host.type(R.id.etPassword, "1234");
        host.type(R.id.etPasswordConfirm, "4321");
        host.click(R.id.btnConfirm);
        assertEquals(setUp.getString(R.string.password_mismatch_msg), ShadowToast.getTextOfLatestToast());
        // A mismatch clears only the confirmation field, and the screen stays.
        assertEquals("", host.text(R.id.etPasswordConfirm));
        assertTrue(host.top() instanceof PasswordActivity);

        // Leaving changes nothing.
        host.back();
        // Back returns to the same SetUpActivity instance.
        assertSame(setUp, host.top());
        assertEquals("OFF", host.text(R.id.txtPassword));
        assertFalse(PrefSetting.getPreferences(setUp).getBoolean("USEPASSWORD", false));

        // With the lock on, the row asks: change it (registration again) or remove it.
        host.click(R.id.lBtnPassword);
        host.type(R.id.etPassword, "1234");
        host.type(R.id.etPasswordConfirm, "1234");
        host.click(R.id.btnConfirm);
        // The lock is now on, so the row asks a question first.
        host.click(R.id.lBtnPassword);
        assertEquals(setUp.getString(R.string.act_setup_msg01), host.message());
        // Negative means change, which goes back to registration.
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        host.type(R.id.etPassword, "5678");
        host.type(R.id.etPasswordConfirm, "5678");
        host.click(R.id.btnConfirm);
        assertEquals("5678", PrefSetting.getPreferences(setUp).getString("PASSWORD", ""));

        host.click(R.id.lBtnPassword);
        // Positive means remove.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OFF", host.text(R.id.txtPassword));
        assertEquals(setUp.getString(R.string.unlock_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefSetting.getPreferences(setUp).getBoolean("USEPASSWORD", true));
        // The default is null, so an empty string shows the entry was overwritten rather than
        // removed.
        assertEquals("", PrefSetting.getPreferences(setUp).getString("PASSWORD", null));
    }

    @Test
    public void messagePreferences() throws Exception {
        Host host = new Host().signUp();
        String title = host.top().getString(R.string.menu_msg_type);
        host.menu(title);
        Dialog dialog = host.dialog();
        assertTrue(dialog instanceof MagTypeDialog);
        // The defaults for a new user are H, N and N.
        assertOn(dialog, R.id.ivFavTypeH, R.id.ivAgeTypeN, R.id.ivLocalTypeN);
        // Usable on a small screen: the rows and the close button stay inside the window.
        host.saveScreen(screens, "message-preferences");
        View close = dialog.findViewById(R.id.lBtnClose);
        // The positions are read from the laid-out dialog, so a row pushed past the window's edge
        // fails here.
        assertInside(dialog, close);
        assertInside(dialog, dialog.findViewById(R.id.lBtnFavTypeH));

        // Choosing A, Y and Y stores the choices; the close button dismisses the dialog, and step
        // lets the dismissal run.
        for (int id : new int[] {R.id.lBtnFavTypeA, R.id.lBtnAgeTypeY, R.id.lBtnLocalTypeY}) dialog.findViewById(id).performClick();
        close.performClick();
        host.step();
        assertNull(host.dialog());
        assertEquals("A", PrefMsg.getPreferences(host.top()).getString("TYPEFAV", ""));
        assertEquals("Y", PrefMsg.getPreferences(host.top()).getString("USEAGE", ""));
        assertEquals("Y", PrefMsg.getPreferences(host.top()).getString("USELOCAL", ""));

        host.menu(title);
        // The reopened dialog shows the stored choices.
        assertOn(host.dialog(), R.id.ivFavTypeA, R.id.ivAgeTypeY, R.id.ivLocalTypeY);
    }

    @Test
    public void phoneVerification() throws Exception {
        Host host = new Host().signUp();
        host.menu(host.top().getString(R.string.oauth_center));
        assertTrue(host.top() instanceof AuthCenterActivity);
        // A new user is unverified; the wait covers the status request.
        assertTrue(host.runUntil(() -> host.top().getString(R.string.not_the_auth).equals(host.text(R.id.txtMyCert)), 5000));
        assertTrue(host.top().findViewById(R.id.indicator) instanceof CirclePageIndicator);
        ViewPager pager = (ViewPager) host.top().findViewById(R.id.pager);
        // The four guide pages.
        assertEquals(4, pager.getAdapter().getCount());
        // Page 0's image cannot be fetched in the test, so the page shows the code's fallback
        // text.
        assertTrue(host.runUntil(() -> "Image loading failed!".equals(text(pageView(host, 0), R.id.tvPreView)), 10000));
        host.saveScreen(screens, "verification-center");

        // The Digits hook returns this number for the next sign-in.
        Digits.setNextResultForTest("+821012345678");
        agreeAndVerify(host);
        assertTrue(host.runUntil(() -> host.top().getString(R.string.the_auth).equals(host.text(R.id.txtMyCert)), 5000));
        assertEquals(host.top().getString(R.string.act_auth_msg11), host.message());
        // After verification the button is made invisible, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.auth_button).getVisibility());
        assertTrue(StoreM.getBoolean(host.top(), "SU_MYAUTHB", false));

        // The stand-in keeps it: the centre opened again shows me verified.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.back();
        host.menu(host.top().getString(R.string.oauth_center));
        assertTrue(host.runUntil(() -> host.top().getString(R.string.the_auth).equals(host.text(R.id.txtMyCert)), 5000));
    }

    @Test
    public void failedVerification() throws Exception {
        Host host = new Host().signUp();
        host.menu(host.top().getString(R.string.oauth_center));
        Activity center = host.top();
        String notVerified = center.getString(R.string.not_the_auth);
        assertTrue(host.runUntil(() -> notVerified.equals(host.text(R.id.txtMyCert)), 5000));

        // Agreeing needs both boxes; disagreeing with a box's note unticks it.
        host.click(R.id.auth_button);
        Dialog steps = host.dialog();
        assertTrue(steps instanceof AuthOneStepDialog);
        assertInside(steps, steps.findViewById(R.id.btnAgree));
        host.saveScreen(screens, "verification-agreement");
        ((CheckBox) steps.findViewById(R.id.cbOneAgree)).setChecked(true);
        // Negative in a box's note dialog unticks the box just ticked.
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) steps.findViewById(R.id.cbOneAgree)).isChecked());
        // Agreeing while a box is unticked only shows act_auth_msg18.
        host.click(steps.findViewById(R.id.btnAgree));
        assertEquals(center.getString(R.string.act_auth_msg18), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Closes the agreement dialog without agreeing; step lets it go.
        steps.onBackPressed();
        host.step();

        // Sign-in cancelled or failed (the Digits stand-in has no number): only logged, nothing changes.
        int toasts = ShadowToast.shownToastCount();
        agreeAndVerify(host);
        assertEquals(notVerified, host.text(R.id.txtMyCert));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(StoreM.getBoolean(center, "SU_MYAUTHB", true));

        // A number another member verified first: the stand-in refuses it, the code's message shows, nothing changes.
        // (Once agreed, the button goes straight to the sign-in.)
        Phone other = new Phone("KR");
        // Another member registers the same number first, without the plus sign that Digits
        // returns.
        assertTrue(other.post("saveMyAuthInfo.json", "ids", other.ids, "device_id", other.deviceId, "phone_no", "821012345678")
                .getJSONObject("result").getBoolean("SUCCESS"));
        Digits.setNextResultForTest("+821012345678");
        // The agreement was given above, so the button goes straight to sign-in.
        host.click(R.id.auth_button);
        assertTrue(host.runUntil(() -> center.getString(R.string.act_auth_msg15).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(notVerified, host.text(R.id.txtMyCert));
        host.back();
        host.menu(host.top().getString(R.string.oauth_center));
        assertTrue(host.runUntil(() -> notVerified.equals(host.text(R.id.txtMyCert)), 5000));
    }

    @Test
    public void manualPages() throws Exception {
        Host host = new Host().signUp();
        host.menu(host.top().getString(R.string.manual));
        assertTrue(host.top() instanceof ManualActivity);
        ViewPager pager = (ViewPager) host.top().findViewById(R.id.pager);
        CirclePageIndicator indicator = (CirclePageIndicator) host.top().findViewById(R.id.indicator);
        assertEquals(3, pager.getAdapter().getCount());
        // Paged with taps on the indicator's right side. The pages' images are at an outside address: not fetched
        // here, each page shows the code's fallback.
        for (int page = 0; page < 3; page++) {
            if (page > 0) {
                // DOWN then UP 10 pixels from the indicator's right edge makes a tap that advances
                // one page.
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    indicator.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, indicator.getWidth() - 10, 10, 0));
                }
                // The page slides in over the frames drawn meanwhile (the indicator follows the slide).
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
                host.saveScreen(screens, "manual-page" + page);
            }
            assertEquals(page, pager.getCurrentItem());
            View view = pageView(host, page);
            // Each page ends on the fallback text, with its progress bar gone.
            assertTrue(host.runUntil(() -> "Image loading failed!".equals(text(view, R.id.tvPreView)), 10000));
            assertEquals(View.GONE, view.findViewById(R.id.pbPreView).getVisibility());
        }
    }

    /** Both agreement boxes ticked and their notes agreed, then "agree", then "verify" in the confirmation. */
    private static void agreeAndVerify(Host host) {
        host.click(R.id.auth_button);
        Dialog steps = host.dialog();
        // Ticking a box opens its note dialog, and positive agrees with the note.
        for (int box : new int[] {R.id.cbOneAgree, R.id.cbSecendAgree}) {
            ((CheckBox) steps.findViewById(box)).setChecked(true);
            host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        host.click(steps.findViewById(R.id.btnAgree));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** The view of a pager's page (FragmentPagerAdapter tags each page's fragment with the pager's id and the position). */
    private static View pageView(Host host, int page) {
        // For page 0 the tag is "android:switcher:" plus the pager's id plus ":0".
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
    }

    private static boolean startsConversation(Phone phone, int to) throws Exception {
        // Returns the server's SUCCESS flag for a reply to the user "to" that would start a new
        // conversation; no megaphone_no is sent.
        return phone.post("sendMegaphoneReplyMsg.json", "ids", phone.ids, "country_code", "KR", "to_ids", to, "msg", "hello",
                "send_type", 210, "u_info", "[All]Seoul/25").getJSONObject("result").getBoolean("SUCCESS");
    }

    private static void assertOn(Dialog dialog, int... icons) {
        for (int icon : icons) {
            // Compares the resource id the icon's drawable was created from with the "on" radio
            // image.
            assertEquals(R.drawable.ic_radiobtn_on, shadowOf(((ImageView) dialog.findViewById(icon)).getDrawable()).getCreatedFromResId());
        }
    }

    /** The view is drawn whole inside the dialog's window (within the window background's insets). */
    private static void assertInside(Dialog dialog, View view) {
        // The decor view's padding holds the window background's insets.
        View window = dialog.getWindow().getDecorView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Both the left and the right edge must lie within the side insets.
        assertTrue(at[0] >= window.getPaddingLeft() && at[0] + view.getWidth() <= window.getWidth() - window.getPaddingRight());
        // A height above 0 requires the view to be laid out, and its bottom must lie above the
        // bottom inset.
        assertTrue(view.getHeight() > 0 && at[1] + view.getHeight() <= window.getHeight() - window.getPaddingBottom());
    }

    private static String text(View root, int id) {
        // Returns null while the root or the view is missing, so runUntil can poll before the page
        // exists.
        View view = root == null ? null : root.findViewById(id);
        return view == null ? null : String.valueOf(((TextView) view).getText());
    }
}
