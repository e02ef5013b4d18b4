/*
 * A started service that turns an incoming message notice into a centred long toast and then stops
 * itself. Callers pass type and midx in the intent extras. Only type 100 shows anything, using
 * alert_msg or a default text chosen by midx.
 */
package com.pelvavio.rainbow.topg.com.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;

public class MsgViewService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        int type = extras.getInt("type", -1);
        int midx = extras.getInt("midx", -1);
        switch (type) {
        case 100:    //새로운 메세지 도착
            String defaultMsg;
            // midx above 1 selects push_msg_120 as the default text, otherwise push_msg_110; a
            // missing midx reads as -1.
            if(midx > 1) {
                defaultMsg = getString(R.string.push_msg_120);
            } else {
                defaultMsg = getString(R.string.push_msg_110);
            }
            String msg = extras.getString("alert_msg");
            // An empty alert_msg falls back to the default. A message containing the photo marker
            // is cut at the marker and gets the photo label in parentheses, so hi followed by the
            // marker and more text shows as hi plus the bracketed label.
            if("".equals(msg)) {
                msg = defaultMsg;
            } else if(msg.contains("@-!#photo@-!")){
                msg = msg.substring(0, msg.indexOf("@-!#photo@-!")) + "(" + getString(R.string.photo) + ")";
            }

            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View toastLayout = inflater.inflate(R.layout.toast_new_msg, null);
            TextView newMsgText = (TextView)toastLayout.findViewById(R.id.txtNewMsg);
            newMsgText.setText(msg);

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastLayout);
            toast.show();
            break;
        }
        // Runs for every type, so the service stops right after the toast is scheduled and does
        // not stay running between messages.
        stopSelf(); // 서비스 종료 및 리소스 반환.
        return Service.START_STICKY;
    }
}
