/*
 * Runs the sign-up consent screen: the user ticks the terms, privacy and age boxes, may open the
 * terms or privacy pages in WebViewActivity, and touches the agreement text to create the account
 * on the server. Before that, an accelerometer listener and a touch-time Wi-Fi check decide
 * whether the device looks like an emulator, recording the answer in the three-state isEmulator
 * field. If it does, a dialog blocks sign-up and closes the screen. After the server returns a new
 * user id, the code stores it with fresh settings defaults and opens ProfileActivity. It finishes
 * with RESULT_OK only when the profile step reports RESULT_OK.
 */
package com.pelvavio.rainbow.topg.activity.com;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.COMDATA;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.activity.more.ProfileActivity;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.PrefLimit;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.GTimeUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import retrofit2.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * -------------------------------------------------
 *
 * #### 약관 및 동의 화면.
 *
 */
public class YakActivity extends AppCompatActivity implements SensorEventListener {

	protected AQuery query;
	
	private TextView atDetailView;		//약관 상세
	private TextView piDetailView;		//개인정보 상세
	private TextView agreementView;		//약관 및 개인정보 동의
	
	private CheckBox atCheckBox;
	private CheckBox piCheckBox;
	private CheckBox over14CheckBox;
	
	private Sensor accelerometer;
	/**
	 * null means undecided, true blocks sign-up and false allows it. The first accelerometer
	 * reading or the touch check sets it.
	 */
	private Boolean isEmulator = null;
	
	private final int minAge = 17;

