/*
 * Handles an updateGCM.json response by driving AlarmTestActivity through its package-private
 * views and methods. A null body or a missing result object ends with a toast. A true SUCCESS
 * shows the saved message, reveals the counter and starts the countdown. Any other answer is only
 * logged, and a transport failure logs and shows a toast.
 */
package com.pelvavio.rainbow.topg.activity.more;

import android.view.View;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.util.CLog;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SaveGcmCallback implements Callback<JSONObject>
{
    /**
     * Every callback method dereferences this, so it has to point at the running activity before a
     * response arrives.
     */
    AlarmTestActivity activity;

    public void onResponse(final Call<JSONObject> call, final Response<JSONObject> response) {
        final JSONObject receivedObject = response.body();
        if (receivedObject == null) {
            Toast.makeText(this.activity.ctx, this.activity.getString(R.string.aquery_util_error) + "[Code=101]", Toast.LENGTH_SHORT).show();
            return;
        }
        final JSONObject dataObj = receivedObject.optJSONObject("result");
        if (dataObj == null) {
            Toast.makeText(this.activity.ctx, this.activity.getString(R.string.error_server_no_data) + "[rAQSaveGcm]", Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing SUCCESS key counts as false.
        if (dataObj.optBoolean("SUCCESS", false)) {
            this.activity.infoText.setText(this.activity.getString(R.string.act_notifi_test_msg05));
            // The countdown text shows before the first tick arrives.
            this.activity.countText.setVisibility(View.VISIBLE);
            // startCountdown creates its Handler on the calling thread, which Retrofit makes the
            // main thread on Android.
            this.activity.startCountdown();
        }
        else {
            // Failure is only logged; the activity's screen is not changed.
            CLog.d("GCM\uc800\uc7a5 \uc2e4\ud328   SUCCESS = FALSE");
        }
    }
    
    public void onFailure(final Call<JSONObject> call, final Throwable t) {
        CLog.d("network error reason:" + t.getMessage());
        Toast.makeText(this.activity.ctx, this.activity.getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
    }
}
