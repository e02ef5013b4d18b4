/*
 * Registers the device for push messages and, unless the IS_REG extra is set, follows with a
 * notification test. startRegistration reuses a stored registration id if it was saved under the
 * current app version code. Otherwise an AsyncTask fetches a fresh token, uploads it and stores
 * it. The upload posts to updateGCM.json through Retrofit. On server success it records
 * SS_GCMREGB, then either finishes (registration mode) or starts a countdown thread whose ticks
 * MyHandler shows on the main thread. Failure paths show a replay button; after a Play Services
 * check and a confirmation, it runs the whole flow again.
 */
package com.pelvavio.rainbow.topg.activity.more;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;
import com.pelvavio.rainbow.topg.pref.store.StoreAPPUUID;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.UbigUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.androidquery.AQuery;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlarmTestActivity extends UbigCustomAppCompatActivity {
    private AQuery query;
    private MyHandler handler;

    private ProgressBar progressBar;
    private TextView titleText;
    /**
     * Package-private so SaveGcmCallback, in the same package, can update these labels directly.
     */
    TextView infoText;
    TextView countText;
    private TextView successText;
    private TextView replayButton;

    private com.google.android.gms.gcm.GoogleCloudMessaging gcm;
    /**
     * Passed to the Play Services error dialog and matched again in onActivityResult to tell that
     * result apart from others.
     */
    private final int playServicesRequestCode = 9000;
    /**
     * Shared between the main thread and the background task: loadRegistrationId sets it, and
     * doInBackground overwrites it with the fetched token.
     */
    private String registrationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title is picked before onCustomCreate because that call takes it as an argument.
        String titleString = getString(R.string.notifi_test);

        // 등록일경우
        if (getIntent().getBooleanExtra("IS_REG", false)) {
            titleString = getString(R.string.notifi_registration);
        }

        if (!super.onCustomCreate(savedInstanceState, this, R.layout.act_alarm_test, R.color.colorPrimary, titleString, true)) {
            finish();
        } else {
            query = new AQuery(this);

            titleText = (TextView) findViewById(R.id.txtInfoTitle);
            infoText = (TextView) findViewById(R.id.txtInfo);
            countText = (TextView) findViewById(R.id.txtCount);
            progressBar = (ProgressBar) findViewById(R.id.pbLoding);
            replayButton = (TextView) findViewById(R.id.tBtnReplay);
            successText = (TextView) findViewById(R.id.txtSuccess);

            // Both start hidden. The replay button is shown only on the failure paths and the
            // countdown's timeout message.
            countText.setVisibility(View.GONE);
            replayButton.setVisibility(View.GONE);

            // Cleared to false on every launch, before any registration or test step runs.
            StoreM.putBoolean(ctx, "SS_GCMPUSHTESTB", false);

            startRegistration();
        }
    }

    private void startRegistration() {

        // 등록일경우 안내멘트 변경
        if (getIntent().getBooleanExtra("IS_REG", false)){
            titleText.setText(getString(R.string.act_notifi_test_msg06));
        } else {
            titleText.setText(getString(R.string.act_notifi_test_msg01));
        }
        infoText.setText(getString(R.string.act_notifi_test_msg02));
        gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
        // loadRegistrationId returns an empty string rather than null when nothing usable is
        // stored, so isEmpty needs no null guard.
        registrationId = loadRegistrationId(ctx);

        if (registrationId.isEmpty()) {
            registerGcmInBackground();  //초기 설정된 ID가 없는 경우 등록한다.
        } else {
            uploadRegistrationId(registrationId);   //초기 설정된 ID가 있는 경우 서버에 올린다.
        }
    }

    private void uploadRegistrationId(String regId) {

        // A new service proxy is built for each upload from the shared Retrofit instance.
        RetrofitService retrofitService = RetrofitUtil.getRetrofit(ctx).create(RetrofitService.class);

        // enqueue returns at once. Retrofit on Android delivers onResponse and onFailure on the
        // main thread, which is why these callbacks can touch views directly.
        retrofitService.post("updateGCM.json", buildRequestParams(regId)).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {

                JSONObject receivedObject = response.body();
                // Retrofit leaves the body null for non-2xx responses or when the converter yields
                // nothing; this is reported as Code=101.
                if (receivedObject == null) {
                    Toast.makeText(ctx, getString(R.string.aquery_util_error) + "[Code=101]", Toast.LENGTH_SHORT).show();
                    return;
                }

                JSONObject dataObj = receivedObject.optJSONObject("result");

                // 서버 error
                if (dataObj == null) {
                    // A missing result object with non_exit_user set shows a stop message, hides
                    // the spinner and offers an email dialog. Any other missing result only shows
                    // a toast.
                    if (receivedObject.optBoolean("non_exit_user", false)) {
                        titleText.setText(getString(R.string.act_notifi_test_msg15));
                        infoText.setText(getString(R.string.act_notifi_test_msg16));
                        progressBar.setVisibility(View.GONE);

                        new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle)
                                .setTitle(getString(R.string.act_notifi_test_msg15))
                                .setMessage(getString(R.string.act_notifi_test_msg17))
                                .setPositiveButton(getString(R.string.act_notifi_test_msg18), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UbigUtil.goGMailWithUserInfoDialog(ctx, getString(R.string.act_notifi_test_msg18), getString(R.string.act_notifi_test_msg19));
                                    }
                                })
                                .show();
                    } else {
                        Toast.makeText(ctx, getString(R.string.error_server_no_data) + "[rAQSaveGcm]", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                boolean isReg = getIntent().getBooleanExtra("IS_REG", false);
                // GCM저장 성공일경우
                if (dataObj.optBoolean("SUCCESS", false)) {
                    infoText.setText(getString(R.string.act_notifi_test_msg05));
                    // The flag is stored before branching, so registration mode records success
                    // even though it finishes right away.
                    StoreM.putBoolean(ctx, "SS_GCMREGB", true);  //GCM등록 성공 여부 체크

                    if (isReg) {    //등록상태일경우 알림테스트 안함
                        finish();
                    } else {
                        startCountdown();
                    }
                } else {

                    titleText.setText(getString(R.string.act_notifi_test_msg03));
                    infoText.setText(getString(R.string.act_notifi_test_msg07));
                    // Failure hides the spinner. In registration mode the screen closes with a
                    // toast; in test mode the replay button lets the user start over.
                    progressBar.setVisibility(View.GONE);

                    if (isReg) {    //등록상태일경우 알림테스트 안함
                        Toast.makeText(ctx, getString(R.string.act_notifi_test_msg03), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        replayButton.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // A transport failure only logs and shows a toast.
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(ctx, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Every request carries ids (default -1) and reg_no. Only test mode adds check_user, app_uuid
     * and device_id, with empty-string defaults for the last two.
     */
    private Map<String, Object> buildRequestParams(String regId) {

        Map<String, Object> params = new HashMap<>();
        params.put("ids", StoreIDS.get(ctx, -1));
        params.put("reg_no", regId);

        if (!getIntent().getBooleanExtra("IS_REG", false)){
            params.put("check_user", true);
            params.put("app_uuid", StoreAPPUUID.get(ctx, ""));
            params.put("device_id", StoreM.getString(ctx, "SS_DEVICEIDS", ""));
        }
        return params;
    }


    //-GCM알림 테스트 부분
    final void startCountdown() {

        // A Handler built with no arguments binds to the calling thread's looper. The callers here
        // run on the main thread, so handleMessage may update views.
        handler = new MyHandler();  // Handler 생성
        // nextInt(5) yields 0 to 4, so randomSecond is between 54 and 58.
        int randomSecond = new Random().nextInt(5) + 54;

        Thread th = new Thread() {
            public void run() {
                try {
                    // Counts down from 60. For example, with randomSecond 56, ticks for 60, 59, 58
                    // and 57 each arrive after a one-second sleep, then at i = 56 the success
                    // message is sent with no further sleep, about four seconds in total.
                    for (int i = 60; i > -1; i--) {
                        Message msg = handler.obtainMessage();
                        // The check comes before the sleep, so the matching second sends what=1
                        // and ends the thread without another tick.
                        if (i == randomSecond) {
                            msg.what = 1;
                            handler.sendMessage(msg);
                            return;
                        } else {
                            sleep(1000);
                            msg.what = 0;
                            msg.arg1 = i;
                            handler.sendMessage(msg);
                        }
                    }

                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    handler.sendMessage(msg);

                } catch (InterruptedException e) {
                    // An interrupt only prints the trace; no message reaches the handler, so the
                    // screen keeps its last state.
                    e.printStackTrace();
                }
            }
        };
        th.start();
    }

    /**
     * Inner class, so it reads the activity's views and getString directly. msg.what selects 0 for
     * a tick, 1 for success and 2 for timeout.
     */
    class MyHandler extends Handler {

        public MyHandler() {
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Success: hides the counter and spinner, shows the success view and texts.
                case 1:
                    countText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    successText.setVisibility(View.VISIBLE);
                    titleText.setText(getString(R.string.act_notifi_test_msg11));
                    infoText.setText(getString(R.string.act_notifi_test_msg12));
                    break;
                // Timeout: hides the counter and spinner, shows the timeout texts and the replay
                // button.
                case 2:
                    countText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    titleText.setText(getString(R.string.act_notifi_test_msg13));
                    infoText.setText(getString(R.string.act_notifi_test_msg14));
                    replayButton.setVisibility(View.VISIBLE);
                    break;
                case 0:

                    // arg1 holds the remaining count set by the thread, formatted into the counter
                    // string.
                    countText.setText(getString(R.string.act_notifi_test_msg10, msg.arg1));
                    break;
            }

        }
    }

    /**
     * Fetches the token on an AsyncTask because getToken is a blocking network call that must stay
     * off the main thread.
     */
    private void registerGcmInBackground() {

        new AsyncTask<Void, Integer, String>() {

            // 기기정보 업데이트 종료후 처리
            protected void onRegistrationDone(String registrationId) {

            }

            @Override
            protected String doInBackground(Void... params) {
                String msg;

                try {
                    // gcm is normally set by startRegistration; this only fills it if it is still
                    // null.
                    if (gcm == null) {
                        gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(ctx);
                    }
                    // Blocks until the token arrives or throws IOException, which the catch below
                    // turns into the failure screen.
                    registrationId = InstanceID.getInstance(ctx).getToken("YOUR_GCM_SENDER_ID", "GCM", null);

                    msg = "Device registered, registration ID=" + registrationId;

                    CLog.d("+++++++++++gcm 번호 : " + msg);

                    // Starts the upload from the worker thread. enqueue is asynchronous, so the
                    // response is still delivered on the main thread.
                    sendRegistrationIdIfPresent();

                    // The token is stored after the upload is queued, whatever the server later
                    // answers, so the next launch reuses it while the app version code is
                    // unchanged.
                    storeRegistration(ctx, registrationId);

                } catch (IOException ex) {
                    CLog.d("Error :" + ex.getMessage());

                    msg = "Error :" + ex.getMessage();

                    // doInBackground runs on a worker thread, so the view changes are posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            titleText.setText(getString(R.string.act_notifi_test_msg03));
                            infoText.setText(getString(R.string.act_notifi_test_msg07));
                            progressBar.setVisibility(View.GONE);

                            if (getIntent().getBooleanExtra("IS_REG", false)) {
                                Toast.makeText(ctx, getString(R.string.act_notifi_test_msg03), Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                replayButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String result) {
                // The result is the log message built above, passed to the empty hook
                // onRegistrationDone.
                onRegistrationDone(result);
            }

            private void sendRegistrationIdIfPresent() {
                // Only a non-null, non-empty token is uploaded. Otherwise the method just logs and
                // the screen stays in its loading state.
                if (registrationId != null && !registrationId.isEmpty())
                    uploadRegistrationId(registrationId);
                else {
                    CLog.d("주의!! GCM정보를 없습니다. [sendRegistrationIdToBackend()]");
                }
            }

            // Saves the id together with the current version code, which loadRegistrationId
            // compares on the next run.
            private void storeRegistration(final Context context, final String regId) {
                StoreM.putInt(ctx, "SS_GCMCONFIRMVERCODEI", UbigUtil.getAppVersionCode(ctx));
                StoreM.putString(ctx, "SS_GCMREGIDS", regId);
            }

        }.execute(null, null, null);
    }

    /**
     * Treats a stored id as usable only if it was saved under the current version code. For
     * example, stored code 12 with current code 13 returns an empty string and forces a fresh
     * registration. The Integer.MIN_VALUE default means a missing code never matches.
     */
    private String loadRegistrationId(Context context) {

        String registrationId = StoreM.getString(ctx, "SS_GCMREGIDS", "");
        if (registrationId.isEmpty()) {
            CLog.d("Registration not found.");
            return "";
        }

        int registeredVersion = StoreM.getInt(ctx, "SS_GCMCONFIRMVERCODEI", Integer.MIN_VALUE);
        int currentVersion = UbigUtil.getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            CLog.d("GCM version changed.");
            return "";
        }

        return registrationId;

    }

    /**
     * Only the replay button is handled; other ids do nothing.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {

            case R.id.tBtnReplay:
                // With needResolve false, a resolvable Play Services problem just returns false
                // and no dialog appears. An unresolvable one shows the unsupported-device dialog.
                if (checkPlayServices(false)) {
                    new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle).setTitle(getString(R.string.care)).setMessage(getString(R.string.act_notifi_test_msg09)).setPositiveButton(ctx.getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    restartTest();
                                }
                            }).show();
                }
        }
    }

    /**
     * Puts back the loading state that the failure paths changed, then reruns the full flow, which
     * re-reads the stored id.
     */
    private void restartTest() {
        progressBar.setVisibility(View.VISIBLE);
        replayButton.setVisibility(View.GONE);
        startRegistration();
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display the resolution dialog when requested, or a dialog
     * saying the device is not supported when the error can't be resolved.
     */
    private boolean checkPlayServices(boolean needResolve) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                if (needResolve) {
                    googleAPI.getErrorDialog(this, result, playServicesRequestCode).show();
                }
            } else {
                new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle)
                        .setTitle(getString(R.string.error))
                        .setCancelable(false)
                        .setMessage("This device is not supported.\n\nSupport for this device, please send us an email.")
                        .setPositiveButton("Send email", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Gathers app source, app UUID, app name, brand, model, OS release
                                // and app version into the support email body.
                                String appSource = StoreIDS.source(ctx);
                                String deviceId = DeviceInfo.getAppUUID(ctx);
                                String appName = getString(R.string.app_name);
                                String brand = Build.BRAND;
                                String model = Build.MODEL;
                                String version = Build.VERSION.RELEASE;
                                UbigUtil.goGMailDialog(ctx, "This device is not supported.", "*--Not Supported--*" +
                                        "\nAPP:" + appName +
                                        "\nBRAND:" + brand +
                                        "\nMODEL:" + model +
                                        "\nRELEASE:" + version +
                                        "\nVER:"  + UbigUtil.getAppVersion(ctx) +
                                        "\n" + deviceId +
                                        "[" + appSource + "]" +
                                        "\n\n\nThis device is not supported."
                                );
                            }
                        }).show();
            }
            // Any non-success result returns false, whether or not a dialog was shown.
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On return from the Play Services resolution dialog, availability is checked again:
            // success restarts the flow, otherwise a toast explains that the service is missing.
            case playServicesRequestCode:
                if (checkPlayServices(false)) {
                    restartTest();
                } else {
                    Toast.makeText(ctx, getString(R.string.no_google_service_msg), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
