/*
 * Enforces usage limits and sanctions whose state lives in StoreM keys. It covers a point-paid
 * reset of a chosen limit, checks for permanent and period suspension that show a dialog before
 * returning true, and an install-time ban measured in hours. showInitLimit spends from the same
 * "SU_POINTI" balance that GPointUtil manages, and when the balance is short it sends the user to
 * ChargingActivity instead. The dialog methods need a Context that can show an AlertDialog and
 * start activities, and their button handlers run after the method has already returned.
 */
package com.pelvavio.rainbow.topg.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.activity.more.ChargingActivity;
import com.pelvavio.rainbow.topg.activity.more.ReportActivity;
import com.pelvavio.rainbow.topg.pref.PrefLimit;
import com.pelvavio.rainbow.topg.pref.store.StoreM;

import java.util.Calendar;

public class LimitUtil {

    /**
     * 제한에 대한 초기화
     * @param type 초기화할 제한 종류
     * @param needPoint 필요한 포인트
     */
    public static void showInitLimit(final Context ctx, final int type, final int needPoint){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle);

        builder.setTitle(ctx.getString(R.string.limit_init))
                .setMessage(ctx.getString(R.string.need_point_msg, needPoint))
                .setPositiveButton(ctx.getString(R.string.use),
                        new DialogInterface.OnClickListener() {
                            // Reads the balance at click time, not when the dialog opened.
                            public void onClick(DialogInterface dialog, int whichButton) {

                                int myPoint = StoreM.getInt(ctx, "SU_POINTI", 0);
                                // A balance exactly equal to needPoint is enough. Only a strictly
                                // smaller balance redirects to charging, and nothing is deducted
                                // in that case.
                                if (needPoint > myPoint) {
                                    Toast.makeText(ctx, ctx.getString(R.string.low_point_msg), Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    intent.setClass(ctx, ChargingActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    ctx.startActivity(intent);
                                } else {
                                    // Points are deducted before the type switch, so a type not
                                    // listed below still costs needPoint but resets nothing and
                                    // shows only the general message.
                                    StoreM.putInt(ctx, "SU_POINTI", myPoint - needPoint);

                                    String msg = "";
                                    switch (type) {
                                        // Type 11000 resets the photo count but leaves msg empty,
                                        // so its toast ends with a blank line under the general
                                        // message.
                                        case 11000:
                                            initAttachPhotoLimit(ctx);
                                            break;
                                        case 12000:
                                            initReSendLimit(ctx);
                                            msg = ctx.getString(R.string.limit_init_msg_03);
                                            break;
                                        case 13000:
                                            initReConLimit(ctx);
                                            msg = ctx.getString(R.string.limit_init_msg_02);
                                            break;
                                        case 15000:
                                            initReplyMegaphoneLimit(ctx);
                                            msg = ctx.getString(R.string.limit_init_msg_01);
                                            break;
                                    }

                                    String temp = ctx.getString(R.string.limit_init_msg) + "\n" + msg;

                                    Toast.makeText(ctx, temp, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });


        AlertDialog dialog =  builder.create();
        dialog.show();
    }


    //네트워크 재연결 제한을 초기화
    public static void initReConLimit(final Context ctx) {
        StoreM.putLong(ctx, "SL_MSGRECONLIMITTIMEL", 0);
    }

    //메시지 재전송 제한을 초기화
    public static void initReSendLimit(final Context ctx) {
        SharedPreferences.Editor editor = PrefLimit.getEditor(ctx);
        StoreM.putLong(ctx, "SL_MSGRESENDLIMITTIMEL", 0);
        editor.commit();
    }

    //메가폰 답장 초기화
    public static void initReplyMegaphoneLimit(final Context ctx) {
        StoreM.putInt(ctx, "SL_MEGAPHONEREPLYCNTI", 0);
    }

    //메가폰 제한을 초기화
    public static void initRegMegaphoneLimit(final Context ctx) {
        StoreM.putLong(ctx, "SL_MEGAPHONEREGTIMETM", 0);
    }

    //사진 보내기 제한을 초기화
    public static void initAttachPhotoLimit(final Context ctx) {

        StoreM.putInt(ctx, "SL_PHOTOSENDCNTI", 0);
    }


    /**
     * 제재 상태인지 검사
     */
    public static boolean checkReportStop(final Context ctx) {
        //제재인지 검사
        if(checkReportForeverStop(ctx)){// 영구 제재인지 검사
            // A permanent ban returns here after checkReportForeverStop has already shown its own
            // dialog, so the period dialog below is not stacked on top of it.
            return true;
        }

        //기간별 제재 검사
        if(!StoreM.getBoolean(ctx, "SL_STOPINGB", false)) {
            //기간별 제한 당하는 않는 상태이므로 정상 이다
            return false;
        }

        // Reached only when the period flag is set. The dialog is shown and true is returned at
        // once, without waiting for the user's choice.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle);

        builder.setTitle(ctx.getString(R.string.suspended))
                .setMessage( ctx.getString(R.string.suspended_msg_01))
                .setPositiveButton( ctx.getString(R.string.view_details),
                        new DialogInterface.OnClickListener() {
                            // FLAG_ACTIVITY_SINGLE_TOP reuses a ReportActivity already on top of
                            // the task instead of stacking another.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent();
                                intent.setClass(ctx, ReportActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                ctx.startActivity(intent);
                            }
                        })
                .setNegativeButton(ctx.getString(R.string.close), new DialogInterface.OnClickListener() {
                    // Close has an empty handler, because the AlertDialog dismisses itself after a
                    // button click.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
        return true;
    }


    //영구 정지 제한
    public static boolean checkReportForeverStop(final Context ctx) {
        // The stored reason is formatted into suspended_msg_02, and an empty string is used when
        // none was saved.
        if(StoreM.getBoolean(ctx, "SL_STOPFOREVERB", false)) {

            //영구 정지를 당한 사람입니다.

            AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle);
            builder.setTitle(ctx.getString(R.string.suspended))
                    .setMessage(ctx.getString(R.string.suspended_msg_02, StoreM.getString(ctx, "SL_STOPFOREVERREASONS", "")))
                    .setPositiveButton(ctx.getString(R.string.appeal),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //메일을 보낸다.
                                    UbigUtil.goGMailForAppeal(ctx);
                                }
                            })
                    .setNegativeButton(ctx.getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            return true;
        }

        return false;
    }

    /**
     * 설치 시간 제한을 검사
     * @param time 제한 시간(시간 단위)
     * @return 제한 시간이 지나지 않았으면 true
     */
    public static boolean isExInstallLimit(final Context ctx, int time) {
        //앱 설치 제한을 걸자
        boolean isBanTime = false;

        // The timing check runs only when SL_USEINSTALLIMITB is set; otherwise isBanTime stays
        // false.
        if(StoreM.getBoolean(ctx, "SL_USEINSTALLIMITB", false)){
            //시간 체크를 한다
            long installTime = StoreM.getLong(ctx, "SL_INSTALLINITTML", 0);
            // With no stored install time the default 0 is used, so the measured gap is enormous
            // and the ban is lifted on the first call.
            Calendar limitTime = GTimeUtil.getCalendarByTimeInMillis(installTime);

            // differenceHour yields whole hours truncated toward zero. For example, with time 6, a
            // gap of 5 h 40 min gives 5 and stays banned, while 6 h 10 min gives 6 and ends the
            // ban.
            long overTime = GTimeUtil.differenceHour(GTimeUtil.getCurCalendar(), limitTime);

            // Once the limit has passed the flag is cleared, so later calls skip the check and
            // return false.
            if(overTime < time){
                // 제한 시간이 지나지 않았으므로
                isBanTime = true;
            } else {
                //제한 시간이 지났으면 풀어준다.
                StoreM.putBoolean(ctx, "SL_USEINSTALLIMITB", false);
            }
        }
        return isBanTime;
    }

}
