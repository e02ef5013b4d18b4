package com.pelvavio.rainbow.topg.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.pelvavio.rainbow.topg.R;

/**
 * aquery 사용시 설정값 사용
 */
public class AQueryUtil {
    /**
     * aquery 에러 알림창 띄위기
     *
     * @param aj      에러 객체
     * @param context 컨텐스트
     */
    public static boolean aqAjaxError(AjaxStatus aj, Context context) {
        // Returns true on any failure and false only when aj.getCode() is 200. Every non-200 result logs
        // and shows a toast.
        boolean result = true;
        if (aj.getCode() == 200) {
            result = false;
        } else {
            // NETWORK_ERROR, 404 and 500 each get their own message. Any other code also logs the code,
            // then shows the generic message.
            if (aj.getCode() == AjaxStatus.NETWORK_ERROR) {
                Log.e("ALL", "aq Ajax error[msg]" + aj.getMessage());
                Toast.makeText(context, context.getString(R.string.aquery_util_error_101), Toast.LENGTH_LONG).show();
            } else if (aj.getCode() == 404) {
                Log.e("ALL", "aq Ajax error[msg]" + aj.getMessage());
                Toast.makeText(context, context.getString(R.string.aquery_util_error_404), Toast.LENGTH_LONG).show();
            } else if (aj.getCode() == 500) {
                Log.e("ALL", "aq Ajax error[msg]" + aj.getMessage());
                Toast.makeText(context, context.getString(R.string.aquery_util_error_500), Toast.LENGTH_LONG).show();
            } else {
                Log.e("ALL", "aq Ajax error[msg]" + aj.getMessage());
                Log.e("ALL", "aq Ajax error[code]" + aj.getCode());
                Toast.makeText(context, context.getString(R.string.aquery_util_error), Toast.LENGTH_LONG).show();
            }
        }
        return result;
    }

    /**
     * aquery 사용시 설정값 사용한 ProgressDialog 생성
     *
     * @param context 컨텐스트
     * @return ProgressDialog 객체 반환
     */
    public static ProgressDialog aqProgressDialog(Context context) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setIndeterminate(true);
        // The back key can dismiss the dialog, but touching outside it cannot.
        pd.setCancelable(true);
        pd.setInverseBackgroundForced(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(context.getString(R.string.aquery_progress_msg));
        return pd;
    }
}