	private final int profileRequestCode = 100;
	protected Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_yak);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setTitle(getString(R.string.sign_up));

		query = new AQuery(this);
		
		atDetailView = (TextView)findViewById(R.id.btnATDetail);
		piDetailView = (TextView)findViewById(R.id.btnPIDetail);
		agreementView = (TextView)findViewById(R.id.btnAgreement);
		
		atCheckBox = (CheckBox)findViewById(R.id.cbAT);
		piCheckBox = (CheckBox)findViewById(R.id.cbPI);
		over14CheckBox = (CheckBox)findViewById(R.id.cbOver14);

		/*
		 * Android Emulator 회피
		 */
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// This registration pairs with unregisterListener in onDestroy.
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

		TextView txtView;
		txtView = (TextView) findViewById(R.id.btnAgreement);
		txtView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_DOWN) {

					// The Wi-Fi name check runs only when the touch reports a size of exactly 0.
					if (0 == event.getSize()) {
						WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

						if (manager != null) {
							WifiInfo info = manager.getConnectionInfo();

							if (info != null) {
								String ssid = info.getSSID();

								if (ssid != null) {
									// A match on either fixed name marks the device as an emulator
									// and returns before the agreement check, so no account is
									// created.
									if (ssid.contains("BlueStacks") || ssid.contains("WiredSSID")) {
										isEmulator = true;
										showNotAvailableDialog();
										return false;
									}
								}
							}
						}
					}

					// A still-null isEmulator (no sensor reading yet) is treated as a real device,
					// and sign-up proceeds.
					if(isEmulator != null && isEmulator == true) {
						showNotAvailableDialog();
					} else {
						checkAgreementsAndCreate();
					}
				}

				// Returning false leaves the touch unconsumed, so the view's normal touch handling
				// still runs.
				return false;
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onDestroy() {
		// The listener registered in onCreate is released with the screen.
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		super.onDestroy();
	}


	// 실행 환경 감지 - android studio emulator
	@Override
	public void onSensorChanged(SensorEvent event) {

		// Only the first accelerometer reading decides, because once isEmulator is non-null later
		// readings change nothing. For example, a first x value of 0.0 sets true and shows the
		// exit dialog, while 0.12 sets false for good.
		synchronized (this) {
			float gravityX = event.values[0];
			float gravityY = event.values[1];
			float gravityZ = event.values[2];

			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER :

					if(isEmulator == null) {

						if (0.0 == gravityX) {
							isEmulator = true;
							showNotAvailableDialog();
						} else {
							isEmulator = false;
						}
					}

					break;

				default:
					break;
			}
		}
	}

	/**
	 * The dialog's only button finishes the screen. It can appear more than once: from the sensor,
	 * and again on each touch.
	 */
	private void showNotAvailableDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);
		builder.setTitle(getString(R.string.not_available))
				.setMessage(getString(R.string.act_yak_msg04))
				.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener()  {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}


	public void mOnClick(View v) {
		if(UbigUtil.overlapTouch())
			return;

		Intent intent = new Intent();
		switch (v.getId()) {

			case R.id.btnATDetail : {
				intent.setClass(context, WebViewActivity.class);
				intent.putExtra("title", getString(R.string.terms_of_service));
				// Both links append the app name to the server's policy path and pass the URL
				// through getAddLanParamUrl before WebViewActivity loads it.
				intent.putExtra("url", UbigUtil.getAddLanParamUrl(context, COMDATA.getSERVER_URL(false) + "/policy/teamsofservice?app_name=topg"));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			}

			case R.id.btnPIDetail : {
				intent.setClass(context, WebViewActivity.class);
				intent.putExtra("title", getString(R.string.privacy_policy));
				intent.putExtra("url", UbigUtil.getAddLanParamUrl(context, COMDATA.getSERVER_URL(false) + "/policy/privacy?app_name=topg"));
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			}

		}
	}

	private void checkAgreementsAndCreate() {
		// All three boxes must be ticked; otherwise an info dialog is shown and no request is
		// sent.
		if(atCheckBox.isChecked() && piCheckBox.isChecked() && over14CheckBox.isChecked()) {
			createUser();
		} else {
			UbigUtil.infoDialog(context, getString(R.string.care), getString(R.string.act_yak_msg03));
		}
	}


	private void createUser() {
		Map<String, Object> queryParams = this.buildUserParams();
		RetrofitService service = RetrofitUtil.getRetrofit(context).create(RetrofitService.class);
		retrofit2.Call<JSONObject> call = service.post("createUser.json", queryParams);
		// The progress dialog is closed first in both callbacks, so it does not outlive the
		// request.
		Dialog progressDialog = RetrofitUtil.showProgressDialog(context);
		progressDialog.show();
		call.enqueue(new retrofit2.Callback<JSONObject>() {

			@Override
			public void onResponse(retrofit2.Call<JSONObject> call, Response<JSONObject> response) {
				RetrofitUtil.hideProgressDialog(progressDialog);
				JSONObject result = response.body();

				if(result == null) {
					Toast.makeText(YakActivity.this,  getString(R.string.aquery_util_error)+"[Code=101]", Toast.LENGTH_SHORT).show();
					return;
				} else {
					JSONObject resultData = result.optJSONObject("result");	// response{ header, result } -> result
					if(resultData == null) {
						Toast.makeText(YakActivity.this, getString(R.string.error_server_no_data)+"[createUserToServer]", Toast.LENGTH_SHORT).show();
						return;
					} else {
						boolean success = resultData.optBoolean("SUCCESS", false);
						int uId = resultData.optInt("ids", -1);

						// The account counts as created only when SUCCESS is true and an id other
						// than the -1 default came back.
						if(success && uId != -1) {
							StoreIDS.save(context, uId);
							StoreM.putString(context, "SS_DEVICEIDS", DeviceInfo.deviceID(context));	// once set, MainActivity stops copying the legacy settings over the new ones

							// Resets the SU_ settings for the new account to defaults: empty
							// strings, -1, and "ALL".
							StoreM.putString(context, "SU_COUNTRYCODES", "");
							StoreM.putInt(context, "SU_AGEI", -1);
							StoreM.putString(context, "SU_LOCALS", "");
							StoreM.putString(context, "SU_FAVTYPES", "ALL");

							SharedPreferences.Editor editor = PrefLimit.getEditor(context);
							// When the server flags ex_installed, the install-limit flag is set
							// and the current time is stored as its start; otherwise the flag is
							// cleared. The PrefLimit editor is committed only in the first branch.
							if(resultData.optBoolean("ex_installed", false)) {
								StoreM.putBoolean(context, "SL_USEINSTALLIMITB", true);
								StoreM.putLong(context, "SL_INSTALLINITTML", GTimeUtil.getCurTimeInMillis());
								editor.commit();
							} else {
								StoreM.putBoolean(context, "SL_USEINSTALLIMITB", false);
							}

							long cur_ser_tm = resultData.optLong("cur_ser_tm", -1);
							// -1 is the default for a missing server time, and in that case no
							// sync is done.
							if(cur_ser_tm != -1) {
								UbigUtil.sysncDateTime(context, cur_ser_tm, true);
							}

							Intent intent = new Intent();
							intent.setClass(context, ProfileActivity.class);
							intent.putExtra("IS_JOIN",true);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// ProfileActivity's result comes back to onActivityResult under
							// profileRequestCode.
							startActivityForResult(intent, profileRequestCode);

						} else {
							Toast.makeText(YakActivity.this, getString(R.string.error_create_user), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

			@Override
			public void onFailure(retrofit2.Call<JSONObject> call, Throwable t) {
				RetrofitUtil.hideProgressDialog(progressDialog);
				CLog.d("network error reason:"+t.getMessage());		// 인터넷 장애로 접속할 수 없습니다.
				Toast.makeText(context,  getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
				return;
			}
		});
	}

	private Map<String, Object> buildUserParams() {
		Map<String, Object> queryParamsMap = new HashMap<String, Object>();
		// The same device_id is also stored locally as SS_DEVICEIDS after a successful create.
		queryParamsMap.put("app_uuid", DeviceInfo.getAppUUID(context));
		queryParamsMap.put("market", "google");
		queryParamsMap.put("device_id", DeviceInfo.deviceID(context));
		queryParamsMap.put("use_cer_ser_tm", true);
		return queryParamsMap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case profileRequestCode:
			// Any other result, such as RESULT_CANCELED when the user backs out of the profile,
			// leaves this screen open so sign-up can be retried.
			if (RESULT_OK == resultCode) {
				setResult(resultCode);
				finish();
			}
			break;
		}
	}
}
