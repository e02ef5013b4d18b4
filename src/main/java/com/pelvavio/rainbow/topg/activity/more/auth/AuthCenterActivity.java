/*
 * A phone-number verification screen. On create it picks one of three sets of explanation image
 * URLs by device language, shows them in a ViewPager with a circle indicator, and asks the server
 * whether this account is already verified. The answer sets the three-state authenticated field,
 * switches the status text and the Digits button's visibility, and is cached in StoreM under
 * SU_MYAUTHB. Button clicks are ignored until that first answer arrives; after it, a one-step
 * dialog and a confirmation dialog end by clicking the button programmatically. A successful
 * Digits callback strips plus signs from the phone number, posts it with the device id, and on
 * success reloads the status.
 */
package com.pelvavio.rainbow.topg.activity.more.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.com.component.OnDialogReceiveListener;
import com.pelvavio.rainbow.topg.com.component.OnDigitsOneStepClickListener;
import com.pelvavio.rainbow.topg.com.dialog.AuthOneStepDialog;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.framework.DigitsRegisterButton;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.UbigUtil;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthCenterActivity extends UbigCustomAppCompatActivity {

    /**
     * Static and assigned in onCreate to the current instance; the save callback shows its dialog
     * and failure toast through it.
     */
    private static Context activityContext;

    protected AQuery query;

    /**
     * Each language set has four URLs; the adapter's page count is taken from the array length, so
     * the pager shows four pages.
     */
    protected static final String[] explanImagesDefault = {
            "http://i.imgur.com/b718Qv3.png",
            "http://i.imgur.com/ZmghSUA.png",
            "http://i.imgur.com/6gvIG2t.png",
            "http://i.imgur.com/c9JeBUq.png"
    };

    protected static final String[] explanImagesKo = {
            "http://i.imgur.com/whSfO1b.png",
            "http://i.imgur.com/qJr3xdw.png",
            "http://i.imgur.com/U2ugfr1.png",
            "http://i.imgur.com/AoaFyCT.png"
    };

    protected static final String[] explanImagesJa = {
            "http://i.imgur.com/MFZmwT2.png",
            "http://i.imgur.com/HdPGmM1.png",
            "http://i.imgur.com/U1a7Ath.png",
            "http://i.imgur.com/22OLzXg.png"
    };

    protected AuthCenterExplanFragmentAdapter pagerAdapter;
    protected ViewPager viewPager;
    protected PageIndicator pageIndicator;

    /**
     * null means the server has not answered yet; showAuthenticated and showNotAuthenticated set
     * it to true or false.
     */
    Boolean authenticated = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showActionBar = true;
        boolean ret = super.onCustomCreate(savedInstanceState, this, R.layout.act_auth_center, R.color.colorPrimary, getString(R.string.oauth_center), showActionBar);
        if ( !ret ) {
            finish();
            return;
        }

        query = new AQuery(this);
        activityContext = this;

        // Any language other than ko or ja falls back to the default set.
        String[] explanImages = explanImagesDefault;
        String deviceLanguage = DeviceInfo.getDeviceLanguages(ctx, true);
        if ("ko".equals(deviceLanguage)) {
            explanImages = explanImagesKo;
        } else if ("ja".equals(deviceLanguage)) {
            explanImages = explanImagesJa;
        }

        pagerAdapter = new AuthCenterExplanFragmentAdapter(getSupportFragmentManager(), explanImages);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator = indicator;
        indicator.setViewPager(viewPager);

        // The indicator sizes are in dp converted to pixels, e.g. at density 2.0 the radius
        // becomes 10 px and the stroke 2 px.
        final float density = getResources().getDisplayMetrics().density;
        indicator.setRadius(5 * density);
        indicator.setPageColor(0xFF5D5D5D);
        indicator.setFillColor(UbigUtil.getColor(ctx, R.color.colorPrimaryDark));
        indicator.setStrokeWidth(1 * density);

        // The request is asynchronous, so authenticated stays null, and the click guard below
        // stays active, until the response is handled.
        loadAuthInfo();

        DigitsRegisterButton digitsButton = (DigitsRegisterButton) findViewById(R.id.auth_button);
        digitsButton.setAuthTheme(R.style.CustomDigitsTheme);
        digitsButton.setBackgroundResource(R.drawable.sel_accent_accent);
        digitsButton.setTextColor(UbigUtil.getColor(ctx, R.color.white));
        digitsButton.setOnDigitsOneStepClickListener(new OnDigitsOneStepClickListener() {
            @Override
            public void click() {
                // Ignores taps until the status is known, including when the status request failed
                // or returned no body.
                if (authenticated == null) {
                    return;
                }

                // The confirmation dialog is built only when the one-step dialog calls back
                // through receive.
                new AuthOneStepDialog(ctx, new OnDialogReceiveListener() {
                    @Override
                    public void receive(Object object) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle);
                        builder.setTitle(getString(R.string.act_auth_msg06)).setMessage(getString(R.string.act_auth_msg07)).setPositiveButton(getString(R.string.act_auth_msg08), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Makes the button clickable and triggers its click handling from
                                // code, after the user has confirmed.
                                DigitsRegisterButton button = ((DigitsRegisterButton) findViewById(R.id.auth_button));
                                button.setClickable(true);
                                button.performClick();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel only dismisses the dialog; nothing is sent.
                                return;
                            }
                        });
                        builder.show();
                    }
                }).show();
            }
        });

        /* the listener to be authenticated by twitter's digit library. */
        digitsButton.setCallback(new AuthCallback() {
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                if (phoneNumber == null) {
                    // fall back to the session's phone number
                    phoneNumber = session.getPhoneNumber();
                }

                // If neither the callback argument nor the session gives a number, a toast is
                // shown and no server call is made.
                if (phoneNumber == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.act_auth_msg09), Toast.LENGTH_SHORT).show();
                    return;

                } else {
                    // Removes every plus sign, e.g. "+15550001234" becomes "15550001234".
                    phoneNumber = phoneNumber.replaceAll("[+]", "");
                }

                saveAuthInfo(phoneNumber);
            }

            @Override
            public void failure(DigitsException exception) {
                // A failed verification is only logged; the screen shows no message.
                Log.d("Digits", "Sign in with Digits failure", exception);
            }
        });
    }

    /** 인증 여부를 서버에서 조회한다. */
    private void loadAuthInfo() {
        // Posts only the ids value and shows the shared progress bar, which both callbacks hide.
        RetrofitService service = RetrofitUtil.getRetrofit(ctx).create(RetrofitService.class);

        Call<JSONObject> authInfoCall = service.post("getAuthInfo.json", buildAuthInfoParams());

        ProgressBar pb = (ProgressBar) query.id(R.id.pbMain).getView();
        RetrofitUtil.showProgressBar(pb);

        Callback<JSONObject> callback = new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                ProgressBar pb = (ProgressBar) query.id(R.id.pbMain).getView();
                RetrofitUtil.hideProgressBar(pb);

                JSONObject json = response.body();

                // On a null body this returns before SU_MYAUTHB is written and authenticated is
                // left unchanged, so on first load clicks stay ignored.
                if (json == null) {
                    Toast.makeText(ctx, getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A response without a result object, or with auth missing or false, counts as not
                // verified.
                JSONObject jData = json.optJSONObject("result");
                if (jData == null) {
                    showNotAuthenticated();

                } else {
                    if (jData.optBoolean("auth", false)) {
                        showAuthenticated();

                    } else {
                        showNotAuthenticated();
                    }
                }

                // Both branches above set authenticated, so it is non-null when it is unboxed and
                // stored here.
                StoreM.putBoolean(ctx, "SU_MYAUTHB", authenticated);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable e) {
                // A network failure leaves authenticated and the cached flag as they were.
                ProgressBar pb = (ProgressBar) query.id(R.id.pbMain).getView();
                RetrofitUtil.hideProgressBar(pb);

                CLog.d("network error reason:" + e.getMessage());

                Toast.makeText(ctx, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        };

        authInfoCall.enqueue(callback);
    }

    private Map<String, Object> buildAuthInfoParams() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ids", StoreIDS.get(ctx, -1));
        return map;
    }

    /** 미인증 상태 */
    private void showNotAuthenticated() {
        authenticated = false;

        query.id(R.id.txtMyCert).text(getString(R.string.not_the_auth));
        // The button stays visible only while the account is unverified, since verifying is its
        // only use here.
        query.id(R.id.auth_button).visible();
    }

    /** 인증 상태.  */
    private void showAuthenticated() {
        authenticated = true;

        query.id(R.id.txtMyCert).text(getString(R.string.the_auth));
        // invisible hides the button but keeps its space in the layout.
        query.id(R.id.auth_button).invisible();
    }

    @Override
    protected void onResume() {
        // Applied on every resume, before super.onResume, so the soft keyboard stays hidden
        // whenever the screen returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        super.onResume();
    }

    /**
     * Digit 인증 여부를 확인 후 서버에 저장 처리한다.
     * @param phoneNumber Digit 인증된 전화번호
     */
    private void saveAuthInfo(String phoneNumber) {
        RetrofitService service = RetrofitUtil.getRetrofit(ctx).create(RetrofitService.class);

        // Sends ids, the device id and the cleaned phone number in one request.
        Call<JSONObject> saveAuth = service.post("saveMyAuthInfo.json", buildSaveAuthParams(phoneNumber));

        ProgressBar pb = (ProgressBar) query.id(R.id.pbMain).getView();
        RetrofitUtil.showProgressBar(pb);

        Callback<JSONObject> callback = new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                ProgressBar pb = (ProgressBar) query.id(R.id.pbMain).getView();
                RetrofitUtil.hideProgressBar(pb);

                JSONObject json = response.body();
                if (json == null) {
                    Toast.makeText(ctx, getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject jData = json.optJSONObject("result");
                // A body without a result object shows a tagged toast; the status is not reloaded.
                if (jData == null) {
                    Toast.makeText(ctx, getString(R.string.error_server_no_data) + "[rAQSaveMyAuthInfo]", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (jData.optBoolean("SUCCESS", false)) {
                    // On success, the info dialog is shown and loadAuthInfo runs again, so the
                    // status text, button visibility and cached flag come from the server rather
                    // than being set locally.
                    UbigUtil.infoDialog(activityContext, getString(R.string.auth), getString(R.string.act_auth_msg11));
                    // 인증 처리후 리로드
                    loadAuthInfo();

                } else {
                    // SUCCESS missing or false leads here and leaves the current status untouched.
                    Toast.makeText(activityContext, getString(R.string.act_auth_msg15), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable e) {
                ProgressBar pb = (ProgressBar) query.id(R.id.pbMain).getView();
                RetrofitUtil.hideProgressBar(pb);

                CLog.d("network error reason:" + e.getMessage());

                Toast.makeText(ctx, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        };

        saveAuth.enqueue(callback);
    }

    private Map<String, Object> buildSaveAuthParams(String phoneNumber) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ids", StoreIDS.get(ctx, -1));
        map.put("device_id", DeviceInfo.deviceID(ctx));
        map.put("phone_no", phoneNumber);
        return map;
    }
}
