/*
 * Shows a full-screen info dialog whose go button offers to spend 10000 points from the locally
 * stored SU_POINTI balance. With too few points, the user is sent to ChargingActivity and this
 * dialog stays open. Otherwise the balance is reduced, the SL_ flags are stored, a new-user record
 * is posted through Retrofit, and both the confirmation and this dialog close. The local point
 * change is written before the request is sent and doesn't depend on its outcome.
 */
package com.pelvavio.rainbow.topg.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.activity.more.ChargingActivity;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import retrofit2.Call;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BlindDateInfoDialog extends Dialog implements View.OnClickListener {
	/**
	 * Inside the anonymous click listener, this refers to the listener, so this field gives it a
	 * way to dismiss the outer dialog.
	 */
	Dialog selfDialog = this;
	private AQuery aQuery;
	Context context;
	TextView infoText;
	TextView goButton;
	
	public BlindDateInfoDialog(Context context) {
		super(context);
		this.aQuery = new AQuery(context);
		this.context = context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.dialog_blind_date_info);

		LinearLayout tLinearLayout = (LinearLayout) this
				.findViewById(R.id.temp_linearlayout);
		tLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				UbigUtil.getScreenWidth(context),
				ViewGroup.LayoutParams.WRAP_CONTENT));

		infoText = (TextView) this.findViewById(R.id.txtInfo);
		
		goButton = (TextView) this.findViewById(R.id.tbtnGo);
		goButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (UbigUtil.overlapTouch())
			return;
		if (v == goButton) {
			new AlertDialog.Builder(context,
					R.style.UbigBaseDialogAlertStyle)
					.setTitle((context.getString(R.string.blind_date)))
					.setMessage(context.getString(R.string.blind_date_msg04, String.format("%,d", 10000), String.format("%,d", 10000)))
					.setPositiveButton(context.getString(R.string.use),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									{
										int currentPoint = StoreM.getInt(context, "SU_POINTI", 0);
										// The comparison is strict, so a balance of exactly 10000
										// is accepted and drops to 0, while 9999 leads to
										// charging.
										if (10000 > currentPoint) {
											Toast.makeText(context, context.getString(R.string.low_point_msg), Toast.LENGTH_SHORT).show();

											// 충전 액티비티 실행
											Intent intent = new Intent();
											intent.setClass(context, ChargingActivity.class);
											// SINGLE_TOP reuses ChargingActivity if it is already
											// on top of the task instead of stacking a second
											// copy.
											intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											context.startActivity(intent);

											// Only the confirmation is cancelled, so this info
											// dialog is still open when the user comes back from
											// charging.
											dialog.cancel();
										} else {
											// For example, 12000 leaves 2000. The count is set to
											// 5 whatever it held before.
											StoreM.putInt(context, "SU_POINTI", currentPoint - 10000);
											StoreM.putBoolean(context, "SL_PASSBLINDDATEB", true);
											StoreM.putInt(context, "SL_BLINDDATECOUNTI", 5);
											// The request is only queued, so the success toast and
											// dismissals below don't wait for the server.
											saveNewUser();

											Toast.makeText(context, context.getString(R.string.blind_date_msg05), Toast.LENGTH_SHORT).show();
											dialog.dismiss();
											selfDialog.dismiss();
										}
									}
								}
							})
					.setNegativeButton(context.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	private void saveNewUser() {
		RetrofitService retrofitService = RetrofitUtil.getRetrofit(context).create(RetrofitService.class);
		// The reply body is ignored, and a failure is only logged, without retry or undoing the
		// point deduction.
		retrofitService.post("saveServiceNewUser.json", buildNewUserParams()).enqueue(new retrofit2.Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
			}

			@Override
			public void onFailure(Call<JSONObject> call, Throwable t) {
				CLog.d("network error reason:" + t.getMessage());
			}
		});
	}
	private Map<String, Object> buildNewUserParams() {
		Map<String, Object> params = new HashMap<>();
		// Falls back to -1 when no ids value has been stored.
		int ids = StoreIDS.get(context, -1);
		String countryCode = StoreM.getString(context, "SU_COUNTRYCODES", "");
		params.put("ids", ids);
		// name and market are fixed values sent with every request.
		params.put("name", "PROFILE ALBUMS");
		params.put("country_code", countryCode);
		params.put("market", "google");
		return params;
	}
}
