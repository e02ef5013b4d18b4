/*
 * Shows a full-screen dialog where the user writes a reply to a megaphone post and sends it to the
 * server. The constructor shows the given sender info and post text, caps the reply at 200
 * characters and flags an empty field. Pressing send with non-empty text calls sendMessage, which
 * posts the fields gathered by buildParams through Retrofit. On success it stores a new reply
 * count, the reply time and a server-device hour difference in StoreM, then closes. On each
 * failure it shows the send button again so the user can retry.
 */
package com.pelvavio.rainbow.topg.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.GTimeUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class MegaphoneReplyDialog extends Dialog implements View.OnClickListener {
    TextView sendButton;
    TextView userInfoView;
    TextView contentView;
    TextView limitView;
    TextInputLayout inputLayout;
    EditText contentEdit;
    ProgressBar progressBar;

    Context context = null;
    private String content;
    private AQuery query;
    /**
     * Receiver of the reply; sent as to_ids.
     */
    private int recipientIds;
    /**
     * Sent as megaphone_no only when it is not -1, so passing -1 leaves that field out of the
     * request.
     */
    private int megaphoneNo;
    private String userInfo;

    public MegaphoneReplyDialog(Context context, int recipientIds, String userInfo, String content, int megaphoneNo) {
        super(context);
        query = new AQuery(context);

        this.context = context;
        this.recipientIds = recipientIds;
        this.userInfo = userInfo;
        this.content = content;
        this.megaphoneNo = megaphoneNo;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_megaphone_reply);

        LinearLayout tempLayout = (LinearLayout) this.findViewById(R.id.temp_linearlayout);
        // The root layout gets the full screen width, so the dialog is as wide as the display
        // while its height follows its content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UbigUtil.getScreenWidth(context),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tempLayout.setLayoutParams(params);

        sendButton = (TextView) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);

        userInfoView = (TextView) findViewById(R.id.txtUserInfo);
        contentView = (TextView) findViewById(R.id.txtContent);
        limitView = (TextView) findViewById(R.id.txtLimit);
        inputLayout = (TextInputLayout) findViewById(R.id.tilContent);
        contentEdit = (EditText) findViewById(R.id.etContent);
        progressBar = (ProgressBar) findViewById(R.id.pbMain);

        // 확성기 답장 횟수
        int megaphoneReplyCnt = StoreM.getInt(context, "SL_MEGAPHONEREPLYCNTI", 0);

        userInfoView.setText(userInfo);
        contentView.setText(content);
        // Formats the limit text with the stored reply count, which is 0 when nothing has been
        // saved yet, and the fixed value 3 as the second argument.
        limitView.setText(context.getString(R.string.megaphone_reply_limit_msg, megaphoneReplyCnt, 3));

        InputFilter[] filterArray = new InputFilter[1];
        // The length filter stops typing or pasting past 200 characters, so this field never holds
        // a longer message.
        filterArray[0] = new InputFilter.LengthFilter(200);// 최대길이 설정
        contentEdit.setFilters(filterArray);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every edit: any text clears the error by setting an empty message, and
                // deleting everything shows the must-not-be-empty error at once.
                if (charSequence.length() > 0) {
                    inputLayout.setError("");
                } else {
                    inputLayout.setError(context.getString(R.string.error_field_must_not_be_empty));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        UbigUtil.blockEditMenu(contentEdit);
    }

    @Override
    public void onClick(View view) {
        // The click is acted on only when UbigUtil.overlapTouch() returns false.
        if (!UbigUtil.overlapTouch()) {
            if (view == sendButton) {
                // Only an exactly empty field is rejected; text made only of spaces or line breaks
                // passes, and buildParams then strips the line separators.
                if (!"".equals(contentEdit.getText().toString())) {
                    sendMessage();
                } else {
                    inputLayout.setError(context.getString(R.string.error_field_must_not_be_empty));
                }
            }
        }
    }

    /**
     * Builds the u_info value from the stored favourite types, age and local setting, using empty
     * strings and -1 when they are absent, and formats them with UbigUtil.getStrMyInfo.
     */
    private String getUserInfo() {
        String favTypes = StoreM.getString(context, "SU_FAVTYPES", "");
        int age = StoreM.getInt(context, "SU_AGEI", -1);
        String uLocal = StoreM.getString(context, "SU_LOCALS", "");
        return UbigUtil.getStrMyInfo(context, favTypes, age, uLocal);
    }

    /**
     * 쪽지 보내기
     */
    private void sendMessage() {
        // The send button is hidden while the request is in flight so it cannot be pressed twice;
        // each failure path below shows it again, and success closes the dialog instead.
        sendButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Call<JSONObject> call = RetrofitUtil.getRetrofit(context)
                .create(RetrofitService.class)
                .post("sendMegaphoneReplyMsg.json", buildParams());
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                progressBar.setVisibility(View.GONE);
                JSONObject body = response.body();

                // Three checks run in order: no body, then no result object, then SUCCESS false or
                // missing; each shows its own toast and puts the send button back.
                if (body == null) {
                    Toast.makeText(context, context.getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    JSONObject result = body.optJSONObject("result");
                    if (result == null) {
                        Toast.makeText(context, context.getString(R.string.error_server_no_data) + "[rAQReply]", Toast.LENGTH_SHORT).show();
                        sendButton.setVisibility(View.VISIBLE);
                    } else {
                        boolean success = result.optBoolean("SUCCESS", false);
                        if (!success) {
                            Toast.makeText(context, context.getString(R.string.error_server_not_save) + "[rAQReply]", Toast.LENGTH_SHORT).show();
                            sendButton.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(context, context.getString(R.string.paper_send_msg), Toast.LENGTH_SHORT).show();
                            // The count is read again from storage rather than taken from the
                            // constructor, then saved plus one along with the current time; for
                            // example, a stored 2 becomes 3.
                            int megaphoneReplyCnt = StoreM.getInt(context, "SL_MEGAPHONEREPLYCNTI", 0);
                            StoreM.putLong(context, "SL_MEGAPHONEREPLYTIMEL", GTimeUtil.getCurTimeInMillis());
                            StoreM.putInt(context, "SL_MEGAPHONEREPLYCNTI", megaphoneReplyCnt + 1);

                            // 서버시간과 디바이스시간의 차이(시간)를 저장한다.
                            long curSerTm = result.optLong("cur_ser_tm", 0);
                            // cur_ser_tm falls back to 0 when the server omits it; the hour
                            // difference that GTimeUtil.differenceHour computes between it and the
                            // device clock is saved next to the reply count and time.
                            long curDeviceTm = Calendar.getInstance().getTimeInMillis();
                            CLog.d("=1==curSerTm: " + curSerTm + " curDeviceTm:" + curDeviceTm);
                            long diffHours = GTimeUtil.differenceHour(curSerTm, curDeviceTm);
                            CLog.d("===답장후 시간차이 difHours: " + diffHours);
                            StoreM.putLong(context, "SL_MEGAPHONEREPLYDIFSERHOURSL", diffHours);
                            // Dismisses only after all three stored values are written.
                            dismiss();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // A network or conversion failure leaves the stored count unchanged and keeps the
                // typed text, so the same reply can be sent again.
                progressBar.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(context, context.getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private Map<String, Object> buildParams() {
        Map<String, Object> params = new HashMap<>();

        // The sender id defaults to -1 and the country code to an empty string when nothing is
        // stored; both are sent as they are.
        int ids = StoreIDS.get(context, -1);
        String countryCode = StoreM.getString(context, "SU_COUNTRYCODES", "");

        params.put("ids", ids);
        params.put("country_code", countryCode);

        params.put("to_ids", recipientIds);

        String message = contentEdit.getText().toString();
        // replaceAll uses the platform line separator as a regular expression and removes each
        // match, so a multi-line reply is sent as one line; "hi", a newline, then "there" becomes
        // "hithere" where the separator is a newline.
        message = message.replaceAll(System.getProperty("line.separator"), "");
        params.put("msg", message);
        params.put("send_type", 210);

        if (megaphoneNo != -1)
            params.put("megaphone_no", megaphoneNo);

        params.put("u_info", getUserInfo());
        return params;
    }
}
