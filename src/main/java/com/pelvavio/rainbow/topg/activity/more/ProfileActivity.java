package com.pelvavio.rainbow.topg.activity.more;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.activity.com.PhotoActivity;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.framework.UbigCustomForPhotoAppCompatActivity;
import com.pelvavio.rainbow.topg.pref.PrefTime;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.PhotoUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * #### 프로필 화면.
 * Extra IS_JOIN=true (sign-up): saving also records the agreement (SS_YAKAGREEV1B).
 * Country, age, region and letter type are sent to the server (saveProfile.json), then kept in
 * StoreM (SU_COUNTRYCODES, SU_AGEI, SU_LOCALS, SU_FAVTYPES) and the screen returns RESULT_OK.
 * The profile photo is uploaded as soon as it is chosen (saveProfilePhoto.json).
 */
public class ProfileActivity extends UbigCustomForPhotoAppCompatActivity {
    private static final String[] COUNTRY_CODES = {"KR", "JP", "US", "UK", "IN", "CA", "PH", "AU", "IE", "NZ", "CN", "VI", "ES"};
    private static final String[] FAV_TYPE_CODES = {"ALL", "A", "H"};
    private static final int MIN_AGE = 14;
    private static final int MAX_AGE = 80;
    private final int R_CODE_PHOTO = 200;

    private Context context = this;
    private AQuery query;
    private boolean isJoin;

