/*
 * Shows a full-screen dialog for writing a reply to one blind-date profile, built from a JSON
 * object that supplies the target id, photo, region, age and favourite type. The constructor fills
 * the header views, loads the rounded photo and sets up the text field. Tapping the photo opens it
 * in ImageZoomActivity, and tapping send checks the text and calls sendMessage, which posts the
 * map from buildParams. That map mixes stored data about the current user with the target id and
 * the typed text. A successful reply updates the local blind-date record, tells the listener and
 * closes the dialog; every other outcome shows the send button again.
 */
package com.pelvavio.rainbow.topg.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.activity.com.ImageZoomActivity;
import com.pelvavio.rainbow.topg.com.component.OnDialogReceiveListener;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.DBUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BlindDateSendDialog extends Dialog implements View.OnClickListener {
    Context context;
    OnDialogReceiveListener listener;

    TextView sendButton, userInfoView, favTypeView;
    ImageView photoView;
    TextInputLayout contentLayout;
    EditText contentEdit;
    ProgressBar mainProgress, photoProgress;

    private String photoUrl;
    private String userInfo;
    private String favType;
    /**
     * Recipient id, read once in the constructor; it is sent as to_ids and, on success, passed to
     * DBUtil and the listener.
     */
    private int targetIds;
    private AQuery query;

    public BlindDateSendDialog(Context context, JSONObject jo, OnDialogReceiveListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        // A missing "ids" key leaves -2, and that value is used unchanged everywhere targetIds
        // appears.
        targetIds = jo.optInt("ids", -2);
        photoUrl = UbigUtil.getProfileImgUrlByMsg(jo.optString("photo", ""));
        // Built as "[local/age]": local "A" and age 25 give "[A/25]", and missing keys give
        // "[/-1]".
        userInfo = "[" + jo.optString("local", "") + "/" + jo.optInt("age", -1) + "]";
        favType = UbigUtil.getFavTypeStr(this.context, jo.optString("fav_type", ""));

        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_blind_date_send);

        int screenWidth = UbigUtil.getScreenWidth(context);

        // Sets the content row to the screen width reported by UbigUtil, with its height following
        // its content.
        LinearLayout tempLinear = (LinearLayout) findViewById(R.id.temp_linearlayout);
        tempLinear.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        query = new AQuery(this.getContext());
        TextView nameView = (TextView) findViewById(R.id.txtUnisName);
        nameView.setText(this.context.getString(R.string.send_msg));
        sendButton = (TextView) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);
        userInfoView = (TextView) findViewById(R.id.txtUserInfo);
        favTypeView = (TextView) findViewById(R.id.txtFavType);
        photoView = (ImageView) findViewById(R.id.ivPhoto);
        photoView.setOnClickListener(this);
        contentLayout = (TextInputLayout) findViewById(R.id.tilContent);
        contentEdit = (EditText) findViewById(R.id.etContent);
        mainProgress = (ProgressBar) findViewById(R.id.pbMain);
        photoProgress = (ProgressBar) findViewById(R.id.pbPhoto);

        query.id(userInfoView).text(userInfo);
        query.id(favTypeView).text(this.context.getString(R.string.fav_paper) + ":" + favType);

        // The image is cached on disk and in memory, drawn with corner rounding 15 and requested
        // at a target width of 200.
        ImageOptions options = new ImageOptions();
        options.fileCache = true;
        options.memCache = true;
        options.fallback = 0;
        options.round = 15;
        options.ratio = 0;
        options.targetWidth = 200;

        // Binding the progress bar first lets AQuery show photoProgress while this image loads.
        query.progress(photoProgress).id(photoView).image(photoUrl, options);

        // Input is capped at 200 characters, so longer typed or pasted text is cut by the filter.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(200);
        contentEdit.setFilters(filterArray);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updates the error on every edit: any text clears it to an empty string, and
                // deleting the last character shows the "must not be empty" message again.
                if (s.length() > 0) {
                    contentLayout.setError("");
                } else {
                    contentLayout.setError(BlindDateSendDialog.this.context.getString(R.string.error_field_must_not_be_empty));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        UbigUtil.blockEditMenu(contentEdit);
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            // Sending goes ahead only when overlapTouch returns false. Only a fully empty field is
            // rejected, so text made only of spaces still gets sent.
            if (!UbigUtil.overlapTouch()) {
                if (!"".equals(contentEdit.getText().toString())) {
                    sendMessage();
                } else {
                    contentLayout.setError(this.context.getString(R.string.error_field_must_not_be_empty));
                }
            }
        } else if (v == photoView) {
            // Passes the URL that the constructor already resolved; SINGLE_TOP keeps a second zoom
            // screen from being stacked when one is already on top.
            Intent intent = new Intent();
            intent.putExtra("url", photoUrl);
            intent.setClass(this.context, ImageZoomActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.context.startActivity(intent);
        }
    }

    /**
     * Builds the sender summary from stored profile values, using "" and -1 when nothing is saved;
     * the result is sent as u_info.
     */
    private String getUserInfo() {
        String favTypeStr = StoreM.getString(context, "SU_FAVTYPES", "");
        int ageI = StoreM.getInt(context, "SU_AGEI", -1);
        String locals = StoreM.getString(context, "SU_LOCALS", "");

        return UbigUtil.getStrMyInfo(context, favTypeStr, ageI, locals);
    }

    private void sendMessage() {
        // Hiding the button while the request runs keeps a second send from starting; each failure
        // path below makes it visible again.
        sendButton.setVisibility(View.GONE);
        mainProgress.setVisibility(View.VISIBLE);

        Call<JSONObject> call = RetrofitUtil.getRetrofit(context).create(RetrofitService.class).post("sendMegaphoneReplyMsg.json", buildParams());

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                mainProgress.setVisibility(View.GONE);
                JSONObject jo = response.body();
                // The reply is checked in order: no body gives code 101, a missing "result" object
                // gives the no-data message, and an absent or false SUCCESS gives the not-saved
                // message.
                if (jo == null) {
                    Toast.makeText(context, context.getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    JSONObject result = jo.optJSONObject("result");
                    if (result == null) {
                        Toast.makeText(context, context.getString(R.string.error_server_no_data) + "[rAQReply]", Toast.LENGTH_SHORT).show();
                        sendButton.setVisibility(View.VISIBLE);
                    } else {
                        boolean success = result.optBoolean("SUCCESS", false);
                        if (!success) {
                            Toast.makeText(context, context.getString(R.string.error_server_not_save) + "[rAQReply]", Toast.LENGTH_SHORT).show();
                            sendButton.setVisibility(View.VISIBLE);
                        } else {
                            // Only on success: the local record is updated and the listener
                            // receives the target id before the dialog is dismissed.
                            DBUtil.updateBlindDateForSendMsg(context, targetIds);
                            listener.receive(targetIds);
                            Toast.makeText(context, context.getString(R.string.paper_send_msg), Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // A network or conversion failure gets the same recovery as a server error, with
                // the reason written to the log.
                mainProgress.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(context, context.getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private Map<String, Object> buildParams() {
        Map<String, Object> params = new HashMap<>();
        // The sender's own id, or -1 when none is stored.
        int ids = StoreIDS.get(context, -1);

        String countryCode = StoreM.getString(context, "SU_COUNTRYCODES", "");
        params.put("ids", ids);
        params.put("country_code", countryCode);
        params.put("to_ids", targetIds);
        // replaceAll treats the line separator as a regex and removes each match, so with "\n" as
        // the separator "hi\nthere" is sent as "hithere".
        params.put("msg", contentEdit.getText().toString().replaceAll(System.getProperty("line.separator"), ""));
        params.put("send_type", 220);
        params.put("u_info", getUserInfo());

        return params;
    }
}
