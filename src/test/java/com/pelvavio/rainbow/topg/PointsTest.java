/*
 * Drives the points screen through Host against the stub server and checks the balance shown after
 * each way of earning points: pending server points, a usage-time reward, daily video and quiz
 * rewards, purchases, offer walls and a partner promotion. Each test signs up a fresh user, sets
 * up server state through the admin interface, then reads the balance from txtMyPoint. The helpers
 * open and refreshed wait until the progress bar is gone before reading, because the balance is
 * filled in after a server reply.
 */
package com.pelvavio.rainbow.topg;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.pelvavio.rainbow.topg.activity.more.ChargingActivity;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Points and charging: the points screen reached from the main screen's menu. */
@RunWith(AppRunner.class)
public class PointsTest {
    /**
     * Milliseconds to wait for the screen to reach an expected state before an assertion fails.
     */
    private static final long WAIT = 10000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        StubServer.start();
        // Clears the server's state through its admin interface, so a test sees only the users and
        // points it creates itself.
        StubServer.admin().reset();
        // Drops any purchase queued with setNextPurchaseForTest, so purchases come back unpaid
        // unless a test queues one.
        InAppBillingService.resetForTest();
    }

    @Test
    public void pendingPointsMoveToThePhoneOnce() {
        Host host = new Host().signUp();
        // StoreIDS.get returns the signed-up user's ids, or -1 if none is stored. 700 points are
        // put on the server for it before the screen is opened.
        StubServer.admin().addPoints(StoreIDS.get(app, -1), 700);
        assertEquals(700, open(host));
        // The balance is still 700 after a refresh, so the pending points were counted once and
        // not added again.
        assertEquals(700, refreshed(host));
    }

    @Test
    public void usageTimeRewardIsGivenAfterThreeDays() {
        Host host = new Host().signUp();
        // 80 hours is more than the 72 hours of three days.
        StubServer.admin().setJoinedHoursAgo(StoreIDS.get(app, -1), 80);
        int before = open(host);
        host.click(R.id.lBtnDuration);
        assertTrue(host.runUntil(() -> host.message().contains("500 P"), WAIT));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.point_chared_msg, 500), host.message());
        // The balance is read right after the confirmation, so it must already include the 500.
        assertEquals(before + 500, shown(host));
    }

    @Test
    public void dailyVideoAndQuizRewardsAreGivenOnceToday() {
        Host host = new Host().signUp();
        int before = open(host);
        // The video reward needs permissions, so the first tap goes through tapGranting.
        tapGranting(host, R.id.lBtnDayFree);
        assertTrue(host.runUntil(() -> host.message().equals(app.getString(R.string.act_point_msg13, 113)), WAIT));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> app.getString(R.string.act_point_msg08, 113).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        host.menu(app.getString(R.string.refresh));
        // The balance is compared only once the progress bar is gone, so an old value is not
        // compared.
        assertTrue(host.runUntil(() -> idle(host) && shown(host) == before + 113, WAIT));

        host.click(R.id.lBtnQna);
        assertTrue(host.runUntil(() -> host.message().equals(app.getString(R.string.act_point_msg19, 50, 130)), WAIT));
        Dialog quiz = host.dialog();
        host.type(quiz, app.getString(R.string.app_name));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The quiz reward is whatever the balance gained beyond the video's 113. With before = 0
        // and a balance of 213, it is 100.
        int reward = shown(host) - before - 113;
        // The reward must lie between 50 and 179 inclusive.
        assertTrue(reward >= 50 && reward < 180);
        assertEquals(app.getString(R.string.point_chared_msg, reward), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // A second tap on either button on the same day is refused with act_point_msg09. The last
        // assertion shows it adds nothing.
        for (int button : new int[] {R.id.lBtnDayFree, R.id.lBtnQna}) {
            host.click(button);
            assertTrue(host.runUntil(() -> host.message().equals(app.getString(R.string.act_point_msg09)), WAIT));
            host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(before + 113 + reward, shown(host));
    }

    /** The stamp of the last claim against today's date: the same day is refused, any earlier day is offered. */
    @Test
    public void dailyRewardsFollowTheCalendarDay() {
        Host host = new Host().signUp();
        int before = open(host);
        tapGranting(host, R.id.lBtnDayFree);
        // Declining the first offer leaves the permissions granted and no reward claimed.
        assertTrue(host.runUntil(() -> host.dialog() != null, WAIT));
        host.clickDialog(DialogInterface.BUTTON_NEGATIVE);

        // MINUTE with an offset of 0 stamps the present moment, which is the same day. DATE, MONTH
        // and YEAR each go back by one, giving yesterday, a month ago and a year ago.
        int[] fields = {Calendar.MINUTE, Calendar.DATE, Calendar.MONTH, Calendar.YEAR};
        for (int k = 0; k < fields.length; k++) {
            Calendar stamp = Calendar.getInstance();
            // Calendar.add clamps the day, so a month back from March 31 lands on the last day of
            // February, which is still an earlier day.
            stamp.add(fields[k], fields[k] == Calendar.MINUTE ? 0 : -1);
            // Both reward stamps are written straight into the app's preferences, replacing
            // whatever a claim would have stored there.
            StoreM.putLong(app, "SL_ADVIDEOREWARDTIMEL", stamp.getTimeInMillis());
            StoreM.putLong(app, "SL_QNAREWARDTIMEL", stamp.getTimeInMillis());
            boolean sameDay = k == 0;
            String[] offers = {app.getString(R.string.act_point_msg13, 113), app.getString(R.string.act_point_msg19, 50, 130)};
            int[] buttons = {R.id.lBtnDayFree, R.id.lBtnQna};
            for (int b = 0; b < buttons.length; b++) {
                // expected is a new local on each pass, so the lambda below can capture it. It
                // also serves as the failure message.
                String expected = sameDay ? app.getString(R.string.act_point_msg09) : offers[b];
                host.click(buttons[b]);
                assertTrue(expected, host.runUntil(() -> host.message().equals(expected), WAIT));
                // Refusals are closed with the positive button. Offers are declined with the
                // negative one, so no points are added and the balance stays at before.
                host.clickDialog(sameDay ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            }
        }
        assertEquals(before, shown(host));
    }

    @Test
    public void aPaidPurchaseAddsItsPoints() {
        Host host = new Host().signUp();
        int before = open(host);
        // The queued product matches the one the 12000 P button buys, so that purchase is paid and
        // credits 12000.
        InAppBillingService.setNextPurchaseForTest("item_10500p");
        host.click(R.id.lBtnGoogle12000P);
        assertTrue(host.runUntil(() -> app.getString(R.string.point_chared_msg, 12000).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertEquals(before + 12000, shown(host));
    }

    @Test
    public void unpaidPurchasesAddNoPoints() {
        Host host = new Host().signUp();
        int before = open(host);
        InAppBillingService.setNextPurchaseForTest("item_5200p"); // a purchase set for another item pays nothing here
        // Neither button buys item_5200p, so both purchases come back unpaid.
        buyUnpaid(host, R.id.lBtnGoogle40000P);
        buyUnpaid(host, R.id.lBtnGoogle12000P);
        InAppBillingService.resetForTest();
        // With nothing queued, this third purchase is unpaid too.
        buyUnpaid(host, R.id.lBtnGoogle5000P);
        assertEquals(before, refreshed(host));
    }

    @Test
    public void offerWallsShowNothingAndAddNoPoints() {
        Host host = new Host().signUp();
        int before = open(host);
        // The first offer-wall button needs permissions, while the second does not.
        tapGranting(host, R.id.lBtnTapjoyStore);
        assertTrue(host.runUntil(() -> "No Offerwall content available".equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertNull(host.dialog());
        host.click(R.id.lBtnAdPopStore);
        // The second wall opens neither a dialog nor another screen.
        assertNull(host.dialog());
        assertTrue(host.top() instanceof ChargingActivity);
        assertEquals(before, refreshed(host));
    }

    /** An empty number asks nothing, a number the partner doesn't know is refused, the partner's user gets the points. */
    @Test
    public void partnerPromotionRewardsAPartnerUser() {
        Host host = new Host().signUp();
        StubServer.admin().addPartnerPhone("821012345678");
        int before = open(host);
        Dialog promo = phoneEntry(host);
        // With the number empty, confirming shows no dialog at all.
        host.click(promo.findViewById(R.id.btnLastConfirm));
        assertNull(host.dialog());

        EditText number = (EditText) promo.findViewById(R.id.etContent);
        number.setText("01099999999");
        host.click(promo.findViewById(R.id.btnLastConfirm));
        // This accepts the number shown for checking. The server does not know it as a partner's,
        // so act_point_msg04-style refusal ad_ting_pop_expl_04 follows.
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.message().equals(app.getString(R.string.ad_ting_pop_expl_04)), WAIT));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(before, shown(host));

        number.setText("01012345678");
        host.click(promo.findViewById(R.id.btnLastConfirm));
        // The confirmation shows the number in international form. The leading 0 of 01012345678 is
        // dropped and +82 is prepended, which matches the partner phone registered above apart
        // from the plus.
        assertEquals("+821012345678", host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The promotion dialog closes itself once the reward is granted.
        assertTrue(host.runUntil(() -> !promo.isShowing(), WAIT));
        assertEquals(app.getString(R.string.point_chared_msg, 3000), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 3000, shown(host));
    }

    // ---- the user's steps

    /** Main screen → menu → points screen, once its balance has arrived; returns the balance shown. */
    private int open(Host host) {
        // The balance text stays empty until the server reply fills it, and parsing an empty text
        // would throw NumberFormatException.
        host.menu(app.getString(R.string.charging));
        assertTrue(host.runUntilTop(ChargingActivity.class, WAIT));
        assertTrue(host.runUntil(() -> idle(host) && !((TextView) host.top().findViewById(R.id.txtMyPoint)).getText().toString().isEmpty(), WAIT));
        return shown(host);
    }

    /** The points screen's refresh (menu), once it has finished; returns the balance shown. */
    private int refreshed(Host host) {
        host.menu(app.getString(R.string.refresh));
        // The progress bar going away marks the end of the refresh.
        assertTrue(host.runUntil(() -> idle(host), WAIT));
        return shown(host);
    }

    /** Taps a button that needs the phone and accounts permissions: the first tap asks for them, the user grants and taps again. */
    private void tapGranting(Host host, int id) {
        // The first tap shows an explanation dialog instead of the feature. Accepting it leads to
        // the permission request, which is granted here, and the second tap then performs the
        // actual action.
        host.click(id);
        assertTrue(host.runUntil(() -> host.dialog() != null, WAIT));
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(true);
        host.click(id);
    }

    /** Taps a purchase button; the stand-in answers unpaid and the screen says the purchase did not complete. */
    private void buyUnpaid(Host host, int button) {
        // Counting toasts first makes the wait look for a new one, not an older toast that may
        // already carry the same text.
        int toasts = ShadowToast.shownToastCount();
        host.click(button);
        assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() > toasts, WAIT));
        assertEquals(app.getString(R.string.act_point_msg07), ShadowToast.getTextOfLatestToast());
    }

    /** The partner promotion's dialog, past its explanation, with Korea (+82) chosen for the number (none chosen asks for one). */
    private Dialog phoneEntry(Host host) {
        host.click(R.id.lBtnTingAd);
        Dialog promo = host.dialog();
        host.click(promo.findViewById(R.id.tBtnGet5000p));
        // The explanation names a 3000 point reward.
        assertEquals(app.getString(R.string.ad_ting_pop_expl_02, 3000), host.message());
        host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, promo.findViewById(R.id.llCheckPhone).getVisibility());
        EditText number = (EditText) promo.findViewById(R.id.etContent);
        // A number typed before any country is chosen is refused with the toast
        // ad_ting_pop_expl_08 and no dialog.
        number.setText("01012345678");
        host.click(promo.findViewById(R.id.btnLastConfirm));
        assertNull(host.dialog());
        assertEquals(app.getString(R.string.ad_ting_pop_expl_08), ShadowToast.getTextOfLatestToast());
        // The field is cleared so the caller starts from an empty number with Korea chosen.
        number.setText("");
        host.click(promo.findViewById(R.id.tBtnCountryCode));
        // Item 6 of the country list is Korea +82, as the next assertion checks.
        host.chooseItem(6);
        assertEquals("Korea +82", ((TextView) promo.findViewById(R.id.tBtnCountryCode)).getText().toString());
        return promo;
    }

    // ---- what the screen shows

    private static int shown(Host host) {
        // Throws NumberFormatException if the text is empty or not a whole number, so callers wait
        // for the balance first.
        return Integer.parseInt(((TextView) host.top().findViewById(R.id.txtMyPoint)).getText().toString());
    }

    private static boolean idle(Host host) {
        // Only GONE counts as idle. A progress bar that is merely INVISIBLE would still read as
        // busy.
        return host.top().findViewById(R.id.pbMain).getVisibility() == View.GONE;
    }
}
