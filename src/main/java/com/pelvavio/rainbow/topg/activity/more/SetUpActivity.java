/*
 * A settings screen that shows ON/OFF labels for a password lock and a paper-stop flag, both read
 * from shared preferences. Tapping the password row either offers to remove or change an existing
 * lock, or goes straight to PasswordActivity in registration mode, whose result comes back through
 * onActivityResult and refreshes the label. Tapping the paper-stop row offers two choices and
 * posts the chosen flag to the server. The preference and label change only when the server
 * reports success, and the stored value is the one the response carries. Every label and progress
 * bar update goes through the AQuery instance created in onCreate, so it must exist before any
 * refresh runs.
 */
package com.pelvavio.rainbow.topg.activity.more;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.activity.com.PasswordActivity;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;
import com.pelvavio.rainbow.topg.pref.PrefSetting;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetUpActivity extends UbigCustomAppCompatActivity {
	/**
	 * Holds the activity itself, so the anonymous listeners and callbacks below can build toasts,
	 * dialogs and preference editors without qualifying this.
	 */
	private Context context = this;
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult; both
	 * sides must use this same value.
	 */
	private final int passwordRequestCode = 10;
	private AQuery query;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If the base setup fails, the activity finishes before query is created, so neither
		// refresh method runs.
		boolean showActionBar = true;
		boolean ret = super.onCustomCreate(savedInstanceState, this, R.layout.act_setup, R.color.colorPrimary, getString(R.string.general_settings), showActionBar);
		if ( !ret ) {
			finish();
			return;
		}

		query = new AQuery(this);
		
		refreshPasswordState();
		refreshPaperStopState();
	}

	private void refreshPasswordState() {
		SharedPreferences prefs = PrefSetting.getPreferences(context);
		// A missing key reads as false, so a fresh install shows OFF.
		boolean password = prefs.getBoolean("USEPASSWORD", false);
		if ( password ) {
			query.id(R.id.txtPassword).text("ON");
		} else {
			query.id(R.id.txtPassword).text("OFF");
		}
	}
	
	private void refreshPaperStopState() {
		SharedPreferences prefs = PrefSetting.getPreferences(context);
		boolean stop = prefs.getBoolean("PAPERSTOP", false);
		if ( stop ) {
			query.id(R.id.txtPaperStop).text("ON");
		} else {
			query.id(R.id.txtPaperStop).text("OFF");
		}
	}
	
	public void mOnClick(View v) {
		switch (v.getId()) {
			case R.id.lBtnPassword:
				showPasswordOptions();
				break;
			case R.id.lBtnStopSetting:
				showPaperStopDialog();
			default:
				break;
		}
	}
	
	private void showPaperStopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);

		// The positive (paper_get) button sends stop=false and the negative (paper_block) button
		// sends stop=true; tapping outside the dialog sends nothing.
		builder.setTitle(getString(R.string.block_new_paper)).setMessage(getString(R.string.paper_block_msg)).setPositiveButton(getString(R.string.paper_get), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				savePaperStop(false);
			}
		});
		builder.setNegativeButton(getString(R.string.paper_block), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				savePaperStop(true);
			}
		});
		builder.show();
	}
	
	private void savePaperStop(boolean stop) {
		RetrofitService service = RetrofitUtil.getRetrofit(context).create(RetrofitService.class);
		
		// Posts the stop flag together with the stored ids value; the preference is not touched
		// until the response confirms the change.
		Call<JSONObject> call = service.post("savePaperStop.json", buildPaperStopParams(stop));
		
		// The progress bar shown here is hidden again in both onResponse and onFailure, so every
		// outcome clears it.
		ProgressBar pb = (ProgressBar) query.id(R.id.pbMain).getView();
		RetrofitUtil.showProgressBar(pb);
		
		Callback<JSONObject> callback = new Callback<JSONObject>() {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				ProgressBar pb = (ProgressBar) query.id(R.id.pbMain).getView();
				RetrofitUtil.hideProgressBar(pb);

				JSONObject json = response.body();
					
				// A null body (for example on a non-success HTTP status) shows a toast tagged
				// Code=101 and leaves the stored flag unchanged.
				if (json == null) {
					Toast.makeText(context, getString(R.string.error_server_not_save) + "[Code=101]", Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject jData = json.optJSONObject("result");
				
				// A body without a result object is treated as an error, and nothing is saved.
				if (jData == null) {
					Toast.makeText(context, getString(R.string.error_server_no_data) + "[rAQSetPaperStop]", Toast.LENGTH_SHORT).show();
					return;
				}

				// SUCCESS defaults to false, so a missing flag counts as failure and opens an info
				// dialog instead.
				if (jData.optBoolean("SUCCESS", false)) {
					// The saved value is the one in the response, not the one sent; if the
					// response omits stop, the preference becomes false whatever the user picked.
					boolean stop = jData.optBoolean("stop", false);
					
					SharedPreferences.Editor editor = PrefSetting.getEditor(context);
					editor.putBoolean("PAPERSTOP", stop);
					// commit writes synchronously, so refreshPaperStopState below already reads
					// the new value.
					editor.commit();
					
					Toast.makeText(context, getString(R.string.change_setup_msg), Toast.LENGTH_SHORT).show();
					
					SetUpActivity.this.refreshPaperStopState();
					
				} else {
					UbigUtil.infoDialog(context, getString(R.string.change_failure_setup_msg));
				}
			}
			
			@Override
			public void onFailure(Call<JSONObject> call, Throwable e) {
				ProgressBar pb = (ProgressBar) query.id(R.id.pbMain).getView();
				RetrofitUtil.hideProgressBar(pb);
				
				// Only the exception message is logged; the user gets a generic long toast and the
				// flag stays as it was.
				CLog.d("network error reason:" + e.getMessage());
				
				Toast.makeText(context, getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
			}
		};
		call.enqueue(callback);
		
	}
	
	private Map<String, Object> buildPaperStopParams(boolean stop) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Every request in these activities sends the same ids value from StoreIDS.
		map.put("ids", StoreIDS.get(context, -1));
		map.put("stop", stop);
		return map;
	}

	private void showPasswordOptions() {
		SharedPreferences prefs = PrefSetting.getPreferences(context);
		// The same USEPASSWORD flag that drives the label decides which branch runs.
		boolean password = prefs.getBoolean("USEPASSWORD", false);

		if (password) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);

			builder.setTitle(getString(R.string.password_lock_change)).setMessage(getString(R.string.act_setup_msg01)).setPositiveButton(getString(R.string.unlock), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences.Editor editor = PrefSetting.getEditor(context);
					// Unlocking is purely local: the flag is turned off and the stored password is
					// emptied, with no server call and no PasswordActivity round trip.
					editor.putBoolean("USEPASSWORD", false);
					editor.putString("PASSWORD", "");
					// Committed before refreshPasswordState so the label reads OFF right away.
					editor.commit();
					
					refreshPasswordState();
					Toast.makeText(context, getString(R.string.unlock_msg), Toast.LENGTH_SHORT).show();
				}
			});

			// Changing the password reuses the registration flow, so a change and a first setup go
			// through the same screen and result handling.
			builder.setNegativeButton(getString(R.string.password_change), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					startPasswordRegistration();
				}
			});

			builder.show();
		} else {
			// Without an existing lock there is nothing to remove, so registration starts
			// directly.
			startPasswordRegistration();
		}
	}

	/**
	 * Single-top keeps a second PasswordActivity from stacking if the action is triggered again.
	 * The result comes back to onActivityResult under passwordRequestCode.
	 */
	protected void startPasswordRegistration() {
		Intent i = new Intent();
		i.setClass(this, PasswordActivity.class);
		// The mode extra is always registration here, whether the user is setting a lock for the
		// first time or changing one.
		i.putExtra("MODE", "registration");
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivityForResult(i, passwordRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case passwordRequestCode:
				// Only RESULT_OK refreshes the label and shows the toast; a cancelled screen
				// leaves both as they were. The label re-reads USEPASSWORD, so it shows ON only if
				// that preference was updated before returning.
				if(RESULT_OK == resultCode){
					refreshPasswordState();
					Toast.makeText(context, getString(R.string.password_setup_msg), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}
}
