/*
 * Shows a full-screen promotion dialog with two paths. One button stores a join-in flag and opens
 * a store page. The other reveals a phone-entry panel that asks the server whether the entered
 * number qualifies for a 3000-point reward. The calling code picked in one click branch is kept in
 * callingCode and read by the confirm branch, so a country must be chosen before confirming. The
 * request goes through AQuery and its reply arrives in rAQCheckUserTing, which on success adds the
 * points, stores GTINGFINISH and closes the dialog.
 */
package com.pelvavio.rainbow.topg.com.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.pelvavio.rainbow.topg.COMDATA;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.pref.PrefEvent;
import com.pelvavio.rainbow.topg.util.AQueryUtil;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.GPointUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdTingDownloadDialog extends Dialog implements View.OnClickListener {
    private AQuery aQuery;
    Context context;
    TextView joinInButton;
    TextView get5000pButton;
    TextInputLayout contentLayout;
    EditText contentInput;
    TextView lastConfirmButton;
    TextView countryCodeButton;

    LinearLayout buttonLayout;
    LinearLayout checkPhoneLayout;

    /**
     * -1 means no country has been picked yet. The btnLastConfirm branch refuses to go on while it
     * holds -1, and choosing from the country list overwrites it with the parsed digits.
     */
    int callingCode = -1;

    public AdTingDownloadDialog(Context context) {
        super(context);
        this.aQuery = new AQuery(context);
        this.context = context;

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.dialog_ad_ting_download);

        LinearLayout tLinearLayout = (LinearLayout) this
                .findViewById(R.id.temp_linearlayout);
        // Stretches the root layout to the full screen width while its height follows the content.
        tLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                UbigUtil.getScreenWidth(context),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        joinInButton = (TextView) findViewById(R.id.tBtnJoinIn);
        joinInButton.setOnClickListener(this);

        get5000pButton = (TextView) findViewById(R.id.tBtnGet5000p);
        get5000pButton.setOnClickListener(this);

        contentLayout = (TextInputLayout) findViewById(R.id.tilContent);
        contentInput = (EditText) findViewById(R.id.etContent);
        lastConfirmButton = (TextView) findViewById(R.id.btnLastConfirm);
        lastConfirmButton.setOnClickListener(this);

        countryCodeButton = (TextView) findViewById(R.id.tBtnCountryCode);
        countryCodeButton.setOnClickListener(this);

        buttonLayout = (LinearLayout) findViewById(R.id.llButton);
        checkPhoneLayout = (LinearLayout) findViewById(R.id.llCheckPhone);

        SharedPreferences pref = PrefEvent.getPreferences(context);
        // GTINGJOININ is the flag the join-in button writes, and it reads as false until that
        // button has been pressed once.
        boolean finish = pref.getBoolean("GTINGJOININ", false);
        if (finish) {
        }
    }

    @Override
    public void onClick(View v) {
        // Any click on any of the four buttons is dropped whenever UbigUtil.overlapTouch() returns
        // true.
        if (UbigUtil.overlapTouch())
            return;
        switch (v.getId()) {
            case R.id.tBtnJoinIn: {
                SharedPreferences.Editor editor = PrefEvent
                        .getEditor(context);
                // commit writes synchronously, so the flag is stored before the store page takes
                // over the screen.
                editor.putBoolean("GTINGJOININ", true);
                editor.commit();

                // startActivity throws ActivityNotFoundException if no installed app handles the
                // market scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("market://details?id=com.example.partnerapp"));
                context.startActivity(intent);
            }
            break;

            case R.id.tBtnGet5000p: {
                new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                        .setTitle(context.getString(R.string.get_3000p))
                        .setMessage(context.getString(R.string.ad_ting_pop_expl_02,
                                3000))
                        .setPositiveButton(context.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Swaps the button row for the phone-entry panel; nothing
                                        // here swaps it back.
                                        checkPhoneLayout.setVisibility(View.VISIBLE);
                                        buttonLayout.setVisibility(View.GONE);

                                        String manualSelect = context.getString(R.string.ad_ting_pop_expl_08);
                                        countryCodeButton.setText(UbigUtil.fromHtml("<u>" + manualSelect + "<u>"));

                                        contentInput.requestFocus();

                                        InputFilter[] filterArray = new InputFilter[1];
                                        // Caps input at 12 characters. setFilters replaces any
                                        // filters the EditText already had rather than adding to
                                        // them.
                                        filterArray[0] = new InputFilter.LengthFilter(12);

                                        contentInput.setFilters(filterArray);
                                    }
                                })
                        .setNegativeButton(context.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show();
            }
            break;

            case R.id.tBtnCountryCode:
                // Every entry ends with '+' followed by the calling code, and the selection
                // handler depends on that shape.
                String[] countries = {"Australia +61", "Canada +1", "China +86", "India +91", "Ireland +353", "Japan +81", "Korea +82", "New Zealand +64", "Philippines +63", "Spain +34", "United Kingdom +44", "United States +1", "Vietnam +84"};

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);
                builder.setItems(countries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = countries[which];
                        // Takes everything after the '+'. For example, 'Ireland +353' gives '353',
                        // which becomes 353, while both Canada and United States give 1.
                        String callingCodeStr = item.substring(item.indexOf("+") + 1, item.length());

                        countryCodeButton.setText(item);

                        callingCode = Integer.parseInt(callingCodeStr);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                break;

            case R.id.btnLastConfirm:
                String number = contentInput.getText().toString();
                // The country check comes first, and an empty number does nothing at all, with no
                // message.
                if (callingCode == -1) {
                    Toast.makeText(context, context.getString(R.string.ad_ting_pop_expl_08), Toast.LENGTH_SHORT).show();
                } else if (!"".equals(number)) {
                    // Removes one leading zero only, so '01012345678' becomes '1012345678' while
                    // '00123' becomes '0123'.
                    if ("0".equals(number.substring(0,1))) {
                        number = number.substring(1, number.length());
                    }
                    // number is reassigned above, so the anonymous listener needs this separate
                    // final copy to capture.
                    final String phone = number;
                    new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                            .setTitle(context.getString(R.string.ad_ting_pop_expl_09))
                            .setMessage("+" + callingCode + number)
                            .setPositiveButton(context.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // int plus String concatenates. Code 82 with phone
                                            // '1012345678' sends '821012345678', without the '+'
                                            // shown in the confirmation message.
                                            requestCheckUser(callingCode + phone);
                                        }
                                    })
                            .setNegativeButton(context.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).show();
                }
                break;
        }
    }

    /**
     * Builds the phone and device parameters, then posts them to the server while AQuery shows the
     * progress dialog until the reply arrives.
     */
    private void requestCheckUser(String phone) {
        Map<String, Object> params = buildCheckUserParams(phone);
        String url = COMDATA.getGTING_SERVER_URL() + "/m/checkUseUserForTop.json";
        ProgressDialog progDialog = AQueryUtil.aqProgressDialog(context);
        // result is delivered to rAQCheckUserTing, looked up by name
        aQuery.progress(progDialog).ajax(url, params, JSONObject.class, this, "rAQCheckUserTing");
    }

    private Map<String, Object> buildCheckUserParams(String phone) {
        Map<String, Object> params = new HashMap<String, Object>();

        CLog.d("=========폰번호 :" + phone);

        // The server receives the digits exactly as built in onClick: calling code followed by the
        // number.
        params.put("phone_no", phone);
        params.put("device_id", DeviceInfo.deviceID(context));

        return params;
    }

    /**
     * Must stay public with this (String, JSONObject, AjaxStatus) signature, because AQuery finds
     * it only through the name passed in requestCheckUser.
     */
    public void rAQCheckUserTing(String url, JSONObject jo, AjaxStatus status) {
        // When AQueryUtil.aqAjaxError reports a failed status, nothing else happens and the dialog
        // stays open.
        if (AQueryUtil.aqAjaxError(status, context)) {
            return;
        }

        // The reply must wrap its fields in a "result" object; if it doesn't, only a toast
        // appears.
        JSONObject rJo = jo.optJSONObject("result");
        if (rJo == null) {
            Toast.makeText(context, context.getString(R.string.error_server_not_save) + "[rJo=null]", Toast.LENGTH_SHORT).show();
            return;
        }

        // A missing SUCCESS field counts as failure, and a missing CODE becomes -1, which matches
        // none of the branches below and shows nothing.
        boolean success = rJo.optBoolean("SUCCESS", false);
        int code = -1;
        if (!success) {
            code = rJo.optInt("CODE", -1);
            if (code == -100) {
                UbigUtil.infoDialog(context, context.getString(R.string.ad_ting_pop_expl_04));
            } else if (code == -110) {
                UbigUtil.infoDialog(context, context.getString(R.string.ad_ting_pop_expl_05));

                SharedPreferences.Editor editor = PrefEvent
                        .getEditor(context);
                // Among the failure codes, only -110 stores GTINGFINISH, the same flag a
                // successful check writes.
                editor.putBoolean("GTINGFINISH", true);
                editor.commit();
            } else if (code == -120) {
                UbigUtil.infoDialog(context, context.getString(R.string.ad_ting_pop_expl_06));
            } else if (code == -130) {
                UbigUtil.infoDialog(context, context.getString(R.string.ad_ting_pop_expl_07));
            }
            // Every failure path returns here without dismissing, so the phone panel stays
            // available for another attempt.
            return;
        }

        //3000p 적립
        GPointUtil.addPoint(context, 3000);

        SharedPreferences.Editor editor = PrefEvent
                .getEditor(context);
        editor.putBoolean("GTINGFINISH", true);
        editor.commit();

        Toast.makeText(context, context.getString(R.string.point_chared_msg, 3000), Toast.LENGTH_SHORT).show();
        // This is the only place the dialog closes itself.
        dismiss();
    }
}
