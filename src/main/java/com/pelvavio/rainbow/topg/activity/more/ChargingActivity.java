/*
 * Runs a point-charging screen with in-app purchases, a daily video reward, a daily quiz reward,
 * usage-duration milestones and two offerwalls, and keeps the shown point balance in step with a
 * server. Purchase buttons use billing state inherited from UbigInAppAppCompatActivity, which
 * calls back into onPointsGranted or onConsumeFailed. Daily rewards first post a type code to the
 * server, sync the clock from its reply, then open the dialog picked by the type the server echoes
 * back. Last-claim times live in StoreM and finished milestones in PrefEvent preferences. Tapjoy
 * and IGAWorks start only once their runtime permissions are held, and the lifecycle methods open
 * and close their sessions.
 */
package com.pelvavio.rainbow.topg.activity.more;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.com.dialog.AdTingDownloadDialog;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.framework.UbigInAppAppCompatActivity;
import com.pelvavio.rainbow.topg.pref.PrefEvent;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.AQueryUtil;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.GPointUtil;
import com.pelvavio.rainbow.topg.util.GTimeUtil;
import com.pelvavio.rainbow.topg.util.PermissionUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;
import com.pelvavio.rainbow.topg.util.billing.Purchase;
import com.igaworks.IgawCommon;
import com.igaworks.adpopcorn.IgawAdpopcorn;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChargingActivity extends UbigInAppAppCompatActivity {
    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult handles
     * only results that carry this same value.
     */
    protected final int requestCodePermission = 200;
    /**
     * Group id, item id and order for the toolbar refresh item; onOptionsItemSelected checks both
     * group and item id before it triggers a point refresh.
     */
    protected final int menuGroupId = 1;
    protected final int menuOrder = Menu.NONE;
    protected final int refreshMenuItemId = 100;
    /**
     * Type codes sent to getCurServerTM_V2.json; the server sends the value back under pMap.type,
     * and that echo, not the button pressed, picks the dialog.
     */
    private final int dayFreeType = 1000, qnaType = 2000;
    /**
     * AQuery helper built in onCreate; every later view lookup and visibility change goes through
     * it, so nothing may use it before onCreate has passed the base-class check.
     */
    private AQuery queryHelper;

    /**
     * Shared by the video and offerwall requests: each request replaces it with a new dialog, and
     * the listeners dismiss whichever dialog the field holds when they fire.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept as fields so the placements stay referenced while their asynchronous listeners are
     * still pending.
     */
    private TJPlacement offerwallPlacement, videoRewardPlacement;

    /**
     * Adds one refresh action; the return value comes from the superclass, so any menu items the
     * base activity adds are kept.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.add(menuGroupId, refreshMenuItemId, menuOrder, getString(R.string.refresh)).setIcon(R.drawable.ic_action_reflash);
        // Below Honeycomb the framework MenuItem has no setShowAsAction, so the compat helper is
        // used there; newer versions show the icon always, with its text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            MenuItemCompat.setShowAsAction(refreshItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home closes the screen at once; the refresh item starts a server point fetch and then still
     * falls through to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        if (item.getGroupId() == menuGroupId) {
            switch (item.getItemId()) {
                case refreshMenuItemId:
                    fetchPoint();
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onCustomCreate sets the layout, colour and title; when it returns false the activity
     * finishes before any field is set, so later code may assume queryHelper exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!super.onCustomCreate(savedInstanceState, this, R.layout.act_charging, R.color.colorPrimary, getString(R.string.charging), true)) {
            finish();
            return;
        }
        queryHelper = new AQuery(this);

        TextView tBtnMissing = (TextView) queryHelper.id(R.id.tBtnMissing).visible().getView();
        // Wraps the button's own label in an HTML underline tag, so it renders as a link-style
        // text.
        tBtnMissing.setText(UbigUtil.fromHtml("<u>" + tBtnMissing.getText().toString() + "</u>"));

        // Reads the stored country code; the Ting ad button is refreshed only for the listed
        // countries and keeps its layout default elsewhere.
        String su_countryscodes = StoreM.getString(ctx, "SU_COUNTRYCODES", "");
        if ("KR".equals(su_countryscodes) || "JP".equals(su_countryscodes)
                || "US".equals(su_countryscodes) || "UK".equals(su_countryscodes) || "IN".equals(su_countryscodes) || "CA".equals(su_countryscodes) || "PH".equals(su_countryscodes)
                || "AU".equals(su_countryscodes) || "IE".equals(su_countryscodes) || "NZ".equals(su_countryscodes)) {
            updateTingAdButton();
        }

        SharedPreferences preferences = PrefEvent.getPreferences(ctx);
        // The duration button is hidden once the final 30-day milestone is claimed, because
        // showDurationDialog has nothing left to grant after that.
        if (preferences.getBoolean("COMPLETEDUR30B", false)) {
            queryHelper.id(R.id.lBtnDuration).gone();
        } else {
            queryHelper.id(R.id.lBtnDuration).visible();
        }

        // From Marshmallow on, the SDKs start only if permissions are already held; earlier
        // versions grant permissions at install, so both start unconditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initServicesIfPermitted();
        } else {
            initTapjoy();
            startIgawSession();
        }

        updatePriceTexts();
    }

    /**
     * Returns true when the needed permissions are held or the SDK level is below Marshmallow;
     * callers run their action only then. When any permission is missing it shows an explanation
     * dialog, returns false, and leaves the request to the dialog's buttons. Note that even the
     * all-granted path calls initServicesIfPermitted again, so every gated tap restarts the
     * IGAWorks session and reconnects Tapjoy.
     */
    private boolean checkServicePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage counts as held only if both read and write are granted, so a missing write
            // permission requests both of them again.
            boolean hasReadStorage = (ContextCompat.checkSelfPermission(ctx, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
            boolean hasReadphone = ContextCompat.checkSelfPermission(ctx, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
            boolean hasAccounts = ContextCompat.checkSelfPermission(ctx, "android.permission.GET_ACCOUNTS") == PackageManager.PERMISSION_GRANTED;

            if (!hasReadStorage || !hasReadphone || !hasAccounts) {
                // Builds two parallel outputs: the permission strings to request, and a bulleted
                // line per group for the dialog text, for example two missing groups give two
                // lines starting with the bullet character.
                final List<String> permissions = new ArrayList<>();
                String permissionNames = "";

                if (!hasReadStorage) {
                    permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                    permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    permissionNames += "\n" + "●" + getString(R.string.upper_storage);
                }
                if (!hasReadphone) {
                    permissions.add("android.permission.READ_PHONE_STATE");
                    permissionNames += "\n" + "●" + getString(R.string.upper_phone);
                }
                if (!hasAccounts) {
                    permissions.add("android.permission.GET_ACCOUNTS");
                    permissionNames += "\n" + "●" + getString(R.string.upper_contacts);
                }

                final String[] arr = permissions.toArray(new String[permissions.size()]);

                new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle)
                        .setCancelable(false)
                        .setMessage(getString(R.string.permission_exp_02, permissionNames))
                        .setPositiveButton(getString(R.string.oppen_settings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog1, int whichButton) {
                                ActivityCompat.requestPermissions(ChargingActivity.this, arr, requestCodePermission);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                initServicesIfPermitted();
                            }
                        })
                        .show();

                return false;
            } else {
                initServicesIfPermitted();
            }
        }

        return true;
    }

    /**
     * IGAWorks needs storage plus accounts and Tapjoy needs storage plus phone state; without
     * storage neither starts, whatever else is granted.
     */
    private void initServicesIfPermitted() {
        if (PermissionUtil.isOwnPermission(this, "android.permission.READ_EXTERNAL_STORAGE")) {
            if (PermissionUtil.isOwnPermission(this, "android.permission.GET_ACCOUNTS")) {
                startIgawSession();
            }
            if (PermissionUtil.isOwnPermission(this, "android.permission.READ_PHONE_STATE")) {
                initTapjoy();
            }
        }
    }

    /**
     * Starts the IGAWorks session and tags it with the stored user id; StoreIDS.get is passed -1
     * as its fallback, and the id is turned into a string by concatenation.
     */
    private void startIgawSession() {
        IgawCommon.startSession(ctx);
        IgawCommon.setUserId(getApplicationContext(), "" + StoreIDS.get(ctx, -1));
    }

    /**
     * Connects the SDK first, then sets the same user id string used for IGAWorks so offerwall
     * rewards can be tied to this account.
     */
    private void initTapjoy() {
        initTapjoySdk();
        Tapjoy.setUserID("" + StoreIDS.get(ctx, -1));
    }

    /**
     * The point amounts always come from changePriceType; the price labels fall back to the
     * generic fee string unless a known country matches.
     */
    private void updatePriceTexts() {
        queryHelper.id(R.id.txtGoogle40000p).text(getString(R.string.fee_charge_text, UbigUtil.changePriceType(40000)));
        queryHelper.id(R.id.txtGoogle12000p).text(getString(R.string.fee_charge_text, UbigUtil.changePriceType(12000)));
        queryHelper.id(R.id.txtGoogle5000p).text(getString(R.string.fee_charge_text, UbigUtil.changePriceType(5000)));

        String strPrice1 = getString(R.string.fee);
        String strPrice2 = getString(R.string.fee);
        String strPrice3 = getString(R.string.fee);

        String su_countryscodes = StoreM.getString(ctx, "SU_COUNTRYCODES", "");
        String device_country = DeviceInfo.getDeviceCountres(ctx, true);

        // A local price is used only when the device country and the stored country are the same;
        // for example device KR with stored US matches no branch and keeps the fee string for all
        // three labels.
        if ("KR".equals(device_country) && "KR".equals(su_countryscodes)) {
            strPrice1 = "29,900원";
            strPrice2 = "9,900원";
            strPrice3 = "4,900원";
        } else if ("US".equals(device_country) && "US".equals(su_countryscodes)) {
            strPrice1 = "$15";
            strPrice2 = "$5";
            strPrice3 = "$2.5";
        } else if ("CA".equals(device_country) && "CA".equals(su_countryscodes)) {
            strPrice1 = "$15";
            strPrice2 = "$5";
            strPrice3 = "$2.5";
        } else if ("IN".equals(device_country) && "IN".equals(su_countryscodes)) {
            strPrice1 = "Rs.150";
            strPrice2 = "Rs.50";
            strPrice3 = "Rs.25";
        } else if ("PH".equals(device_country) && "PH".equals(su_countryscodes)) {
            strPrice1 = "₱150";
            strPrice2 = "₱50";
            strPrice3 = "₱25";
        } else if ("VI".equals(device_country) && "VI".equals(su_countryscodes)) {
            strPrice1 = "₫299,000";
            strPrice2 = "₫99,000";
            strPrice3 = "₫49,000";
        } else if ("JP".equals(device_country) && "JP".equals(su_countryscodes)) {
            strPrice1 = "¥1500";
            strPrice2 = "¥500";
            strPrice3 = "¥250";
        }

        queryHelper.id(R.id.txtGoogle40000pPrice).text(strPrice1);
        queryHelper.id(R.id.txtGoogle12000pPrice).text(strPrice2);
        queryHelper.id(R.id.txtGoogle5000pPrice).text(strPrice3);
    }

    /**
     * Single click handler for the layout's buttons; nothing runs when UbigUtil.overlapTouch()
     * returns true.
     */
    public void mOnClick(View view) {
        if (!UbigUtil.overlapTouch()) {
            switch (view.getId()) {
                case R.id.lBtnGoogle40000P: {
                    // billingReady and billingHelper come from the base activity; each product
                    // button passes its own SKU and request code (400, 300, 200) and the shared
                    // purchaseFinishedListener. When billing is not ready, the setup error text is
                    // appended to the warning.
                    if (billingReady) {
                        billingHelper.launchPurchaseFlow(this, "item_32000p", 400, purchaseFinishedListener, "");
                    } else {
                        UbigUtil.infoDialog(ctx, getString(R.string.care), getString(R.string.act_point_msg15) + setupErrorMessage);
                    }
                }
                break;
                case R.id.lBtnGoogle12000P: {
                    if (billingReady) {
                        billingHelper.launchPurchaseFlow(this, "item_10500p", 300, purchaseFinishedListener, "");
                    } else {
                        UbigUtil.infoDialog(ctx, getString(R.string.care), getString(R.string.act_point_msg15) + setupErrorMessage);
                    }
                }
                break;
                case R.id.lBtnGoogle5000P: {
                    if (billingReady) {
                        billingHelper.launchPurchaseFlow(this, "item_5200p", 200, purchaseFinishedListener, "");
                    } else {
                        UbigUtil.infoDialog(ctx, getString(R.string.care), getString(R.string.act_point_msg15) + setupErrorMessage);
                    }
                }
                break;
                case R.id.lBtnDayFree: {
                    // The daily video reward is gated on permissions because it plays through
                    // Tapjoy; the quiz below needs no SDK and calls the server directly.
                    if (checkServicePermissions())
                        fetchServerTimeAndReward(dayFreeType);
                }
                break;
                case R.id.lBtnQna: {
                    fetchServerTimeAndReward(qnaType);
                }
                break;
                case R.id.lBtnDuration: {
                    fetchUseDuration();
                }
                break;
                case R.id.lBtnTingAd: {
                    // The download dialog may change points and the finished flag, so both the
                    // balance and the button are refreshed when it closes, however it is
                    // dismissed.
                    AdTingDownloadDialog downloadDialog = new AdTingDownloadDialog(this);
                    downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            updatePointText();
                            updateTingAdButton();
                        }
                    });
                    downloadDialog.show();
                }
                break;
                case R.id.lBtnTapjoyStore: {
                    // Both offerwalls need their SDK started, so they open only when
                    // checkServicePermissions returns true on this tap.
                    if (checkServicePermissions())
                        requestTapjoyOfferwall();
                }
                break;
                case R.id.lBtnAdPopStore: {
                    if (checkServicePermissions())
                        openAdpopcornOfferWall();
                }
                break;
                case R.id.tBtnMissing: {
                    UbigUtil.infoDialog(ctx, getString(R.string.act_point_msg10), getString(R.string.act_point_msg11));
                }
                break;
            }
        }
    }

    private void openAdpopcornOfferWall() {
        IgawAdpopcorn.openOfferWall(this);
    }

    /**
     * Sets visibility from the GTINGFINISH flag; the final line then makes the button visible in
     * every case.
     */
    private void updateTingAdButton() {
        SharedPreferences preferences = PrefEvent.getPreferences(ctx);
        if (preferences.getBoolean("GTINGFINISH", false)) {
            queryHelper.id(R.id.lBtnTingAd).gone();
        } else {
            queryHelper.id(R.id.lBtnTingAd).visible();
        }

        queryHelper.id(R.id.lBtnTingAd).visible();
    }

    /**
     * Shows a progress dialog and asks Tapjoy for the reward video placement. The 113 points and
     * the claim time are recorded in onRequestSuccess, before the check for available content, so
     * they are credited whether or not a video is then shown.
     */
    private void requestVideoReward() {
        progressDialog = AQueryUtil.aqProgressDialog(ctx);
        progressDialog.show();

        videoRewardPlacement = new TJPlacement(this, "watchVideoForReward_playsment", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
                CLog.d("onRequestSuccess for placement " + tjPlacement.getName());

                GPointUtil.addPoint(ctx, 113);
                saveVideoRewardTime();

                // 광고가 없는 경우
                if (!tjPlacement.isContentAvailable()) {
                    if (progressDialog != null) progressDialog.dismiss();

                    showToast(getString(R.string.act_point_msg08, 113));
                    CLog.d("No videoForReward content available");
                }
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                CLog.d("videoForReward error: " + tjError.message);
                showToast("Request Failure!!");

                if (progressDialog != null) progressDialog.dismiss();
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                CLog.d("onContentReady for placement " + tjPlacement.getName());
                CLog.d("videoForReward request success");

                // 광고 보기
                tjPlacement.showContent();
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {
                CLog.d("onContentShow for placement " + tjPlacement.getName());
                // The progress dialog stays up from the request until the video actually appears,
                // then closes.
                if (progressDialog != null) progressDialog.dismiss();
            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
                CLog.d("onContentDismiss for placement " + tjPlacement.getName());
                // Shown after the viewer closes the video; the points were already added in
                // onRequestSuccess, so this only informs.
                showToast(getString(R.string.point_chared_msg, 113));
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
                CLog.d("onPurchaseRequest for placement " + tjPlacement.getName());
            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
                CLog.d("onRewardRequest for placement " + tjPlacement.getName());
            }
        });

        videoRewardPlacement.requestContent();
    }

    /**
     * Unlike the video flow, the progress dialog closes as soon as the request succeeds, and
     * onContentReady then opens the offerwall; this screen grants no points itself for offerwall
     * actions.
     */
    private void requestTapjoyOfferwall() {
        progressDialog = AQueryUtil.aqProgressDialog(ctx);
        progressDialog.show();

        offerwallPlacement = new TJPlacement(this, "offerwall_playsment", new TJPlacementListener() {
            @Override
            public void onRequestSuccess(TJPlacement tjPlacement) {
                CLog.d("onRequestSuccess for placement " + tjPlacement.getName());

                if (!tjPlacement.isContentAvailable()) {
                    CLog.d("No Offerwall content available");
                    showToast("No Offerwall content available");
                }

                if (progressDialog != null) progressDialog.dismiss();
            }

            @Override
            public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
                CLog.d("Offerwall error: " + tjError.message);
                showToast("Request Failure!!");

                if (progressDialog != null) progressDialog.dismiss();
            }

            @Override
            public void onContentReady(TJPlacement tjPlacement) {
                CLog.d("onContentReady for placement " + tjPlacement.getName());
                CLog.d("Offerwall request success");

                // 오퍼월 띄우기
                tjPlacement.showContent();
            }

            @Override
            public void onContentShow(TJPlacement tjPlacement) {
                CLog.d("onContentShow for placement " + tjPlacement.getName());
            }

            @Override
            public void onContentDismiss(TJPlacement tjPlacement) {
            }

            @Override
            public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
            }

            @Override
            public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
            }
        });

        offerwallPlacement.requestContent();
    }

    /**
     * Posts the toast to the UI thread so the SDK listener callbacks above can call it from any
     * thread.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the claim time from GTimeUtil, which the day check in showVideoRewardDialog compares
     * against.
     */
    private void saveVideoRewardTime() {
        StoreM.putLong(ctx, "SL_ADVIDEOREWARDTIMEL", GTimeUtil.getCurTimeInMillis());
    }

    /**
     * Compares the last video claim with the current calendar through GTimeUtil.moreThanDay;
     * without more than a day it only shows the wait message, otherwise it offers the video. With
     * nothing stored, 0L is read as the saved time.
     */
    private void showVideoRewardDialog() {
        long savedTimeInMillis = StoreM.getLong(ctx, "SL_ADVIDEOREWARDTIMEL", 0L);
        Calendar todayCal = GTimeUtil.getCurCalendar();
        Calendar savedCal = GTimeUtil.getCalendarByTimeInMillis(savedTimeInMillis);

        boolean moreDay = GTimeUtil.moreThanDay(savedCal, todayCal);

        if (!moreDay) {
            UbigUtil.infoDialog(ctx, getString(R.string.free_charge_video_reward), getString(R.string.act_point_msg09));
        } else {
            new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle).setTitle(getString(R.string.free_charge_video_reward))
                    .setMessage(getString(R.string.act_point_msg13, 113))

                    .setPositiveButton(getString(R.string.act_point_msg14), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            requestVideoReward();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Hook from the base activity after a purchase's points are granted: refreshes the balance and
     * reports the amount it was given.
     */
    @Override
    protected void onPointsGranted(Purchase purchase, int amount) {
        updatePointText();
        Toast.makeText(ctx, getString(R.string.point_chared_msg, amount), Toast.LENGTH_LONG).show();
    }

    /**
     * Hook from the base activity for a failed consume; it only shows a short toast.
     */
    @Override
    protected void onConsumeFailed() {
        Toast.makeText(ctx, getString(R.string.act_point_msg07), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the balance from GPointUtil, the local store that the rewards here add to, so the
     * label follows every local grant.
     */
    private void updatePointText() {
        ((TextView) findViewById(R.id.txtMyPoint)).setText(GPointUtil.getPoint(ctx) + "");
    }

    /**
     * Posts the user id to getUseDuration.json and builds the milestone dialog from the dur_hour
     * field. A null body and a missing result object each give their own toast, so neither reaches
     * the dialog.
     */
    private void fetchUseDuration() {
        Call<JSONObject> call = RetrofitUtil.getRetrofit(ctx).create(RetrofitService.class).post("getUseDuration.json", buildIdsParams());
        RetrofitUtil.showProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());

                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    Toast.makeText(ctx, getString(R.string.aquery_util_error) + "[Code=101]", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jResult = jsonObject.optJSONObject("result");
                    if (jResult == null) {
                        Toast.makeText(ctx, getString(R.string.error_server_no_data) + "[rAQGetUseDuration]", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A missing dur_hour becomes -1, which fails every milestone threshold below.
                    int dur_hour = jResult.optInt("dur_hour", -1);
                    String duration = UbigUtil.transferStrTimeByHour(ctx, dur_hour);

                    SharedPreferences preferences = PrefEvent.getPreferences(ctx);
                    boolean completeDur3B = preferences.getBoolean("COMPLETEDUR3B", false);
                    boolean completeDur7B = preferences.getBoolean("COMPLETEDUR7B", false);
                    boolean completeDur30B = preferences.getBoolean("COMPLETEDUR30B", false);

                    String compText3 = "";
                    String compText7 = "";
                    String compText30 = "";

                    // Each milestone already claimed gets a check mark suffix; unclaimed ones get
                    // an empty suffix so the format string fills in nothing.
                    if (completeDur3B) compText3 = " (V)";
                    if (completeDur7B) compText7 = " (V)";
                    if (completeDur30B) compText30 = " (V)";

                    showDurationDialog(duration, compText3, compText7, compText30, dur_hour);
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(ctx, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same single ids parameter as buildPointParams and buildConfirmParams; each request builds
     * its own map.
     */
    private Map<String, Object> buildIdsParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", StoreIDS.get(ctx, -1));
        return params;
    }

    /**
     * Shows the three milestones as 500, 1500 and 3000 points and the current usage. Only one tier
     * can be settled per tap, strictly in order: the 7-day tier is not checked until the 3-day
     * flag is set.
     */
    private void showDurationDialog(String duration, String compText3, String compText7, String compText30, final int dur_hour) {
        new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle).setTitle(getString(R.string.free_charge_duration))
                .setMessage(getString(R.string.act_point_msg17,
                        UbigUtil.changePriceType(500), compText3, UbigUtil.changePriceType(1500), compText7, UbigUtil.changePriceType(3000), compText30, duration))

                .setPositiveButton(getString(R.string.receive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences preferences = PrefEvent.getPreferences(ctx);
                        // Flags are read again here, not taken from fetchUseDuration, so a claim
                        // made since the dialog opened is seen.
                        boolean completeDur3B = preferences.getBoolean("COMPLETEDUR3B", false);
                        boolean completeDur7B = preferences.getBoolean("COMPLETEDUR7B", false);
                        boolean completeDur30B = preferences.getBoolean("COMPLETEDUR30B", false);

                        String msg = "";
                        SharedPreferences.Editor editor = PrefEvent.getEditor(ctx);

                        if (!completeDur3B) {
                            // More than 71 hours means at least 72 (3 days); otherwise the rest is
                            // shown, for example dur_hour 50 gives 72 - 50 = 22 hours to go.
                            if (dur_hour > 71) {
                                msg = getString(R.string.point_chared_msg, 500);
                                GPointUtil.addPoint(ctx, 500);
                                updatePointText();//포인트 갱신

                                // commit writes the flag at once, so reopening the dialog cannot
                                // grant the same tier twice.
                                editor.putBoolean("COMPLETEDUR3B", true);
                                editor.commit();
                            } else {
                                String strDur3 = UbigUtil.transferStrTimeByHour(ctx, 72 - dur_hour);
                                msg = getString(R.string.act_point_msg18, strDur3);
                            }
                        } else if (!completeDur7B) {
                            // Needs at least 168 hours (7 days); at 150 hours the message shows 18
                            // hours remaining.
                            if (dur_hour > 167) {
                                msg = getString(R.string.point_chared_msg, 1500);
                                GPointUtil.addPoint(ctx, 1500);
                                updatePointText();//포인트 갱신

                                editor.putBoolean("COMPLETEDUR7B", true);
                                editor.commit();
                            } else {
                                String strDur7 = UbigUtil.transferStrTimeByHour(ctx, 168 - dur_hour);
                                msg = getString(R.string.act_point_msg18, strDur7);
                            }
                        } else if (!completeDur30B) {
                            // Needs at least 720 hours (30 days); at 700 hours the message shows
                            // 20 hours remaining.
                            if (dur_hour > 719) {
                                msg = getString(R.string.point_chared_msg, 3000);
                                GPointUtil.addPoint(ctx, 3000);
                                updatePointText();//포인트 갱신

                                editor.putBoolean("COMPLETEDUR30B", true);
                                editor.commit();

                                // The last tier is done, so the button is hidden right away,
                                // matching what onCreate does on later launches.
                                queryHelper.id(R.id.lBtnDuration).gone();
                            } else {
                                String strDur30 = UbigUtil.transferStrTimeByHour(ctx, 720 - dur_hour);
                                msg = getString(R.string.act_point_msg18, strDur30);
                            }
                        }
                        UbigUtil.infoDialog(ctx, msg);
                    }
                })
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Daily quiz: blocked for a day after the last correct answer, whose time is stored under
     * SL_QNAREWARDTIMEL; wrong answers record no time and may be retried.
     */
    private void showQnaDialog() {
        long savedTimeInMillis = StoreM.getLong(ctx, "SL_QNAREWARDTIMEL", 0L);
        Calendar qnaCal = GTimeUtil.getCalendarByTimeInMillis(savedTimeInMillis);
        Calendar todayCal = GTimeUtil.getCurCalendar();

        boolean moreDay = GTimeUtil.moreThanDay(qnaCal, todayCal);

        if (!moreDay) {
            UbigUtil.infoDialog(ctx, getString(R.string.free_charge_qna), getString(R.string.act_point_msg09));
        } else {
            // Bounds shown in the message and used for the random reward; both ends can be paid.
            final int minPoint = 50;
            final int maxPoint = 130;

            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle);
            builder.setTitle(getString(R.string.free_charge_qna));
            builder.setMessage(getString(R.string.act_point_msg19, minPoint, maxPoint));

            final EditText edittext = new EditText(ctx);
            edittext.setHint("A:");
            // Input is capped at 10 characters, single line, with long-press off so text cannot be
            // pasted in from the menu.
            edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            edittext.setSingleLine();
            edittext.setMaxLines(1);
            edittext.setLongClickable(false);
            edittext.setImeOptions(EditorInfo.IME_ACTION_DONE);

            final TextInputLayout inputLayout = new TextInputLayout(ctx);
            inputLayout.addView(edittext);
            inputLayout.setPadding(UbigUtil.transPixelByDip(ctx, 10), UbigUtil.transPixelByDip(ctx, 10), UbigUtil.transPixelByDip(ctx, 10), 0);
            inputLayout.setErrorEnabled(true);

            edittext.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Clears the empty-field error as soon as the user types anything.
                    if (s.length() > 0) inputLayout.setError("");
                }

                public void afterTextChanged(Editable s) {
                }
            });

            builder.setView(inputLayout);
            // Empty listeners are given so the buttons exist and can be fetched after show(); the
            // real handling is set further down.
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.setNeutralButton(getString(R.string.act_point_msg20), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();

            // Listeners are replaced after show() so the dialog stays open on a wrong answer
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty field keeps the dialog open and shows an error under the input
                    // instead of the wrong-answer dialog.
                    if (!"".equals(edittext.getText().toString())) {
                        String inputName = edittext.getText().toString();

                        // The answer must equal the app name string exactly, with case and spaces
                        // included.
                        if (getString(R.string.app_name).equals(inputName)) {

                            // Math.random is in [0, 1), so the result lies in 50..130; for example
                            // 0.5 gives (int)(0.5 * 81) = 40, plus 50 = 90 points.
                            int rewardPoint = (int) (Math.random() * (maxPoint - minPoint + 1)) + minPoint;
                            GPointUtil.addPoint(ctx, rewardPoint);
                            updatePointText();//포인트 갱신

                            // The claim time is saved before the dialog closes, so the next quiz
                            // attempt within a day is refused.
                            StoreM.putLong(ctx, "SL_QNAREWARDTIMEL", GTimeUtil.getCurTimeInMillis());
                            alert.dismiss();
                            UbigUtil.infoDialog(ctx, getString(R.string.free_charge_qna), getString(R.string.point_chared_msg, rewardPoint));
                        } else {
                            UbigUtil.infoDialog(ctx, getString(R.string.act_point_msg21));
                        }
                    } else {
                        inputLayout.setError(getString(R.string.error_field_must_not_be_empty));
                    }
                }
            });

            alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The neutral button only gives a hint and never closes the quiz dialog, since
                    // its listener was replaced after show().
                    UbigUtil.infoDialog(ctx, getString(R.string.app_name) + ": " + getString(R.string.topg_sub_title));
                }
            });
        }
    }


    /**
     * Asks the server for points waiting for this user. A non-zero amount is added locally and
     * then confirmed with confirmPoint; the label is refreshed on every non-null reply. It runs on
     * every onResume and from the refresh item.
     */
    private void fetchPoint() {
        Call<JSONObject> call = RetrofitUtil.getRetrofit(ctx).create(RetrofitService.class).post("getPoint.json", buildPointParams());
        RetrofitUtil.showProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());

                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    Toast.makeText(ctx, getString(R.string.aquery_util_error) + "[Code=101]", Toast.LENGTH_SHORT).show();
                } else {
                    // A missing result object is treated as zero pending points, so nothing is
                    // added or confirmed.
                    int pendingPoints = 0;

                    JSONObject jResult = jsonObject.optJSONObject("result");
                    if (jResult != null) {
                        pendingPoints = jResult.optInt("point", 0);
                    }

                    if (pendingPoints != 0) {
                        GPointUtil.addPoint(ctx, pendingPoints);
                        // Confirmation follows the local add; its reply is not read, and a failure
                        // is only logged.
                        confirmPoint();
                    }
                    updatePointText();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(ctx, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private Map<String, Object> buildPointParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", StoreIDS.get(ctx, -1));
        return params;
    }

    /**
     * Sends the user id to confirmPoint.json after pending points were added; it shows the
     * progress bar again, since fetchPoint has already hidden it.
     */
    private void confirmPoint() {
        Call<JSONObject> call = RetrofitUtil.getRetrofit(ctx).create(RetrofitService.class).post("confirmPoint.json", buildConfirmParams());
        RetrofitUtil.showProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());
                CLog.d("network error reason:" + t.getMessage());
            }
        });
    }

    private Map<String, Object> buildConfirmParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", StoreIDS.get(ctx, -1));
        return params;
    }

    /**
     * Sends the reward type, syncs the device clock from the server time in the reply, then opens
     * the dialog for the type echoed in pMap; the sync happens before the dialog runs its day
     * check.
     */
    private void fetchServerTimeAndReward(final int pointType) {
        Call<JSONObject> call = RetrofitUtil.getRetrofit(ctx).create(RetrofitService.class).post("getCurServerTM_V2.json", buildTypeParams(pointType));
        RetrofitUtil.showProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());

                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    Toast.makeText(ctx, getString(R.string.aquery_util_error) + "[Code=101]", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject jResult = jsonObject.optJSONObject("result");

                    if (jResult == null)
                        Toast.makeText(ctx, getString(R.string.error_server_no_data) + "[rAQSyncCurServerTM]", Toast.LENGTH_SHORT).show();
                    else {
                        long serverTimeMillis = jResult.optLong("cur_ser_tm", -1);

                        // -1 is the optLong fallback for a missing cur_ser_tm, in which case the
                        // clock is left unchanged.
                        if (serverTimeMillis != -1) {
                            UbigUtil.sysncDateTime(ctx, serverTimeMillis, false);
                        }

                        JSONObject jpMap = jResult.optJSONObject("pMap");
                        int type = jpMap.optInt("type", -1);

                        // Types other than the two codes, including the -1 fallback, open no
                        // dialog.
                        switch (type) {
                            case dayFreeType:
                                showVideoRewardDialog();
                                break;

                            case qnaType:
                                showQnaDialog();
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) queryHelper.id(R.id.pbMain).getView());
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(ctx, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only the type is sent here; unlike the other requests, this map has no user id.
     */
    private Map<String, Object> buildTypeParams(final int pointType) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", pointType);
        return params;
    }

    /**
     * Refreshes pending points on each return to the screen and restarts the IGAWorks session when
     * storage permission is held.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fetchPoint();

        if (PermissionUtil.isOwnPermission(this, "android.permission.READ_EXTERNAL_STORAGE"))
            IgawCommon.startSession(ctx);
    }

    /**
     * Ends the IGAWorks session under the same storage check used in onResume, so start and end
     * calls come in pairs.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (PermissionUtil.isOwnPermission(this, "android.permission.READ_EXTERNAL_STORAGE"))
            IgawCommon.endSession();
    }

    /**
     * Handles only requestCodePermission. All granted starts the SDKs and confirms with a toast.
     * Otherwise the denied permissions are explained, and confirming either re-asks through
     * checkServicePermissions or, when no rationale should be shown for the first denied
     * permission, shows a message only.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        List<String> reqPermission = new ArrayList<>();
        int permissionLength = grantResults.length;

        switch (requestCode) {
            case requestCodePermission:

                // Collects every permission the user denied in this round, in the order the system
                // reported them.
                for (int i = 0; i < permissionLength; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        reqPermission.add(permissions[i]);
                    }
                }

                if (reqPermission.size() == 0) {
                    initServicesIfPermitted();
                    Toast.makeText(ctx, getString(R.string.permission_exp_06), Toast.LENGTH_SHORT).show();
                } else {
                    final String[] newPermissions = reqPermission.toArray(new String[reqPermission.size()]);

                    // Only the first denied permission is checked for a rationale, and that one
                    // answer decides what the dialog's confirm button does.
                    boolean openSettings = 0 < newPermissions.length && !PermissionUtil.shouldShowRequestPermissionRationale(this, newPermissions[0]);
                    String permissionNames = "";
                    // Builds explanation text for storage, phone and accounts;
                    // WRITE_EXTERNAL_STORAGE adds no text of its own, so a storage denial is
                    // described once.
                    for (int i = 0; i < newPermissions.length; i++) {
                        String permission = newPermissions[i];
                        if ("android.permission.READ_EXTERNAL_STORAGE".equals(permission)) {
                            permissionNames += getString(R.string.permission_storage_exp_01);
                        } else if ("android.permission.READ_PHONE_STATE".equals(permission)) {
                            permissionNames += getString(R.string.permission_phone_exp_02);
                        } else if ("android.permission.GET_ACCOUNTS".equals(permission)) {
                            permissionNames += getString(R.string.permission_contacts_exp_01);
                        }
                    }

                    final boolean finalOpenSettings = openSettings;
                    new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle)
                            .setCancelable(false)
                            .setMessage(getString(R.string.permission_exp_03) + permissionNames)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog1, int whichButton) {
                                    if (finalOpenSettings) {
                                        new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle)
                                                .setMessage(getString(R.string.permission_exp_05))
                                                .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog1, int whichButton) {
                                                    }
                                                }).show();
                                    } else {
                                        checkServicePermissions();
                                    }
                                }
                            }).show();
                }
                break;
        }
    }

    /**
     * Starts the Tapjoy connection with logging turned on in the connect flags while SDK debug
     * mode is off; the outcome is only logged, and placements may be requested before it finishes.
     */
    private void initTapjoySdk() {
        Hashtable<String, Object> connectFlags = new Hashtable<>();
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");

        Tapjoy.setDebugEnabled(false);
        Tapjoy.connect(getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                CLog.d("탭 조이 연결 성공");
            }

            @Override
            public void onConnectFailure() {
                CLog.d("탭 조이 연결 실패!!!!!");
            }
        });
    }

    /**
     * Tapjoy is told about activity start and stop so it can track the session alongside the
     * activity lifecycle.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Tapjoy.onActivityStop(this);
    }
}
