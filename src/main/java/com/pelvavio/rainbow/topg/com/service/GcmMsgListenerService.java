/*
 * Dispatches each push by its numeric type. For 100, the message is first recorded through DBUtil,
 * and handling stops there if nothing is new. Otherwise the new-message flag is set, the
 * notification and popup are shown only when PUSHMSG is on, and the reload broadcast is always
 * sent. For 130/140, a start-up check is flagged in PrefSetting before the optional notification.
 * notify both posts the notification and triggers UbigUtil.playVibrator.
 */
package com.pelvavio.rainbow.topg.com.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.data.NotificationMsgData;
import com.pelvavio.rainbow.topg.pref.PrefSetting;
import com.pelvavio.rainbow.topg.pref.PrefTempData;
import com.pelvavio.rainbow.topg.util.DBUtil;
import com.pelvavio.rainbow.topg.util.UbigUtil;

/**
 * 푸시 수신. type 100 (새 쪽지: msg_no, midx, alert_msg): stored unread in push_msg_info, the
 * new-message flag set, notification 100 (none while the list or a thread is in view) and the popup
 * (MsgViewService) as PUSHMSG/PUSHSOUND/PUSHPOPUP allow, and GCM_MSG_RECEIVED_ACTION sent so an
 * open thread or the list reloads.
 * type 130/140 (profile photo approved/denied): kept for UbigUtil.checkStartActivity, notification 200.
 */
public class GcmMsgListenerService extends GcmListenerService {
    /**
     * Fixed ids make each new post replace the previous one: all new-message notifications share
     * 100 and all photo notifications share 200.
     */
    private final int msgNotifyCode = 100;
    private final int photoNotifyCode = 200;
    private final String channelId = "push_msg";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing or non-numeric type becomes -1, which matches no case, so the push is ignored.
        int type = toInt(data.getString("type"));
        SharedPreferences pref = PrefSetting.getPreferences(this);
        // With no stored setting, notifications are on.
        boolean isPush = pref.getBoolean("PUSHMSG", true);

        switch (type) {
            case 100:   //새로운 메세지 도착
                String msgNo = data.getString("msg_no", "");
                // A missing or non-numeric midx is passed on as -1.
                int midx = toInt(data.getString("midx"));
                // false: the stored thread already has this message, nothing new to show.
                if (!DBUtil.gcmReceiverPushMsg(this, msgNo, midx)) {
                    return;
                }
                UbigUtil.receiveNewMsg(this);

                if (isPush) {
                    NotificationMsgData msgData = DBUtil.getNotificationMsgData(this);
                    // ISVIEWSUBMAINREADMAINB: the list or a thread is in view and reloads through the broadcast.
                    boolean inView = PrefTempData.getPreferences(this).getBoolean("ISVIEWSUBMAINREADMAINB", false);
                    if (msgData.getNumber() > 0 && !inView) {
                        NotificationCompat.Builder builder = newBuilder(msgData.getShortTitle(), msgData.getShortText())
                                .setNumber(msgData.getNumber())
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .setBigContentTitle(msgData.getBigTitle())
                                        .bigText(msgData.getBigText())
                                        .setSummaryText(msgData.getSummaryText()));
                        notify(msgNotifyCode, builder);
                    }
                    // The popup is nested under isPush, so turning PUSHMSG off also stops the
                    // popup whatever PUSHPOPUP says.
                    if (pref.getBoolean("PUSHPOPUP", true)) {
                        Intent popUp = new Intent(this, MsgViewService.class);
                        popUp.putExtra("type", type);
                        popUp.putExtra("midx", midx);
                        popUp.putExtra("alert_msg", data.getString("alert_msg", ""));
                        startService(popUp);
                    }
                }

                // This is sent whether or not PUSHMSG is on, so open screens refresh even with
                // notifications off.
                Intent received = new Intent("GCM_MSG_RECEIVED_ACTION");
                // setPackage limits delivery to this app's own receivers.
                received.setPackage(getPackageName());
                received.putExtra("type", type);
                received.putExtra("msg_no", msgNo);
                received.putExtra("midx", midx);
                sendBroadcast(received);
                break;

            case 130:   // PROFILE PHOTO CHANGE PERMISSION
            case 140:   // PROFILE PHOTO CHANGE DENY
                SharedPreferences.Editor edit = PrefSetting.getEditor(this);
                edit.putBoolean("CHECKSTARTACT", true);
                // Each push appends "#" and its type. For example, "" becomes "#130", and a later
                // 140 makes it "#130#140". Repeats are appended again.
                edit.putString("CHECKSTARTACTTYPES", pref.getString("CHECKSTARTACTTYPES", "") + "#" + type);
                // commit writes synchronously, so the flag is stored before the notification goes
                // out.
                edit.commit();

                if (isPush) {
                    notify(photoNotifyCode, newBuilder(getString(R.string.profile_photo),
                            getString(type == 130 ? R.string.push_msg_130 : R.string.push_msg_140)));
                }
                break;
        }
    }

    /** Tapping the notification starts the app as its launcher icon does. */
    private NotificationCompat.Builder newBuilder(String title, String text) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both notification kinds use request code 0, so they share one PendingIntent that
        // FLAG_UPDATE_CURRENT refreshes. FLAG_IMMUTABLE is required on newer Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_todaytopg_circle)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }

    /** Posts the notification silently; the sound is UbigUtil.playVibrator's, per PUSHSOUND. */
    private void notify(int id, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its sound or importance, so
            // the silent setting holds from the first creation.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.notification), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(id, builder.build());
        // This runs after every post, so each notification gets the app's own sound or vibration.
        UbigUtil.playVibrator(this);
    }

    private int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Integer.parseInt throws NumberFormatException for null as well, so a missing key
            // also gives -1.
            return -1;
        }
    }
}
