package com.pelvavio.rainbow.topg.activity.more;

import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.util.CLog;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stand-alone upload callback. activity must be set before the call completes, because every
 * branch dereferences it.
 */
class SaveGcmCallback implements Callback<JSONObject>
{
    AlarmTestActivity activity;

    public void onResponse(final Call<JSONObject> call, final Response<JSONObject> response) {
        final JSONObject receivedObject = response.body();
        if (receivedObject == null) {
            // 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this.activity.ctx, String.valueOf(this.activity.getString(R.string.aquery_util_error)) + "[Code=101]", 0).show();
            return;
        }
        final JSONObject dataObj = receivedObject.optJSONObject("result");
        if (dataObj == null) {
            Toast.makeText(this.activity.ctx, String.valueOf(this.activity.getString(R.string.error_server_no_data)) + "[rAQSaveGcm]", 0).show();
            return;
        }
        if (dataObj.optBoolean("SUCCESS", false)) {
            this.activity.infoText.setText(this.activity.getString(R.string.act_notifi_test_msg05));
            // 0 is View.VISIBLE, so the countdown text shows before the first tick arrives.
            this.activity.countText.setVisibility(0);
            this.activity.startCountdown();
        }
        else {
            // A false SUCCESS is only logged; the screen stays as it was.
            CLog.d("GCM\uc800\uc7a5 \uc2e4\ud328   SUCCESS = FALSE");
        }
    }
    
    public void onFailure(final Call<JSONObject> call, final Throwable t) {
        CLog.d("network error reason:" + t.getMessage());
        Toast.makeText(this.activity.ctx, this.activity.getString(R.string.aquery_util_error), 1).show();
    }
}
