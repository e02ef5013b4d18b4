/*
 * Shows a dialog with a randomly generated count and a button that places a phone call to a fixed
 * number. The constructor builds the whole view and picks the count. If a count was saved in
 * PrefRandCall less than six minutes ago, it reuses and varies that count. Otherwise it draws a
 * new count from a range that depends on the hour, and saves it with the current time. Taps go
 * through onClick, which either starts the call, asks the host SubMainActivity to request
 * CALL_PHONE, or shows an info message.
 */
package com.pelvavio.rainbow.topg.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.SubMainActivity;
import com.pelvavio.rainbow.topg.pref.PrefRandCall;
import com.pelvavio.rainbow.topg.util.GTimeUtil;
import com.pelvavio.rainbow.topg.util.PermissionUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

import java.util.Calendar;

public class RandomCallDialog extends Dialog implements View.OnClickListener {

	Context context;
    /**
     * The host activity is kept separately because both starting the call intent and the
     * permission request go through it.
     */
    SubMainActivity mainActivity;
    
	TextView infoTextView, noticeTextView, goButton;
    
    Dialog selfDialog = this;
    
    private AQuery query;

	public RandomCallDialog(Context context, SubMainActivity mainActivity) {
		super(context);
        query = new AQuery(context);
		this.context     = context;
        this.mainActivity = mainActivity;

        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.dialog_random_call);
        
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.temp_linearlayout);
        // Forces the root layout to the screen width reported by UbigUtil, while the height still
        // follows the content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(UbigUtil.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);

        infoTextView = (TextView)findViewById(R.id.txtInfo01);
        goButton = (TextView)findViewById(R.id.tbtnGo);
        goButton.setOnClickListener(this);

        SharedPreferences pref = PrefRandCall.getPreferences(context);
        //난수 정보가 초기화 되어 있는지 확인 ---
        boolean isRecent = false;
        Calendar curCalendar = GTimeUtil.getCurCalendar();		//현재 시간
        // Defaults to 0 when nothing has been stored yet.
        long randomCallTime =  pref.getLong("INITRANUSERTIMEL", 0); 		//난수 발생 시간
        long differenceMinutes = GTimeUtil.differenceMinutes(curCalendar.getTimeInMillis(), randomCallTime);
        int randomNumberI = 0;
        // Within the six-minute window the stored base is reused, so repeated openings show nearby
        // values. The stored time is not refreshed on this path, so the window runs from when the
        // base was first saved.
        if(differenceMinutes < 6) isRecent = true;
        if(isRecent) {
            int baseCallCountI = pref.getInt("INITRANUSERI", 0);  //이전 발생 숫자
            // Larger bases get wider variation: base 80 gives 75 to 90, base 200 gives 190 to 215,
            // and base 400 gives 385 to 420.
            if(baseCallCountI < 100) {
                randomNumberI = baseCallCountI + randomInRange(-5, 10);
            } else if(baseCallCountI < 300) {
                randomNumberI = baseCallCountI + randomInRange(-10, 15);
            } else {
                randomNumberI = baseCallCountI + randomInRange(-15, 20);
            }
        } else {
            int curIntHour = GTimeUtil.getCurCalendar().get(Calendar.HOUR_OF_DAY);
            // Hours 4 to 17 give 53 to 160, and hours 18 to 22 give 121 to 250. After those two
            // tests the third branch is reached only at hour 3 (220 to 1001). Hours 0 to 2 and 23
            // fall to the last range, 330 to 630.
            if(3 < curIntHour && curIntHour < 18) randomNumberI = randomInRange(53, 160);
            else if(17 < curIntHour && curIntHour < 23) randomNumberI = randomInRange(121, 250);
            else if(22 >= curIntHour && curIntHour >= 3) randomNumberI = randomInRange(220, 1001);
            else randomNumberI = randomInRange(330, 630);

            // Only a freshly drawn count is saved, together with the time it was drawn, which
            // starts a new six-minute window.
            SharedPreferences.Editor editor = PrefRandCall.getEditor(context);
            editor.putLong("INITRANUSERTIMEL", GTimeUtil.getCurCalendar().getTimeInMillis());
            editor.putInt("INITRANUSERI", randomNumberI);
            editor.commit();
        }
        infoTextView.setText(context.getString(R.string.alli_random_call_msg_01_01, randomNumberI));

        noticeTextView = (TextView)findViewById(R.id.txtInfo02);
        noticeTextView.setOnClickListener(this);
        String msg = context.getString(R.string.alli_random_call_msg_02,
                "<u>" + context.getString(R.string.alli_random_call_msg_03) + "</u>");
        noticeTextView.setText(UbigUtil.fromHtml(msg));
        goButton.setText(context.getString(R.string.alli_random_call_start_btn));
    }

    /**
     * Returns an integer from min to max inclusive. The product lies in [0, max-min+1), truncation
     * gives 0 to max-min, and min is then added; for -5 and 10 that is 16 possible values from -5
     * to 10.
     */
    private int randomInRange(int min, int max) {
        //수식 설명 Math.random()은 0이상 1미만 double형 반환
        return (int)(Math.random() * (max - min + 1)) + min;
    }
    
    @Override
    public void onClick(View view) {
    	// Returns without acting whenever UbigUtil.overlapTouch() reports true.
    	if(UbigUtil.overlapTouch()) return;
    	
    	if(view == goButton) {
            // Without CALL_PHONE no call is attempted, and the host activity's
            // checkPermissionForCall takes over.
            if(PermissionUtil.isOwnPermission(mainActivity, android.Manifest.permission.CALL_PHONE)) {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + "1500-0000"));
                try {
                    mainActivity.startActivity(intent);
                } catch (SecurityException e){
        		    UbigUtil.infoDialog(context, context.getString(R.string.error_data));
                }
            } else {
                mainActivity.checkPermissionForCall();
            }
        } else if(view == noticeTextView) {
            // Tapping the underlined notice text only shows an explanatory info dialog.
            UbigUtil.infoDialog(context, context.getString(R.string.alli_random_call_msg_04));
        } 
    }
}
