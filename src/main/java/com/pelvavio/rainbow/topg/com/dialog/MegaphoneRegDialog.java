/*
 * Shows a full-screen dialog where the user writes a megaphone post of up to 100 characters and
 * can tick a paid recommendation option. Ticking the box opens a confirmation, and the box is
 * unticked again on cancel or when the stored point balance is below 3000. The register button
 * asks for agreement in a second alert and only then calls registerMegaphone, which posts
 * buildParams while a progress dialog is shown. On success the local point balance and the
 * registration time are stored, an info dialog appears and this dialog closes.
 */
package com.pelvavio.rainbow.topg.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.GPointUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MegaphoneRegDialog extends Dialog implements View.OnClickListener {
    private AQuery query;
    Context context;

    TextView regButton;
    TextInputLayout contentLayout;
    EditText contentEdit;
    CheckBox recommendCheck;

    public MegaphoneRegDialog(Context context) {
        super(context);
        this.query = new AQuery(context);
        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_megaphone_reg);

        int screenWidth = UbigUtil.getScreenWidth(context);

        LinearLayout tempLinear = (LinearLayout) findViewById(R.id.temp_linearlayout);
        tempLinear.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        regButton = (TextView) findViewById(R.id.btnReg);
        regButton.setOnClickListener(this);
        contentLayout = (TextInputLayout) findViewById(R.id.tilContent);
        contentEdit = (EditText) findViewById(R.id.etContent);

        InputFilter[] filterArray = new InputFilter[1];
        // Limits the post to 100 characters; longer input is cut by the filter.
        filterArray[0] = new InputFilter.LengthFilter(100);
        contentEdit.setFilters(filterArray);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updates the error on every edit: any text clears it, and deleting the last
                // character shows the "must not be empty" message.
                if (s.length() > 0) {
                    contentLayout.setError("");
                } else {
                    contentLayout.setError(MegaphoneRegDialog.this.context.getString(R.string.error_field_must_not_be_empty));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        UbigUtil.blockEditMenu(contentEdit);

        recommendCheck = (CheckBox) findViewById(R.id.cbRecommendation);
        // Only the change to checked opens the alert. Calling setChecked(false) inside the alert
        // fires this listener again with false, and that call returns without doing anything.
        recommendCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // recommendation costs 3000 points; uncheck when the user cannot afford it
                    (new AlertDialog.Builder(MegaphoneRegDialog.this.context, R.style.UbigBaseDialogAlertStyle))
                            .setTitle(MegaphoneRegDialog.this.context.getString(R.string.recommendation))
                            .setMessage(MegaphoneRegDialog.this.context.getString(R.string.megaphone_recommend_msg, String.format("%,d", 3000))).setCancelable(false)
                            .setPositiveButton(MegaphoneRegDialog.this.context.getString(R.string.use), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Points are compared only when the user confirms, and nothing
                                    // is deducted here: a balance of 2999 unticks the box, while
                                    // 3000 keeps it ticked.
                                    if (3000 > GPointUtil.getPoint(MegaphoneRegDialog.this.context)) {
                                        Toast.makeText(MegaphoneRegDialog.this.context, MegaphoneRegDialog.this.context.getString(R.string.low_point_msg), Toast.LENGTH_SHORT).show();
                                        recommendCheck.setChecked(false);
                                    }
                                }
                            })
                            .setNegativeButton(MegaphoneRegDialog.this.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    recommendCheck.setChecked(false);
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every click passes through the overlapTouch guard before it is handled.
        if (!UbigUtil.overlapTouch()) {
            if (v == regButton) {
                // An empty field skips the agreement alert and shows the error instead; text made
                // only of spaces passes this check.
                if (!"".equals(contentEdit.getText().toString())) {
                    (new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)).setTitle(this.context.getString(R.string.warning)).setMessage(this.context.getString(R.string.megaphone_pop_expl_aggree))
                            .setPositiveButton(this.context.getString(R.string.agreement), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    registerMegaphone();
                                }
                            }).setNegativeButton(this.context.getString(R.string.agreement_not), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Closes only the agreement alert, so this dialog and the typed text
                            // stay as they were.
                            dialog.cancel();
                        }
                    }).show();
                } else {
                    contentLayout.setError(this.context.getString(R.string.error_field_must_not_be_empty));
                }
            }
        }
    }

    private void registerMegaphone() {
        Call<JSONObject> call = RetrofitUtil.getRetrofit(this.context).create(RetrofitService.class).post("saveMegaphoneV2.json", buildParams());

        // The progress dialog is shown after the call is built and hidden first thing in both
        // callbacks.
        final Dialog progressDialog = RetrofitUtil.showProgressDialog(this.context);
        progressDialog.show();

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressDialog(progressDialog);
                JSONObject jo = response.body();
                if (jo == null) {
                    Toast.makeText(context, context.getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
                } else {
                    // Each failure shows a toast and leaves this dialog open, so the user can try
                    // to register again.
                    JSONObject rjo = jo.optJSONObject("result");
                    if (rjo == null) {
                        Toast.makeText(context, context.getString(R.string.error_server_not_save) + "[rJo=null]", Toast.LENGTH_SHORT).show();
                    } else if (!rjo.optBoolean("SUCCESS", false)) {
                        Toast.makeText(context, context.getString(R.string.error_server_not_save) + "[SUCCESS = FALSE]", Toast.LENGTH_SHORT).show();
                    } else {
                        // The local balance is lowered only when the server reply reports
                        // recommend as true, whatever the checkbox shows; for example, 5000 stored
                        // points become 2000.
                        if (rjo.optBoolean("recommend", false)) {
                            StoreM.putInt(context, "SU_POINTI", GPointUtil.getPoint(context) - 3000);
                        }

                        // The keyboard is hidden before the dialog closes, so it does not stay on
                        // screen.
                        UbigUtil.hideKeyboard(context, contentEdit);
                        // Saves the server's current time from cur_ser_tm as the registration
                        // time, or 0 when the field is missing.
                        StoreM.putLong(context, "SL_MEGAPHONEREGTIMETM", rjo.optLong("cur_ser_tm", 0));
                        UbigUtil.infoDialog(context, context.getString(R.string.megaphone_reg), context.getString(R.string.megaphone_reg_expl));
                        dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressDialog(progressDialog);
                CLog.d("network error reason:" + t.getMessage());
                Toast.makeText(MegaphoneRegDialog.this.context, MegaphoneRegDialog.this.context.getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private Map<String, Object> buildParams() {
        Map<String, Object> params = new HashMap<>();

        params.put("ids", StoreIDS.get(context, -1));

        String mainLocal = StoreM.getString(context, "SU_LOCALS", "");
        int ageI = StoreM.getInt(context, "SU_AGEI", -1);
        // Line separators are removed the same regex way before sending, so the post reaches the
        // server as a single line.
        String contentStr = contentEdit.getText().toString().replaceAll(System.getProperty("line.separator"), "");

        params.put("type", "200");
        params.put("content", contentStr);
        params.put("country_code", StoreM.getString(context, "SU_COUNTRYCODES", ""));
        params.put("local", mainLocal);
        params.put("age", ageI);
        // The lans key is added only when the device languages are not null; otherwise it is left
        // out of the request.
        String lans = DeviceInfo.getDeviceLanguages(context, false);
        if (lans != null) {
            params.put("lans", lans);
        }

        // The recommend key is present only when the box is ticked, so an explicit false is never
        // sent.
        if (recommendCheck.isChecked()) {
            params.put("recommend", true);
        }

        return params;
    }
}
