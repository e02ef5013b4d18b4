/*
 * Runs the app's launch sequence. It moves legacy preference values into the StoreM, StoreIDS and
 * StoreAPPUUID stores, starts the ad manager, and then walks a chain of checks before handing off
 * to SubMainActivity. Each step either stops the chain with a dialog or finish(), or moves on
 * directly or through startActivityForResult, and onActivityResult dispatches on the request-code
 * fields to resume it. Users without the SS_YAKAGREEV1B flag go through checkAppInfoAndReport and
 * YakActivity, users with it through checkFirstInfo, checkAppVersion and checkPassword, and both
 * paths meet at checkGcmVersion. Network calls run asynchronously, AQuery for the maintenance
 * check and Retrofit for the rest, and their callbacks continue the chain.
 */
package com.pelvavio.rainbow.topg;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.pelvavio.rainbow.topg.activity.com.PasswordActivity;
import com.pelvavio.rainbow.topg.activity.com.YakActivity;
import com.pelvavio.rainbow.topg.activity.more.AlarmTestActivity;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.PrefBlindDate;
import com.pelvavio.rainbow.topg.pref.PrefLimit;
import com.pelvavio.rainbow.topg.pref.PrefPoint;
import com.pelvavio.rainbow.topg.pref.PrefSetting;
import com.pelvavio.rainbow.topg.pref.PrefTime;
import com.pelvavio.rainbow.topg.pref.PrefUser;
import com.pelvavio.rainbow.topg.pref.store.StoreAPPUUID;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.GTimeUtil;
import com.pelvavio.rainbow.topg.util.PermissionUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;
import com.mocoplex.adlib.AdlibAdViewContainer;
import com.mocoplex.adlib.AdlibConfig;
import com.mocoplex.adlib.AdlibManager;
import com.mocoplex.adlib.dlg.AdlibDialogAdListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no step state besides the request codes, viewFinder and adlibManager; how far the launch
 * chain has gone is carried by the stored flags and by which activity result comes back.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Same object as this, kept as a field so the anonymous listeners and callbacks below can pass
     * the activity as a Context without writing MainActivity.this.
     */
    private final Context context = this;
    /**
     * The request codes must stay distinct because onActivityResult switches on them; as private
     * final int fields with constant initializers they are compile-time constants and can serve as
     * case labels.
     */
    private final int requestSubMain = 120;
    private final int requestPassword = 130;

    private final int requestVerify = 140;

    private final int requestMarketUpdate = 200;
    private final int requestYak = 300;
    private final int requestAlarmTest = 400;

    private final int requestFirstInfoResult = 500;

    /**
     * Used only for the storage permission request; onRequestPermissionsResult ignores any other
     * code.
     */
    private final int requestPermission  =101;

    /**
     * Created in onCreate before requestSystemCheck, which needs it for the ajax call; the
     * Retrofit callbacks also use it to find the pbMain progress bar.
     */
    AQuery viewFinder;

    @Override
    protected void onResume() {
        // adlibManager is assigned in onCreate, which Android runs before onResume, so the field
        // is set by the time this forwards to it.
        adlibManager.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        adlibManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adlibManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        CLog.setUseLog(false);

        viewFinder = new AQuery(context);

        // The settings preferences hold the legacy values that the steps below copy into StoreM.
        SharedPreferences prefs = PrefSetting.getPreferences(context);

        // Copies the legacy APPUUID into StoreAPPUUID only while StoreAPPUUID is still empty, so
        // an existing stored value is never overwritten; when neither source has one,
        // DeviceInfo.getAppUUID is called and its return value is not used here.
        if ("".equals(StoreAPPUUID.get(context, ""))){
            if (!"".equals(prefs.getString("APPUUID",""))){
                StoreAPPUUID.save(context, prefs.getString("APPUUID",""));
            }else {
                //get UUID
                DeviceInfo.getAppUUID(context);
            }
        }

        // Moves the legacy agreement flag into StoreM and clears it, so this block runs once;
        // afterwards only SS_YAKAGREEV1B decides the agreed path in checkPermissionAndAgreement.
        if(prefs.getBoolean("YAKAGREEV1", false)) {
            StoreM.putBoolean(context, "SS_YAKAGREEV1B", true);
            SharedPreferences.Editor editor = PrefSetting.getEditor(context);
            editor.putBoolean("YAKAGREEV1", false);
            editor.commit();
        }

        //YAKAGREEV1B 동의 전 데이터를 로컬 디바이스 저장소에 저장하는 로직 실행. 중지 관련 로직
        if(StoreM.getBoolean(context, "SS_YAKAGREEV1B", false)) {

            // The copy below runs while SS_DEVICEIDS is empty; if the legacy DEVICEID is itself
            // empty, SS_DEVICEIDS stays empty and every value is copied again on the next launch.
            // Defaults follow the legacy ones, for example BLINDDATECOUNT falls back to 5.
            if ("".equals(StoreM.getString(context, "SS_DEVICEIDS", ""))) {
                //동의 하고 ids가 해당 장치에 저장되지 않았다면 저장
                StoreM.putBoolean(context, "SS_ACTIVITYB", prefs.getBoolean("ACTIVITYB", true));
                StoreM.putString(context, "SS_DEVICEIDS", prefs.getString("DEVICEID", ""));
                StoreM.putBoolean(context, "SS_EVSYSCOMPLITEB", prefs.getBoolean("EVSYSCOMPLITE", false));
                StoreM.putBoolean(context, "SS_COMPLAINTSB", prefs.getBoolean("COMPLAINTS", false));
                StoreM.putLong(context, "SS_COMPLAINTSDATEL", prefs.getLong("COMPLAINTSDATE", 0));
                StoreM.putBoolean(context, "SS_EVSYSPOINTCOMPLITEB", prefs.getBoolean("EVSYSPOINTCOMPLITE", false));
                StoreM.putFloat(context, "SS_NEWAPPVERF", prefs.getFloat("NEWAPPVER", -1));
                StoreM.putBoolean(context, "SS_SYSTEMCHECKB", prefs.getBoolean("SYSTEMCHECK", false));
                StoreM.putLong(context, "SS_SYSTEMCHECKSTARTDATEL", prefs.getLong("SYSTEMCHECKSTARTDATE", 0));
                StoreM.putString(context, "SS_GCMREGIDS", prefs.getString("GCMREGID", ""));
                // With Integer.MIN_VALUE as the default, checkGcmVersion finds no match with any
                // real version code when no confirmed code was ever stored.
                StoreM.putInt(context, "SS_GCMCONFIRMVERCODEI", prefs.getInt("GCMCONFIRMVERCODE", Integer.MIN_VALUE));

                StoreM.putBoolean(context, "SS_GCMREGB", prefs.getBoolean("GCMREG", false));
                StoreM.putBoolean(context, "SS_GCMPUSHTESTB", prefs.getBoolean("GCMPUSHTEST", false));

                StoreM.putLong(context, "SS_SAVELOGINL", prefs.getLong("SAVELOGINL", 0));

                SharedPreferences pU = PrefUser.getPreferences(context);

                StoreM.putString(context, "SU_COUNTRYCODES", pU.getString("COUNTRYCODE", ""));
                StoreM.putInt(context, "SU_AGEI", pU.getInt("AGE", -1));
                StoreM.putString(context, "SU_LOCALS", pU.getString("LOCAL", ""));
                StoreM.putString(context, "SU_FAVTYPES", pU.getString("FAV_TYPE", ""));

                StoreM.putBoolean(context, "SU_MYAUTHB", pU.getBoolean("MYAUTHB", false));

                SharedPreferences pP = PrefPoint.getPreferences(context);

                StoreM.putInt(context, "SU_POINTI", pP.getInt("POINT", 0));

                // These SL_ keys are read from the PrefUser preferences (pU), not PrefLimit; the
                // PrefLimit values start after pL is opened.
                StoreM.putLong(context, "SL_LASTSENDTIMEL", pU.getLong("LASTSENDTIME", -1));
                StoreM.putBoolean(context, "SL_STOPINGB", pU.getBoolean("STOPING", false));
                StoreM.putBoolean(context, "SL_STOPFOREVERB", pU.getBoolean("STOPFOREVER", false));
                StoreM.putString(context, "SL_STOPFOREVERREASONS", pU.getString("STOPFOREVERREASON", ""));
                StoreM.putInt(context, "SL_STOPCNTI", pU.getInt("STOPCNT", 0));

                SharedPreferences pL = PrefLimit.getPreferences(context);

                StoreM.putLong(context, "SL_PHOTOSENDTIMEL", pL.getLong("PHOTOSENDTIME", 0));
                StoreM.putInt(context, "SL_PHOTOSENDCNTI", pL.getInt("PHOTOSENDCNT", 0));
                StoreM.putLong(context, "SL_MSGRESENDLIMITTIMEL", pL.getLong("MSGRESENDLIMITTIME", 0));
                StoreM.putLong(context, "SL_MSGRECONLIMITTIMEL", pL.getLong("MSGRECONLIMITTIME", 0));
                StoreM.putLong(context, "SL_MEGAPHONEREPLYTIMEL", pL.getLong("MEGAPHONEREPLYTIME", 0));
                StoreM.putInt(context, "SL_MEGAPHONEREPLYCNTI", pL.getInt("MEGAPHONEREPLYCNT", 0));
                StoreM.putLong(context, "SL_ADVIDEOREWARDTIMEL", pL.getLong("ADVIDEOREWARDTIME", 0));
                StoreM.putLong(context, "SL_QNAREWARDTIMEL", pL.getLong("QNAREWARDTIME", 0));
                StoreM.putBoolean(context, "SL_PASSBLINDDATEB", pL.getBoolean("PASSBLINDDATE", false));
                StoreM.putInt(context, "SL_BLINDDATECOUNTI", pL.getInt("BLINDDATECOUNT", 5));
                StoreM.putBoolean(context, "SL_USEINSTALLIMITB", pL.getBoolean("USEINSTALLIMIT", false));
                StoreM.putLong(context, "SL_INSTALLINITTML", pL.getLong("INSTALLINITTM", 0));

                // Only one blind-date value is carried over from PrefBlindDate.
                SharedPreferences pBD = PrefBlindDate.getPreferences(context);
                StoreM.putLong(context, "SBD_LASTAPPLYTIMEL", pBD.getLong("LASTAPPLYTIME", 0));
            }

            // The IDS move is separate from the copy above and runs whenever StoreIDS holds -1;
            // after a move the legacy key is removed, so a later launch finds -1 in PrefUser and
            // does nothing.
            if (StoreIDS.get(context, -1) == -1) {
                int preIds = PrefUser.getPreferences(context).
                        getInt("IDS", -1);
                if (-1 != preIds) {
                    //Pre데이터와는 달리 Local Device 데이터가 정상면 그 값을 Local Device 데이터에 쓰고 Pre데이터를 지운다.
                    StoreIDS.save(context, preIds);

                    SharedPreferences.Editor editor = PrefUser.getEditor(context);
                    editor.remove("IDS");
                    editor.commit();
                }
            }
        }

        // Must be created before initAdlib, whose setAdlibKey call goes through this field, and
        // before any of the lifecycle or ad wrappers are used.
        this.adlibManager = new AdlibManager();
        this.adlibManager.onCreate(this);
        initAdlib();
        //기존 메시지 클리어
        {
            NotificationManager nM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes any notification currently shown under each of these ids when the app
            // starts.
            nM.cancel(100);
            nM.cancel(300);
            nM.cancel(1210);
            nM.cancel(1220);
            nM.cancel(200);
            nM.cancel(600);
        }

        // The request is asynchronous, so the check below reads the stored flag as an earlier
        // response left it, not the result of this request.
        requestSystemCheck();

        // Example: if differenceHour returns 2 for the stored start time, the dialog shows and
        // onCreate returns without reaching checkPermissionAndAgreement; if it returns 5, the flag
        // and start time are cleared and the launch continues.
        if(StoreM.getBoolean(context, "SS_SYSTEMCHECKB", false)) {
            //true 점검 중
            long systemCheckStartTime = StoreM.getLong(context, "SS_SYSTEMCHECKSTARTDATEL", 0);

            Calendar lastCheckDate = GTimeUtil.getCurCalendar();
            Calendar curDate = GTimeUtil.getCurCalendar();

            lastCheckDate.setTimeInMillis(systemCheckStartTime);

            CLog.d("점검시간 차이 : " + GTimeUtil.differenceHour(curDate, lastCheckDate));
            if(GTimeUtil.differenceHour(curDate, lastCheckDate) <= 3) {
                //3시간 이내는 점검중 으로 간주 하고 경고를 띄운다.
                UbigUtil.infoDialog(context,
                        context.getString(R.string.act_main_msg02_title),
                        context.getString(R.string.act_main_msg02));
                // Returning here leaves the activity on the maintenance dialog; nothing in this
                // class resumes the chain afterwards.
                return;

            }else {
                //오래된 정보는 로컬에서 해제 한다. 3시간 이후는 점검중 아님으로 판단.
                StoreM.putBoolean(context, "SS_SYSTEMCHECKB", false);
                StoreM.putLong(context, "SS_SYSTEMCHECKSTARTDATEL", 0);
            }
        }

        checkPermissionAndAgreement();
    }

    /**
     * Every retry comes back to this check. On Android M and later it first requires both storage
     * permissions, then chooses the flow by SS_YAKAGREEV1B: agreed users need a stored IDS other
     * than -1 and a non-empty APPUUID before checkFirstInfo, and others go to
     * checkAppInfoAndReport.
     */
    private void checkPermissionAndAgreement(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The flag is true only when both READ and WRITE external storage are granted; if
            // either is missing, both are requested.
            boolean hasReadExternalStoragePermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            if (!hasReadExternalStoragePermission) {

                String denidPermissionNames = "";
                List<String> requestPermissionList = new ArrayList<>();

                if (!hasReadExternalStoragePermission) {
                    requestPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    requestPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    denidPermissionNames += "\n\u25cf" + getString(R.string.upper_storage);
                }
                //바로 권한 요청시키기 보다는 선택을 요구해 본다.
                new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                        .setCancelable(false)
                        .setMessage(getString(R.string.permission_exp_01, denidPermissionNames))
                        .setPositiveButton(getString(R.string.oppen_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, requestPermission);
                            }
                        })
                        .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                // The chain stops here and resumes only through onRequestPermissionsResult.
                return;
            }
        }

        if(StoreM.getBoolean(context, "SS_YAKAGREEV1B", false)) {
            String appUUID = StoreAPPUUID.get(context, "");
            int ids = StoreIDS.get(context, -1);
            boolean activityB = StoreM.getBoolean(context, "SS_ACTIVITYB", true);

            // A missing IDS or APPUUID stops the chain: the dialog offers only a button that calls
            // UbigUtil.goGMailWithUserInfoDialog with code 412, and nothing continues afterwards.
            if (ids == -1 || "".equals(appUUID) || !activityB) {
                if (ids == -1 || "".equals(appUUID)) {
                    //IDS나 APPUUID가 없다면 정보 조회시 처리 불가 하거나 이상 로직임으로 여기서 끊어 버린다.
                    //이 앱을 사용 하려면 IDS와 APPUUID를 할당 받아야 함으로 그 값이 전달 되지 않으면 앱을 진행 시키지 않는다.
                    new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                            .setTitle(getString(R.string.act_notifi_test_msg15))
                            .setMessage(getString(R.string.act_notifi_test_msg17))
                            .setPositiveButton(getString(R.string.act_notifi_test_msg18), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UbigUtil.goGMailWithUserInfoDialog(context, "[code==412]" + getString(R.string.act_notifi_test_msg18), "[" + StoreM.getBoolean(context, "SS_ACTIVITYB", true) + "]" + getString(R.string.act_notifi_test_msg19));
                                }
                            }).show();
                } else if (!activityB) {
                    // With IDS and APPUUID present, a false SS_ACTIVITYB is reset to true and the
                    // flow continues as in the normal case.
                    StoreM.putBoolean(context, "SS_ACTIVITYB", true);
                    checkFirstInfo();
                }
            } else if (ids == -1 || "".equals(appUUID)) {
                new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                        .setTitle(getString(R.string.act_notifi_test_msg15))
                        .setMessage(getString(R.string.act_notifi_test_msg17))
                        .setPositiveButton(getString(R.string.act_notifi_test_msg18), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UbigUtil.goGMailWithUserInfoDialog(context, "[code==411]" + getString(R.string.act_notifi_test_msg18), "[" + StoreM.getBoolean(context, "SS_ACTIVITYB", true) + "]" + getString(R.string.act_notifi_test_msg19));
                            }
                        }).show();
            } else {
                checkFirstInfo();
            }
        }else {
            // With no stored agreement, the report check runs and leads to YakActivity.
            checkAppInfoAndReport();
        }
    }

    /**
     * AQuery calls back into rAQcheckSys by name on this activity, so that method must stay public
     * with the (String, JSONObject, AjaxStatus) signature.
     */
    private void requestSystemCheck(){
        Map<String, Object> param = buildSysCheckParams();
        String url = COMDATA.getSYSCHECK_SERVER_URL();
        viewFinder.ajax(url, param, JSONObject.class, this, "rAQcheckSys");
    }

    /**
     * Fixed parameters only; nothing from the device or the user goes into the maintenance query.
     */
    private Map<String, Object> buildSysCheckParams(){
        Map<String, Object> param = new HashMap<>();

        param.put("app_name", "TopG");
        param.put("market", "google");

        return param;
    }

    /**
     * Only an HTTP 200 with a result object changes the stored flag; any other status keeps the
     * previous value. A true checking_sys saves the flag with the current time and shows a toast
     * while this launch continues, and the check in onCreate applies from the next launch.
     */
    public void rAQcheckSys(String url, JSONObject json, AjaxStatus status){

        if(status.getCode() == 200) {

            JSONObject result = json.optJSONObject("result");

            if (result != null) {
                boolean isChecking = result.optBoolean("checking_sys", false);
                if(isChecking) {
                    StoreM.putBoolean(context, "SS_SYSTEMCHECKB", true);
                    StoreM.putLong(context, "SS_SYSTEMCHECKSTARTDATEL", GTimeUtil.getCurTimeInMillis());

                    Toast.makeText(context, getString(R.string.act_main_msg02), Toast.LENGTH_LONG).show();
                }else{
                    StoreM.putBoolean(context, "SS_SYSTEMCHECKB", false);
                    StoreM.putLong(context, "SS_SYSTEMCHECKSTARTDATEL", 0);

                }
            }

        }
    }

    /**
     * Runs only on the agreed path. The progress bar is shown before enqueue and hidden first in
     * both callbacks, so it does not stay up after a response or a failure. NON_AUTH ends at an
     * exit dialog plus an error report; otherwise the server time is synced when present, and
     * checkPassword runs unless checkAppVersion demanded an update.
     */
    private void checkFirstInfo(){
        Call<JSONObject> call = RetrofitUtil.getRetrofit(context).create(RetrofitService.class).
                post("checkFirstInfoV2.json", buildFirstInfoParams());
        RetrofitUtil.showProgressBar((ProgressBar)viewFinder.id(R.id.pbMain).getView());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar)viewFinder.id(R.id.pbMain).getView());
                JSONObject json = response.body();

                // A null body, which Retrofit gives for non-success responses, stops the chain
                // with a toast; there is no retry here.
                if(json == null) {
                    Toast.makeText(context, getString(R.string.aquery_util_error) + "[Code=101]", Toast.LENGTH_SHORT).show();
                }else {
                    JSONObject result = json.optJSONObject("result");
                    if (result == null) {
                        Toast.makeText(context, getString(R.string.error_server_no_data) + "[checkFirstInfo]", Toast.LENGTH_SHORT).show();
                    } else {
                        boolean nonAuth = result.optBoolean("NON_AUTH", false);
                        // The exit dialog cannot be cancelled, and the error report is sent right
                        // after it is shown, whatever the user then chooses.
                        if (nonAuth) {
                            //인증 불일치 사용자

                            new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                                    .setCancelable(false)
                                    .setMessage(getString(R.string.act_main_msg07))
                                    .setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }).show();

                            //log error report
                            UbigUtil.sendErrorMsgToServer(context, 4000, "NON_AUTH", "인증 불일치 사용자");
                        } else {
                            // -1 marks a missing value; any other value goes to
                            // UbigUtil.sysncDateTime, which pairs with the use_cer_ser_tm flag
                            // that buildFirstInfoParams may send.
                            long curSerTM = result.optLong("cur_ser_tm", -1);
                            if (curSerTM != -1) {
                                CLog.d("--curSerTM : " + curSerTM);
                                UbigUtil.sysncDateTime(context, curSerTM, false);
                            }

                            //App version 검사(여기서 리턴됨이 참이면 Updator가 돌아야 함으로 진행 안됨)
                            if (!checkAppVersion(result.optJSONObject("app_info"))) {
                                //버전 통과후 비밀번호 검사
                                checkPassword();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar)viewFinder.id(R.id.pbMain).getView());
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the request body and, as a side effect, can reset SS_SAVELOGINL to now. A never-saved
     * login time is read as 0.
     */
    private Map<String, Object> buildFirstInfoParams(){
        Map<String, Object> params = new HashMap<>();

        params.put("ids", StoreIDS.get(context, -1));
        // The APPUUID is read through DeviceInfo.getAppUUID here, not through the StoreAPPUUID
        // value that checkPermissionAndAgreement checked.
        params.put("app_uuid", DeviceInfo.getAppUUID(context));
        params.put("market", "google");

        //자동로그인 시간 체크
        Calendar login = GTimeUtil.getCalendarByTimeInMillis(StoreM.getLong(context, "SS_SAVELOGINL", 0));
        Calendar cur = GTimeUtil.getCurCalendar();
        long loginDiffHour = GTimeUtil.differenceHour(login, cur);
        // The threshold follows the sign of differenceHour(login, cur): a result below -23 counts
        // as more than a day since the last save, and the stored time is reset so that the next
        // day is measured from now.
        if(loginDiffHour < -23){
            //1일 지나면 자동로그인 처리
            params.put("save_login", true);
            StoreM.putLong(context, "SS_SAVELOGINL", GTimeUtil.getCurTimeInMillis());
        }

        SharedPreferences prefSyncST = PrefTime.getPreferences(context);

        Calendar serverLoginTime = GTimeUtil.getCalendarByTimeInMillis(prefSyncST.
                getLong("SYNCSERVERTIME", -1));

        Calendar currentTime = GTimeUtil.getCurCalendar();

        long syncDiffHour = GTimeUtil.differenceHour(serverLoginTime, currentTime);
        // The flag is sent when the difference from the last sync time, as measured by
        // differenceHour(serverLoginTime, currentTime), is above 3 or below -1; a missing
        // SYNCSERVERTIME is read as -1.
        if(syncDiffHour > 3 || syncDiffHour < -1) {
            params.put("use_cer_ser_tm", true);
        }

        return params;
    }

    /**
     * Runs for users without a stored agreement. It stops on a null body, a missing result or a
     * forced update; otherwise a forever_stop report ends at the suspension dialog and the other
     * cases open YakActivity. No progress bar is shown for this call.
     */
    private void checkAppInfoAndReport(){
        Call<JSONObject> call = RetrofitUtil.getRetrofit(context).create(RetrofitService.class).
                post("getAppInfoAndReportStop.json", buildAppInfoParams());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject json = response.body();

                if(json == null) {
                    Toast.makeText(context, getString(R.string.aquery_util_error) + "[Code=101]", Toast.LENGTH_SHORT).show();
                }else {
                    JSONObject result = json.optJSONObject("result");
                    if (result == null) {
                        Toast.makeText(context, getString(R.string.error_server_no_data) + "[checkAppInfoAndReport]", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject appInfo = result.optJSONObject("app_info");
                    JSONObject reportInfo = result.optJSONObject("report_info");

                    //필수 업데이트 대상이면 마켓 업데이트를 유도하고 진행하지 않는다.
                    if(checkAppVersion(appInfo)) {
                        return;
                    }


                    // The null and non-null report_info cases are separate ifs that exclude each
                    // other, so startYakActivity runs at most once per response.
                    if(reportInfo == null) {
                        //신고 또는 정지 정보가 없다면 정상 정보 임으로 다음 단계로 진행.
                        startYakActivity();
                    }

                    //forever stop 체크
                    if(reportInfo != null) {
                        boolean isStop = reportInfo.optBoolean("forever_stop", false);
                        if (isStop) {
                            //forever stop 상태임으로 이메일로 이의신청 유도 한다.
                            final AlertDialog dialog = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                                    .setTitle(context.getString(R.string.suspended))
                                    .setMessage(context.getString(R.string.suspended_msg_02, reportInfo.optString("forever_reason", "")))
                                    .setPositiveButton(getString(R.string.appeal), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Button Click. Event가 발생하지만 여기서 하는 행위는 없다.
                                            //이후 Button View를 찾아서 연결 한다.
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Button Click. Event가 발생하지만 여기서 하는 행위는 없다.
                                            //이후 Button View를 찾아서 연결 한다.
                                        }
                                    }).create();
                            // The buttons exist only once the dialog is shown, so they are looked
                            // up in onShow. Setting a View.OnClickListener replaces the
                            // AlertDialog handler that would otherwise dismiss the dialog, so the
                            // appeal button leaves it open and the close button finishes the
                            // activity.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface d) {
                                    Button pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    pos.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //개별화 된 버튼 처리. 이메일 전송
                                            UbigUtil.goGMailForAppeal(context);
                                        }
                                    });
                                    Button neg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                    neg.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //개별화 된 버튼 처리. 화면을 종료함.
                                            finish();
                                        }
                                    });
                                }
                            });
                            dialog.show();

                            return;
                        }else {
                            //일반 자동 사용 중지
                            startYakActivity();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only the market and the device id are sent; IDS and APPUUID, which the agreed path uses, are
     * not part of this request.
     */
    private Map<String, Object> buildAppInfoParams(){
        Map<String, Object> params = new HashMap<>();

        params.put("market", "google");
        params.put("device_id", DeviceInfo.deviceID(context));

        return params;
    }

    /**
     * Versions are compared as doubles, not segment by segment: "1.10" parses as 1.1 and counts as
     * lower than "1.9". Missing server keys, or no app_info at all, never force an update. The
     * app's version name must parse as a plain number, or parseDouble throws
     * NumberFormatException.
     */
    private boolean checkAppVersion(JSONObject appInfo){
        // isUpdateProgress is never set to true, so the forced-update branch below is the only way
        // this method returns true.
        boolean isUpdateProgress = false;
        if(appInfo == null) return isUpdateProgress;
        Double currentVersionF = -1D;
        Double updateVersionF = appInfo.optDouble("app_ver", -1D);//Current Latest Version
        Double neceVersionF = appInfo.optDouble("nece_ver", -1D); //Compulsory update version for using apps.
        currentVersionF = Double.parseDouble(UbigUtil.getAppVersion(context));

        // Example: app 1.5 with nece_ver 1.6 shows the blocking update dialog and returns true;
        // app 1.5 with nece_ver -1 and app_ver 1.7 stores 1.7 as a float in SS_NEWAPPVERF and
        // returns false, so the caller continues.
        if(currentVersionF < neceVersionF) {

            new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                    .setTitle(getString(R.string.app_update_title))
                    .setCancelable(false)
                    .setMessage(getString(R.string.app_update_expl_01))
                    .setPositiveButton(getString(R.string.app_update_title), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent marketI = new Intent(Intent.ACTION_VIEW);
                            marketI.setData(Uri.parse("market://details?id=" + getPackageName()));
                            // The result comes back under requestMarketUpdate, where
                            // onActivityResult finishes this activity whatever the market screen
                            // returns.
                            startActivityForResult(marketI, requestMarketUpdate);
                        }
                    }).show();

            //Dialog에서 강제적으로 이동 시키기 때문에 return 처리 한다.
            return true;
        }else if(currentVersionF < updateVersionF) {
            //최신 업데이트 Version
            StoreM.putFloat(context, "SS_NEWAPPVERF", updateVersionF.floatValue());
        }
        return isUpdateProgress;
    }

    /**
     * The password check is turned on by USEPASSWORD in the settings preferences; when it is on,
     * the chain resumes only if PasswordActivity returns RESULT_OK, and any other result finishes.
     */
    private void checkPassword(){
        SharedPreferences prefs = PrefSetting.getPreferences(context);
        if(prefs.getBoolean("USEPASSWORD", false)){

            Intent intent = new Intent();
            intent.setClass(MainActivity.this, PasswordActivity.class);
            intent.putExtra("MODE", "check");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, requestPassword);
        }else {
            checkGcmVersion();
        }
    }

    /**
     * Both launch paths meet here. A stored confirmed version code equal to the running app's code
     * goes straight to SubMainActivity; any difference, including the Integer.MIN_VALUE default,
     * goes through AlarmTestActivity first.
     */
    private void checkGcmVersion() {

        int gcmVer = StoreM.getInt(context, "SS_GCMCONFIRMVERCODEI", Integer.MIN_VALUE);
        int currentVer = UbigUtil.getAppVersionCode(context);

        CLog.d(" gcmVer : " + gcmVer + "  currentVer :" + currentVer);

        if(gcmVer == currentVer){
            startSubMainActivity();
        }else {
            //GCM Service가 동작하지 않을 가능성이 있음으로 GCM 테스트 요청
            CLog.d("GCM version changed.");
            startAlarmTestActivity();
        }
    }

    /**
     * Coming back from SubMainActivity with any result finishes this activity, so this screen does
     * not show again once the main screen closes.
     */
    private void startSubMainActivity(){
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, SubMainActivity.class);
        startActivityForResult(intent, requestSubMain);
    }

    /**
     * RESULT_OK from YakActivity continues to checkGcmVersion; any other result finishes this
     * activity.
     */
    private void startYakActivity(){
        Intent intent = new Intent();
        intent.setClass(context, YakActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestYak);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case requestPermission: {

                List<String> denidPermissionList = new ArrayList<>();

                for (int i = 0; i < grantResults.length; i++){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        denidPermissionList.add(permissions[i]);
                    }
                }

                if(denidPermissionList.size() == 0){
                    checkPermissionAndAgreement();

                }else {
                    String[] denidPermissions = denidPermissionList.toArray(new String[denidPermissionList.size()]);
                    boolean showRationale = false;

                    if (0 < denidPermissions.length) {

                        // Only the first denied permission decides. showRationale holds the
                        // negation of PermissionUtil.shouldShowRequestPermissionRationale, and
                        // when it is true an extra message dialog comes before the re-check.
                        showRationale = !PermissionUtil.shouldShowRequestPermissionRationale(this, denidPermissions[0]);
                    }

                    String denidPermissionNames = "";
                    for (int i = 0; i < denidPermissions.length; i++) {
                        // Only READ_EXTERNAL_STORAGE adds text, so a denied WRITE_EXTERNAL_STORAGE
                        // alone leaves the name list empty.
                        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(denidPermissions[i])) {
                            denidPermissionNames += getString(R.string.permission_storage_exp_01);
                        }
                    }

                    // Copied to a final local because the anonymous listener below must capture
                    // it.
                    final boolean finalShowRationale = showRationale;

                    // Every way out of this dialog calls checkPermissionAndAgreement, so a denial
                    // loops back to the first permission dialog until the user grants or exits
                    // there.
                    new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                            .setCancelable(false)
                            .setMessage(getString(R.string.permission_exp_03) + denidPermissionNames)
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (finalShowRationale) {
                                        new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                                                .setMessage(getString(R.string.permission_exp_04))
                                                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        checkPermissionAndAgreement();
                                                    }
                                                }).show();
                                    } else {

                                        checkPermissionAndAgreement();
                                    }
                                }
                            })
                            .show();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resumes the chain by request code; codes with no case here are ignored.
        switch (requestCode){
            case requestSubMain:
                finish();
                break;
            case requestYak:
                if(RESULT_OK == resultCode) {
                    checkGcmVersion();
                }else {
                    finish();
                }
                break;
            case requestVerify:
                //인증 넘겼음
                checkGcmVersion();
                break;
            case requestMarketUpdate:
                finish();
                break;
            case requestPassword:
                if(RESULT_OK == resultCode) {
                    checkGcmVersion();
                }else {
                    finish();
                }
                break;
            // The alarm test result is not checked: any result moves on to SubMainActivity.
            case requestAlarmTest:
                startSubMainActivity();
                break;
            case requestFirstInfoResult:
                if (RESULT_OK == resultCode) {
                    checkFirstInfo();
                }
                break;
        }
    }

    /**
     * Passes IS_REG true and expects the result under requestAlarmTest, after which
     * onActivityResult opens SubMainActivity.
     */
    private void startAlarmTestActivity(){
        Intent intent = new Intent();
        intent.setClass(context, AlarmTestActivity.class);
        intent.putExtra("IS_REG", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestAlarmTest);
    }

    //========================================================================================================
    //Ads Section
    protected AdlibManager adlibManager;

    /**
     * The platform is bound by a fully qualified class name held in a string, so renaming that
     * class is not caught at compile time.
     */
    private void initAdlib() {
        AdlibConfig.getInstance().bindPlatform("ADMOB", "com.pelvavio.rainbow.topg.ads.SubAdlibAdViewAdmob");

        // Runs inside onCreate after adlibManager is assigned, since setAdlibKey goes through that
        // field.
        setAdlibKey("YOUR_ADLIB_KEY");
    }

    /**
     * The public wrappers from here down forward straight to adlibManager; each needs onCreate to
     * have run first, or the field is still null.
     */
    public void setAdsContainer(int containerId)
    {
        this.adlibManager.setAdsContainer(containerId);
    }

    public void bindAdsContainer(AdlibAdViewContainer container)
    {
        this.adlibManager.bindAdsContainer(container);
    }

    /**
     * The loadFullInterstitialAd overloads differ only in passing isLoop and a Handler, and each
     * hands this activity to the manager.
     */
    public void loadFullInterstitialAd()
    {
        this.adlibManager.loadFullInterstitialAd(this);
    }

    public void loadFullInterstitialAd(Handler handler)
    {
        this.adlibManager.loadFullInterstitialAd(this, handler);
    }

    public void loadFullInterstitialAd(boolean isLoop)
    {
        this.adlibManager.loadFullInterstitialAd(this, isLoop);
    }

    public void loadFullInterstitialAd(boolean isLoop, Handler handler)
    {
        this.adlibManager.loadFullInterstitialAd(this, isLoop, handler);
    }

    public void setVersionCheckingListner(AdlibManager.AdlibVersionCheckingListener listener)
    {
        this.adlibManager.setVersionCheckingListner(listener);
    }

    public void destroyAdsContainer()
    {
        this.adlibManager.destroyAdsContainer();
    }
    public void requestInterstitial()
    {
        this.adlibManager.requestInterstitial();
    }

    public boolean isLoadedInterstitial()
    {
        return this.adlibManager.isLoadedInterstitial();
    }

    public void showInterstitial()
    {
        this.adlibManager.showInterstitial();
    }

    public void showInterstitial(Handler handler)
    {
        this.adlibManager.showInterstitial(handler);
    }

    /**
     * The shorter showAdDialog overloads pass null for intervals and listener, so all four reach
     * the same manager call.
     */
    public void showAdDialog(String title, String message, String negativeBtnString)
    {
        this.adlibManager.showAdDialog(title, message, negativeBtnString, null, null);
    }

    public void showAdDialog(String title, String message, String negativeBtnString, AdlibDialogAdListener listener)
    {
        this.adlibManager.showAdDialog(title, message, negativeBtnString, null, listener);
    }

    public void showAdDialog(String title, String message, String negativeBtnString, int[] intervals)
    {
        this.adlibManager.showAdDialog(title, message, negativeBtnString, intervals, null);
    }

    public void showAdDialog(String title, String message, String negativeBtnString, int[] intervals, AdlibDialogAdListener listener)
    {
        this.adlibManager.showAdDialog(title, message, negativeBtnString, intervals, listener);
    }
    public void setAdsHandler(Handler handler)
    {
        this.adlibManager.setAdsHandler(handler);
    }

    public void setAdlibKey(String key)
    {
        this.adlibManager.setAdlibKey(key);
    }

    public void setAdlibTestMode(boolean mode)
    {
        this.adlibManager.setAdlibTestMode(mode);
    }

    public void requestInterstitialView(Handler handler)
    {
        this.adlibManager.requestInterstitialView(handler);
    }

    /**
     * Arguments pass through unchanged; no size or threshold checks happen here.
     */
    public void requestDynamicView(int width, int height, int threashhold, Handler handler)
    {
        this.adlibManager.requestDynamicView(width, height, threashhold, handler);
    }
}
