/*
 * Shows the user's report status and report entries, and lets a suspended user pay a bail through
 * in-app billing to reset the report. onCreate calls loadReportInfo. Its response feeds
 * showReportInfo, which fills the status panel and writes the SL_* values in StoreM, and showList,
 * which installs the entries adapter; tapping an entry opens MsgDtDialog. Tapping tBtnBail goes
 * through mOnClick to a price dialog that starts the purchase flow of the billing base class. When
 * the base class calls onPointsGranted, resetBail posts to the server and redraws the status panel
 * from its reply.
 */
package com.pelvavio.rainbow.topg.activity.more;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.com.dialog.MsgDtDialog;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.framework.UbigInAppAppCompatActivity;
import com.pelvavio.rainbow.topg.pref.PrefTime;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.LimitUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;
import com.pelvavio.rainbow.topg.util.billing.Purchase;

import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends UbigInAppAppCompatActivity {
    private Context context = this;
    private com.androidquery.AQuery aq;
    private ListView listView;
    private ReportInfoListAdapter adapter;

    /**
     * Only defers to the superclass; this screen adds no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (!super.onCustomCreate(savedInstanceState,this, R.layout.act_report,R.color.colorPrimary,getString(R.string.report_details),true)) {
            finish();
        } else {
            aq = new com.androidquery.AQuery(this);

            listView = (ListView) findViewById(R.id.list);

            // The adapter field is null until showList first runs, but clicks can only come from
            // rows, and rows exist only after an adapter is set.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // getItem returns null for an entry that is not an object; that null is passed
                    // to MsgDtDialog unchanged.
                    JSONObject item = adapter.getItem(position);
                    new MsgDtDialog(context, item).show();
                }
            });

            loadReportInfo();

        }
    }

    private void loadReportInfo() {
        retrofit2.Call<JSONObject> call = RetrofitUtil.getRetrofit(context).create(RetrofitService.class).post("getReportFullInfo.json", buildParams());
        RetrofitUtil.showProgressBar((ProgressBar) aq.id(R.id.pbMain).getView());

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(retrofit2.Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar) aq.id(R.id.pbMain).getView());

                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    Toast.makeText(context, getString(R.string.error_server_not_save)+"[Code=101]", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject resultObject = jsonObject.optJSONObject("result");

                    // Without a "result" object, showReportInfo(null) shows the account as
                    // available and clears both stop flags. The no-data text appears, but any list
                    // already shown is left in place.
                    if (resultObject == null) {
                        showReportInfo(null);
                        aq.id(R.id.txtNonData).visible();
                    } else {
                        // reportInfo
                        JSONObject reportInfoObject = resultObject.optJSONObject("report_info");
                        // A missing "report_info" makes optJSONObject return null, and
                        // showReportInfo then treats the account as having no reports.
                        showReportInfo(reportInfoObject);

                        // report DT
                        JSONArray listArray = resultObject.optJSONArray("dt_list");
                        // A missing or empty dt_list shows the no-data text but keeps the previous
                        // adapter. Only a non-empty list replaces it.
                        if(listArray == null || listArray.length() == 0) {
                            aq.id(R.id.txtNonData).visible();
                        } else {
                            aq.id(R.id.txtNonData).gone();
                            showList(listArray);
                        }
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) aq.id(R.id.pbMain).getView());
                CLog.d("network error reason:"+t.getMessage());
                Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private Map<String, Object> buildParams() {
        Map<String, Object> params = new HashMap<String, Object>();

        int ids = StoreIDS.get(context,-1);
        // The empty string is the default when SU_COUNTRYCODES was never stored; it is sent as
        // country_code.
        String su_country_codes = StoreM.getString(context, "SU_COUNTRYCODES", "");

        params.put("ids", ids);
        params.put("device_id", DeviceInfo.deviceID(context));
        // Status is put as a boxed char ('A'), not as a String.
        params.put("status", 'A');
        params.put("country_code", su_country_codes);
        params.put("dif_minute", PrefTime.getPreferences(context).getLong("DIFDEVICESERVERMINUTE", 0));


        return params;
    }

    private void showList(JSONArray listArray) {

        adapter = new ReportInfoListAdapter(context, listArray);
        listView.setAdapter(adapter);
    }

    /**
     * Same adapter pattern as the entries list: the JSONArray index is the row position, and the
     * item id is that position.
     */
    public class ReportInfoListAdapter extends BaseAdapter {

        private Context context = null;
        private JSONArray items = null;
        com.androidquery.AQuery aq;

        public ReportInfoListAdapter(Context context, JSONArray newItems) {
            this.context = context;
            // A null array becomes an empty one, so getCount returns 0.
            this.items = (newItems == null ? new JSONArray() : newItems);
            aq = new com.androidquery.AQuery(context);
        }

        public void setItems(JSONArray items) {
            // Does not notify the list; the caller must call notifyDataSetChanged.
            this.items = items;
        }

        public JSONArray getItems() {
            return this.items;
        }

        public int getCount() {
            return items.length();
        }

        public JSONObject getItem(int position) {
            // Returns null for an index out of range or an entry that is not an object; the click
            // listener passes that straight to MsgDtDialog.
            return items.optJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        private ViewHolder buildHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            holder.txtReportType = (TextView) convertView.findViewById(R.id.txtReportType);
            holder.viewBottom = convertView.findViewById(R.id.viewBottom);
            return holder;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row is inflated without attaching it to parent. A recycled view without a tag
            // gets a fresh holder that is not stored on it.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.report_list_part, parent, false);
                holder = buildHolder(convertView);
                convertView.setTag(holder);
            } else {
                if (convertView.getTag() == null) {
                    holder = buildHolder(convertView);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
            }

            try {
                // An index out of range throws JSONException, which is caught below, leaving the
                // row with its old contents.
                JSONObject item = (JSONObject) items.get(position);

                holder.txtDate.setText(item.optString("gl_txt_u_date_time", ""));

                // -1 is used when report_type is absent; UbigUtil.transReportTypeStrByCode turns
                // the code into the displayed text.
                int reportType = item.optInt("report_type", -1);
                String reportTypeTxt = UbigUtil.transReportTypeStrByCode(context,reportType);

                holder.txtReportType.setText(reportTypeTxt);

                // The divider shows only on the last row, for example position 2 of 3 items. Both
                // branches are set because rows are recycled.
                if(items.length() == position+1) {
                    holder.viewBottom.setVisibility(View.VISIBLE);
                } else {
                    holder.viewBottom.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            public TextView txtDate = null;
            public TextView txtReportType = null;
            public View viewBottom = null;
        }

    }

    /**
     * Runs only from onPointsGranted, after a bail purchase has been granted. It posts ids and
     * device_id, and redraws the status panel from the server's reply.
     */
    private void resetBail(){
        retrofit2.Call<JSONObject> call = RetrofitUtil.getRetrofit(context).create(RetrofitService.class).post("resetReportByBail.json", buildResetParams());
        RetrofitUtil.showProgressBar((ProgressBar) aq.id(R.id.pbMain).getView());

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(retrofit2.Call<JSONObject> call, Response<JSONObject> response) {
                RetrofitUtil.hideProgressBar((ProgressBar) aq.id(R.id.pbMain).getView());

                JSONObject jsonObject = response.body();
                if (jsonObject == null) {
                    Toast.makeText(context, getString(R.string.error_server_not_save)+"[Code=101]", Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject resultObject = jsonObject.optJSONObject("result");

                    JSONObject rb_info = resultObject.optJSONObject("r_bail_info");
                    JSONObject reportInfoObject = resultObject.optJSONObject("report_info");

                    // The bail counts as applied only when r_bail_info has SUCCESS true. Only then
                    // is the status redrawn from report_info and the confirmation toast shown.
                    if(!rb_info.optBoolean("SUCCESS",false)) {
                        Toast.makeText(context, getString(R.string.error_server_not_save), Toast.LENGTH_SHORT).show();
                    } else {
                        showReportInfo(reportInfoObject);
                        Toast.makeText(context, getString(R.string.act_report_msg10), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JSONObject> call, Throwable t) {
                RetrofitUtil.hideProgressBar((ProgressBar) aq.id(R.id.pbMain).getView());
                CLog.d("network error reason:"+t.getMessage());
                Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    private Map<String, Object> buildResetParams() {
        Map<String, Object> params = new HashMap<String, Object>();

        int ids = StoreIDS.get(context,-1);

        params.put("ids", ids);
        params.put("device_id", DeviceInfo.deviceID(context));

        return params;
    }

    @Override
    protected void onResume() {
        // Only calls the superclass. The status is not reloaded on resume; it refreshes on create
        // and after a bail reset.
        super.onResume();
    }

    private void showReportInfo(JSONObject reportInfo){
        // The no-report state: status shows an available account, the time, bail and count panels
        // are hidden, and both stop flags are cleared. SL_STOPCNTI is left unchanged.
        if(reportInfo == null) {
            aq.id(R.id.txtStatus).text(getString(R.string.available_account));
            aq.id(R.id.llTime).gone();
            StoreM.putBoolean(context,"SL_STOPINGB",false);
            StoreM.putBoolean(context,"SL_STOPFOREVERB",false);
            aq.id(R.id.llBail).gone();
            aq.id(R.id.llCnt).gone();
        } else {
            int reportCnt = reportInfo.optInt("cnt",0);
            // The count is stored before the permanent-stop check, so it is saved on every
            // non-null path.
            StoreM.putInt(context,"SL_STOPCNTI",reportCnt);

            boolean foreverStop = reportInfo.optBoolean("forever_stop",false);
            // A permanent stop stores the flag and its reason, then hides all three panels.
            // SL_STOPINGB is not touched on this path, and txtCnt is not updated.
            if(foreverStop) {
                StoreM.putBoolean(context,"SL_STOPFOREVERB",true);
                StoreM.putString(context,"SL_STOPFOREVERREASONS",reportInfo.optString("forever_reason",""));

                aq.id(R.id.txtStatus)
                        .text(getString(R.string.account_suspended))
                        .textColor(UbigUtil.getColor(context,R.color.colorAccent));
                aq.id(R.id.llTime).gone();
                aq.id(R.id.llBail).gone();
                aq.id(R.id.llCnt).gone();
            } else {
                long stop_end_minute = reportInfo.optLong("stop_end_minute", -1);

                // A value below 1, including the -1 default when the key is missing, means no
                // running suspension, so both flags are cleared. llCnt stays visible, and txtCnt
                // is still filled below.
                if (1 > stop_end_minute) {
                    StoreM.putBoolean(context,"SL_STOPINGB",false);
                    StoreM.putBoolean(context,"SL_STOPFOREVERB",false);
                    aq.id(R.id.txtStatus).text(getString(R.string.available_account));
                    aq.id(R.id.llTime).gone();
                    aq.id(R.id.llBail).gone();
                } else {
                    StoreM.putBoolean(context,"SL_STOPINGB",true);
                    // Splits the remaining minutes into hours and minutes for the message format.
                    // For example, 135 becomes 2 hours and 15 minutes.
                    long stop_end_hH = stop_end_minute / 60;
                    long stop_end_mM = stop_end_minute % 60;

                    String strTime = getString(R.string.suspended_msg_03, stop_end_hH, stop_end_mM);
                    aq.id(R.id.txtTime).text(strTime);

                    aq.id(R.id.txtStatus)
                            .text(getString(R.string.account_suspended))
                            .textColor(UbigUtil.getColor(context,R.color.colorAccent));

                    // The bail option is shown only when cnt is 3 or more.
                    if (reportCnt > 2) {
                        aq.id(R.id.llBail).visible();

                        TextView tBtnBail = (TextView) findViewById(R.id.tBtnBail);
                        // Underlines the button's text by wrapping it in an HTML u tag and parsing
                        // it with UbigUtil.fromHtml. toString drops earlier spans, so running this
                        // again does not nest tags.
                        tBtnBail.setText(UbigUtil.fromHtml( "<u>" + tBtnBail.getText().toString() + "</u>"));
                    }
                }

                // The count text is filled for both the suspended and the not-suspended case of a
                // non-permanent report.
                aq.id(R.id.txtCnt).text(getString(R.string.act_report_msg04, reportCnt));
            }
        }
    }

    /**
     * Dispatches clicks by view id. A click is dropped when UbigUtil.overlapTouch returns true.
     */
    public void mOnClick(View view){
        if(UbigUtil.overlapTouch()){
            return;
        }

        switch (view.getId()) {
            case R.id.tBtnBail:
                // When LimitUtil.checkReportForeverStop returns true, the click ends without
                // opening the payment dialog.
                if(LimitUtil.checkReportForeverStop(context)){
                    return;
                }

                String strPrice = "";
                // Chooses a display price by country code; other countries get no price text. For
                // example, "US" or "CA" appends "($7.5)" to the message.
                String countryCoded = DeviceInfo.getDeviceCountres(context, true);

                if("KR".equals(countryCoded)){
                    strPrice = "15000원";
                } else if("US".equals(countryCoded) || "CA".equals(countryCoded)){
                    strPrice = "$7.5";
                } else if("IN".equals(countryCoded)){
                    strPrice = "Rs.75";
                } else if("PH".equals(countryCoded)){
                    strPrice = "₱75";
                } else if("VI".equals(countryCoded)){
                    strPrice = "₫150,000";
                } else if("JP".equals(countryCoded)){
                    strPrice = "¥750";
                }

                // The message is act_report_msg09 formatted with 10000. The price is appended in
                // parentheses only when a country matched above.
                String message = getString(R.string.act_report_msg09, 10000);
                if(!"".equals(strPrice)){
                    message += "("+strPrice+")";
                }

                new android.support.v7.app.AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle)
                        .setTitle(getString(R.string.act_report_msg08))
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.payment), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // billingReady, billingHelper, purchaseFinishedListener and
                                // setupErrorMessage come from UbigInAppAppCompatActivity. If
                                // billing is not ready, an info dialog shows the setup error
                                // instead of starting the purchase.
                                if (billingReady) {
                                    billingHelper.launchPurchaseFlow(ReportActivity.this,
                                            "item_bail_01"
                                            , 500, purchaseFinishedListener, "");
                                } else {
                                    UbigUtil.infoDialog(context, getString(R.string.care), getString(R.string.act_point_msg15) + setupErrorMessage);
                                }
                            }

                        })
                        .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;

            default:
                break;
        }
    }

    /**
     * Called by the billing base class once the purchase is granted. It ignores purchase and
     * quantity and asks the server to reset the report by bail.
     */
    @Override
    protected void onPointsGranted(Purchase purchase, int quantity) {
        resetBail();
    }

    /**
     * When consumption fails, the user only sees a toast and resetBail is not called.
     */
    @Override
    protected void onConsumeFailed() {
        Toast.makeText(context, getString(R.string.act_point_msg07), Toast.LENGTH_SHORT).show();
    }
}
