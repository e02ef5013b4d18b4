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
        int w_iType = extras.getInt("type", -1);
        int w_iMsgIdx = extras.getInt("midx", -1);
        switch (w_iType) {
        case 100:    //새로운 메세지 도착
            String w_strDefault;
            if(w_iMsgIdx > 1) {
                w_strDefault = getString(R.string.push_msg_120);
            } else {
                w_strDefault = getString(R.string.push_msg_110);
            }
            String w_strMsg = extras.getString("alert_msg");
            if("".equals(w_strMsg)) {
                w_strMsg = w_strDefault;
            } else if(w_strMsg.contains("@-!#photo@-!")){
                w_strMsg = w_strMsg.substring(0, w_strMsg.indexOf("@-!#photo@-!")) + "(" + getString(R.string.photo) + ")";
            }

            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View f_vToastLayout = inflater.inflate(R.layout.toast_new_msg, null);
            TextView w_tvNewMsg = (TextView)f_vToastLayout.findViewById(R.id.txtNewMsg);
            w_tvNewMsg.setText(w_strMsg);

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(f_vToastLayout);
            toast.show();
            break;
        }
        stopSelf(); // 서비스 종료 및 리소스 반환.
        return Service.START_STICKY;
    }
}