    private String countryCode;
    private int age;
    private String favType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!super.onCustomCreate(savedInstanceState, this, R.layout.act_profile, R.color.colorPrimary, getString(R.string.profile), true)) {
            finish();
            return;
        }
        query = new AQuery(this);
        isJoin = getIntent().getBooleanExtra("IS_JOIN", false);

        countryCode = StoreM.getString(context, "SU_COUNTRYCODES", "");
        age = StoreM.getInt(context, "SU_AGEI", -1);
        favType = StoreM.getString(context, "SU_FAVTYPES", "ALL");
        if (savedInstanceState == null) {
            query.id(R.id.etLocal).text(StoreM.getString(context, "SU_LOCALS", ""));
        }
        showProfile();

        if (!isJoin) {
            loadMyPhoto();
        }
    }

    private void showProfile() {
        String select = getString(R.string.profile_select);
        query.id(R.id.txtCountry).text("".equals(countryCode) ? select : UbigUtil.getCountryName(context, countryCode));
        query.id(R.id.txtAge).text(age == -1 ? select : String.valueOf(age));
        String favTypeStr = UbigUtil.getFavTypeStr(context, favType);
        query.id(R.id.txtFavType).text("".equals(favTypeStr) ? select : favTypeStr);
    }

    public void mOnClick(View v) {
        if (UbigUtil.overlapTouch()) {
            return;
        }
        switch (v.getId()) {
            case R.id.lBtnPhoto:
                showPhotoDialog();
                break;
            case R.id.lBtnCountry: {
                final String[] names = new String[COUNTRY_CODES.length];
                for (int i = 0; i < COUNTRY_CODES.length; i++) {
                    names[i] = UbigUtil.getCountryName(context, COUNTRY_CODES[i]);
                }
                showChoiceDialog(getString(R.string.profile_country), names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        countryCode = UbigUtil.getCountryCode(context, names[which]);
                        showProfile();
                    }
                });
                break;
            }
            case R.id.lBtnAge: {
                final String[] ages = new String[MAX_AGE - MIN_AGE + 1];
                for (int i = 0; i < ages.length; i++) {
                    ages[i] = String.valueOf(MIN_AGE + i);
                }
                showChoiceDialog(getString(R.string.profile_age), ages, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        age = MIN_AGE + which;
                        showProfile();
                    }
                });
                break;
            }
            case R.id.lBtnFavType: {
                final String[] names = new String[FAV_TYPE_CODES.length];
                for (int i = 0; i < FAV_TYPE_CODES.length; i++) {
                    names[i] = UbigUtil.getFavTypeStr(context, FAV_TYPE_CODES[i]);
                }
                showChoiceDialog(getString(R.string.fav_paper), names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        favType = UbigUtil.getFavTypeCode(context, names[which]);
                        showProfile();
                    }
                });
                break;
            }
            case R.id.btnSave:
                saveProfile();
                break;
            default:
                break;
        }
    }

    private void showChoiceDialog(String title, String[] items, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                .setTitle(title)
                .setItems(items, listener)
                .show();
    }

    private void saveProfile() {
        String local = query.id(R.id.etLocal).getText().toString().trim();
        if ("".equals(countryCode) || age == -1 || "".equals(local) || "".equals(favType)) {
            UbigUtil.infoDialog(context, getString(R.string.profile_input_msg));
            return;
        }
        // isAdult: 17세 이하이면 true. 미성년자는 성인 쪽지를 고를 수 없다.
        if (UbigUtil.isAdult(age) && "A".equals(favType)) {
            UbigUtil.infoDialog(context, getString(R.string.profile_minor_msg));
            return;
        }
        sendProfile(local);
    }

    /**
     * The profile is stored here only after the server has saved it (saveProfile.json).
     */
    private void sendProfile(final String local) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", StoreIDS.get(context, -1));
        params.put("country_code", countryCode);
        params.put("age", age);
        params.put("local", local);
        params.put("fav_type", favType);
        params.put("market", "google");

        Call<JSONObject> call = RetrofitUtil.getRetrofit(context).create(RetrofitService.class).post("saveProfile.json", params);
        RetrofitUtil.showProgressBar((ProgressBar) query.id(R.id.pbMain).getView());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar) query.id(R.id.pbMain).getView());
                JSONObject obj = response.body();
                JSONObject result = obj == null ? null : obj.optJSONObject("result");
                if (result == null || !result.optBoolean("SUCCESS", false)) {
                    Toast.makeText(context, getString(R.string.error_server_not_save) + "[saveProfile]", Toast.LENGTH_SHORT).show();
                    return;
                }
                StoreM.putString(context, "SU_COUNTRYCODES", countryCode);
                StoreM.putInt(context, "SU_AGEI", age);
                StoreM.putString(context, "SU_LOCALS", local);
                StoreM.putString(context, "SU_FAVTYPES", favType);
                if (isJoin) {
                    // 약관 동의 및 가입 완료
                    StoreM.putBoolean(context, "SS_YAKAGREEV1B", true);
                }
                Toast.makeText(context, getString(R.string.profile_save_msg), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) query.id(R.id.pbMain).getView());
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showPhotoDialog() {
        String[] items = {getString(R.string.camera), getString(R.string.album)};
        showChoiceDialog(getString(R.string.profile_photo), items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    checkCameraAndStoragePermission();
                } else {
                    proceedWithFeature("gellary");
                }
            }
        });
    }

    @Override
    protected void proceedWithFeature(String featureType) {
        Intent intent = new Intent();
        intent.setClass(context, PhotoActivity.class);
        intent.putExtra("type", featureType);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, R_CODE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (R_CODE_PHOTO == requestCode && RESULT_OK == resultCode) {
            uploadPhoto();
        }
    }

    private void uploadPhoto() {
        final File imgFile = PhotoUtil.getImgFile(context);
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), imgFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("attach_img", imgFile.getName(), requestBody);

        Call<JSONObject> call = RetrofitUtil.getRetrofit(context).create(RetrofitService.class).postWithImg("saveProfilePhoto.json", body, buildPhotoParams());
        RetrofitUtil.showProgressBar((ProgressBar) query.id(R.id.pbProfilePhoto).getView());

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar) query.id(R.id.pbProfilePhoto).getView());
                JSONObject obj = response.body();
                if (obj == null) {
                    Toast.makeText(context, getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject result = obj.optJSONObject("result");
                if (result == null) {
                    Toast.makeText(context, getString(R.string.error_server_no_data) + "[saveProfilePhoto]", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (result.optBoolean("SUCCESS", false)) {
                    showLocalPhoto(imgFile);
                    showPhotoState(result.optString("photo_state", ""));
                } else {
                    Toast.makeText(context, getString(R.string.error_photo_reg_msg), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) query.id(R.id.pbProfilePhoto).getView());
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showLocalPhoto(File imgFile) {
        try {
            FileInputStream in = new FileInputStream(imgFile);
            try {
                query.id(R.id.ivProfilePhoto).image(BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            CLog.d("photo not readable: " + e.getMessage());
        }
    }

    private Map<String, Object> buildPhotoParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", Integer.toString(StoreIDS.get(context, -1)));
        params.put("country_code", StoreM.getString(context, "SU_COUNTRYCODES", ""));
        params.put("market", "google");
        return params;
    }

    /**
     * 내 사진 상태 확인 (getOppUserInfo.json with my own ids on both sides).
     */
    private void loadMyPhoto() {
        Map<String, Object> params = new HashMap<>();
        final int myIds = StoreIDS.get(context, -1);
        params.put("my_ids", myIds);
        params.put("opp_ids", myIds);
        params.put("country_code", StoreM.getString(context, "SU_COUNTRYCODES", ""));
        params.put("market", "google");
        params.put("dif_minute", PrefTime.getPreferences(context).getLong("DIFDEVICESERVERMINUTE", 0));

        Call<JSONObject> call = RetrofitUtil.getRetrofit(context).create(RetrofitService.class).post("getOppUserInfo.json", params);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject obj = response.body();
                JSONObject result = obj == null ? null : obj.optJSONObject("result");
                JSONArray users = result == null ? null : result.optJSONArray("user_ex_list");
                if (users == null) {
                    Toast.makeText(context, getString(R.string.error_server_no_data) + "[getOppUserInfo]", Toast.LENGTH_SHORT).show();
                    return;
                }
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user != null && myIds == user.optInt("ids", -1)) {
                        String photo = user.optString("photo", "");
                        String photoState = user.optString("photo_state", "C");
                        if (!"".equals(photo)) {
                            query.id(R.id.ivProfilePhoto).progress(R.id.pbProfilePhoto)
                                    .image(UbigUtil.getProfileImgUrlByMsg(photo), false, false, 0, R.drawable.temp_profile_img);
                        }
                        // "C" without a photo: none registered yet
                        if (!"".equals(photo) || !"C".equals(photoState)) {
                            showPhotoState(photoState);
                        }
                        break;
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

    /** "A" = 승인, "C" = 거절, 그 외 = 심사 대기 */
    private void showPhotoState(String photoState) {
        int msgId = R.string.profile_photo_state_wait;
        if ("A".equals(photoState)) {
            msgId = R.string.profile_photo_state_ok;
        } else if ("C".equals(photoState)) {
            msgId = R.string.profile_photo_state_denied;
        }
        query.id(R.id.txtPhotoState).visible().text(getString(msgId));
    }
}
