/*
 * Static helpers used across the app. They format date, time, duration and number strings; build
 * standard alert dialogs; query the package manager, connectivity and the running task list; and
 * split chat messages on the "@-!#" marker to get image URLs and styled spans. Several helpers
 * read and write the same preference stores (StoreM, StoreIDS, PrefSetting, PrefTempData,
 * PrefTime), so their state is shared: megaphoneReply keeps its reply time under
 * SL_MEGAPHONEREPLYTIMEL, and sysncDateTime shifts that value when the device clock moves against
 * the server clock. Network calls go through AQuery for the server time check and Retrofit for
 * message deletion and error reports, and their callbacks run after the calling method has
 * returned.
 */
package com.pelvavio.rainbow.topg.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelvavio.rainbow.topg.COMDATA;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.com.data.StaticData;
import com.pelvavio.rainbow.topg.com.dialog.MegaphoneReplyDialog;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitService;
import com.pelvavio.rainbow.topg.com.retrofit.RetrofitUtil;
import com.pelvavio.rainbow.topg.pref.PrefLimit;
import com.pelvavio.rainbow.topg.pref.PrefSetting;
import com.pelvavio.rainbow.topg.pref.PrefTempData;
import com.pelvavio.rainbow.topg.pref.PrefTime;
import com.pelvavio.rainbow.topg.pref.store.StoreAPPUUID;
import com.pelvavio.rainbow.topg.pref.store.StoreIDS;
import com.pelvavio.rainbow.topg.pref.store.StoreM;

import retrofit2.Response;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and every method is static; apart from the preference stores, the only shared
 * mutable value it touches is StaticData.mLastClickTime in overlapTouch.
 */
public class UbigUtil {

    /**
     * 화면의 가로 해상도 리턴
     */
    public static int getScreenWidth(Context con) {
        // The context is cast to Activity, so passing an application or service context throws
        // ClassCastException.
        DisplayMetrics oDM = new DisplayMetrics();
        ((Activity) con).getWindowManager().getDefaultDisplay().getMetrics(oDM);
        // Returns the smaller of the two display dimensions, so the result is the portrait width
        // in either orientation: a 1920x1080 landscape display gives 1080, as does the same
        // display in portrait.
        return oDM.widthPixels > oDM.heightPixels ? oDM.heightPixels : oDM.widthPixels;
    }


    /**
     * 날짜 문자열 타입 변경 ( 20160105 -> 2016-01-05 )
     */
    public static String transferDateType2(String dateString) {
        // No length check is made: an input shorter than eight characters throws
        // StringIndexOutOfBoundsException, and characters after the eighth are dropped. Example:
        // "12345678" becomes "1234-56-78".
        return dateString.substring(0, 4) + "-" + dateString.substring(4, 6) + "-" + dateString.substring(6, 8);
    }

    /**
     * 날짜 문자열 타입 변경 ( 20160105 -> 2016.01.05 )
     */
    public static String transferDateType1(String dateString) {
        // Unlike transferDateType2, any length other than exactly eight returns an empty string
        // instead of throwing, so "1234567" and "123456789" both give "".
        if (dateString.length() != 8) {
            return "";
        }
        return dateString.substring(0, 4) + "." + dateString.substring(4, 6) + "." + dateString.substring(6, 8);

    }

    /**
     * 시간 포멧 변경 ( 161218 -> PM 4:12 )
     */
    public static String transferTimeType1(String timeString, boolean includeSec) {
        String tempString = "";
        // At least six characters are required, or an empty string is returned; only the first
        // four characters feed the result.
        if (timeString.length() < 6) {
            return tempString;
        }
        // The hour is parsed from the first two characters, so non-digit characters there throw
        // NumberFormatException. The minute is kept as text, which preserves its leading zero.
        int hour = Integer.parseInt(timeString.substring(0, 2));
        String minute = timeString.substring(2, 4);

        // Converts to a 12-hour clock: 0 to 11 stay as they are with "AM" (so "00" gives "AM 0"),
        // 13 to 23 lose 12 with "PM", and exactly 12 stays "PM 12". Example: "161218" gives hour
        // 16, which gives "PM 4:12"; "090500" gives "AM 9:05".
        if (hour < 12) {
            tempString = "AM " + hour + ":" + minute;
        } else if (hour > 12) {
            tempString = "PM " + (hour - 12) + ":" + minute;
        } else {
            tempString = "PM " + hour + ":" + minute;
        }
        return tempString;
    }

    /**
     * 시간(hour) 문자열 타입 변경( 500시간 -> 20일 20시간 ) 으로 버퍼 문자열 변경
     */
    public static String transferStrTimeByHour(Context con, int hour) {
        String tempString = "";
        // A negative input does not throw. It returns a fixed placeholder built from the localized
        // day and hour unit strings, each prefixed by -1.
        if (hour < 0) {
            tempString = "-1" + con.getString(R.string.days) + " -1" + con.getString(R.string.hours);
        } else {
            // Splits whole days from the remaining hours: 500 gives 20 days and 20 hours. The day
            // part is left out below 24 (5 gives just "5" plus the hour unit), but the hour part
            // is always written, so 48 gives 2 days and 0 hours.
            int day = hour / 24;
            int restHour = hour % 24;
            if (day != 0) {
                tempString += (day + con.getString(R.string.days) + " ");
            }
            tempString += (restHour + con.getString(R.string.hours));
        }
        return tempString;
    }

    /**
     * 시간(분) 문자열 타입 변경( 500분 -> 8시간 20분 ) 으로 버퍼 문자열 변경
     */
    public static String transferStrTimeByMinute(Context con, int minute) {
        String tempString = "";
        // A negative input yields a fixed placeholder of -1 in the localized hour and minute
        // units, mirroring transferStrTimeByHour.
        if (minute < 0) {
            tempString = "-1" + con.getString(R.string.hours) + " -1" + con.getString(R.string.minutes);
        } else {
            // 500 gives 8 hours and 20 minutes. The hour part is left out below 60 (45 gives only
            // the minutes), but the minute part is always written, so 120 gives 2 hours and 0
            // minutes.
            int hour = minute / 60;
            int restMin = minute % 60;
            if (hour != 0) {
                tempString += (hour + con.getString(R.string.hours) + " ");
            }
            tempString += (restMin + con.getString(R.string.minutes));
        }
        return tempString;
    }


    /**
     * 정보창 다이얼로그
     *
     * @param context
     * @param msg
     */
    public static void infoDialog(Context context, String msg) {
        // The context must be able to host a window, normally an Activity. builder.show() creates
        // and displays the dialog in one call.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);
        // The click listener is empty because AlertDialog closes itself when a button is pressed;
        // it is there only so the confirm button is shown.
        builder.setMessage(msg).setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * 정보창 다이얼로그
     *
     * @param context
     * @param title
     * @param msg
     */
    public static void infoDialog(Context context, String title, String msg) {
        // Same as the one-message overload, with a title line added above the message.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);
        builder.setTitle(title).setMessage(msg).setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Lets the caller set the confirm button label instead of using R.string.confirm.
     */
    public static void infoDialog(Context context, String title, String msg, String confirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);
        builder.setTitle(title).setMessage(msg).setPositiveButton(confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * 문자열 안에 포함된 \"0-9\" 만 추출해서 숫자형태로 리턴한다.
     *
     * @param strVal
     */
    public static long getOnlyLong(String strVal) {
        // A null input returns -1 without parsing.
        long result = -1;
        if (strVal == null)
            return result;
        StringBuffer sb = new StringBuffer();
        // Collects every character that Character.isDigit accepts, in order, and drops all others:
        // "a1-2b3" gives "123". A minus sign is dropped too, so the result is never negative.
        for (int i = 0; i < strVal.length(); i++) {
            if (Character.isDigit(strVal.charAt(i)))
                sb.append(strVal.charAt(i));
        }
        // A string with no digits hands an empty string to Long.parseLong, which throws
        // NumberFormatException, as does a digit run larger than Long.MAX_VALUE.
        result = Long.parseLong(sb.toString());
        return result;
    }

    /**
     * 숫자를 자릿수로 함축하여 문자열로 바꾸어 리턴한다.
     *
     * @param value
     */
    public static String changePriceType(int value) {
        // Groups by thousands with no fraction digits, using the default locale's grouping
        // separator: 1234567 gives "1,234,567" where that separator is a comma.
        DecimalFormat df = new DecimalFormat("###,###");
        if (value < 0) {
            // A negative value is formatted by its absolute value, and the minus sign is added by
            // hand: -1500 gives "-1,500".
            return "-" + df.format(value * -1);
        }
        return df.format(value);
    }

    /**
     * 키보드를 숨긴다.
     *
     * @param context
     * @param editText
     */
    public static void hideKeyboard(Context context, View editText) {
        ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 키보드를 올린다.
     *
     * @param context
     * @param editText
     */
    public static void showKeyboard(Context context, View editText) {
        ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 현재 디바이스에 특정 패키지 명을 가진 앱이 설치되어 있는가?
     */
    public static boolean isPackageInstalled(Context con, String packageName) {
        // getPackageInfo throws NameNotFoundException when the package is absent, and that
        // exception is the only thing turned into false. isAppInstalled makes the same check with
        // its arguments in the opposite order.
        try {
            con.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * 이메일 포맷 맞는지 체크
     *
     * @param email
     */
    public static boolean emailValidator(String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        // The pattern is compiled again on every call. A null email makes pattern.matcher throw
        // NullPointerException.
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * 앱 버전 가져오기
     *
     * @param con
     */
    public static String getAppVersion(Context con) {
        // Returns an empty string if the app's own package lookup fails.
        String version = "";
        try {
            PackageInfo i = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            version = i.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * 앱 버전코드 가져오기 int
     *
     * @param con
     */
    public static int getAppVersionCode(Context con) {
        // Returns 0 if the package lookup fails, so callers cannot tell that case apart from a
        // real code of 0.
        int versionCode = 0;
        try {
            PackageInfo i = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            versionCode = i.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public static boolean isConnect(Context con) {
        // Only the mobile and Wi-Fi network types are checked; any other transport leaves both
        // flags false and returns false.
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // 모바일 네트워크가 없는 기기에서는 null 이 올 수 있음
        boolean isMobileAvailable = mobileNetwork != null && mobileNetwork.isConnectedOrConnecting();
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // isConnectedOrConnecting counts a network that is still connecting as available, so true
        // does not promise that traffic can flow yet.
        boolean isWifiAvailable = wifiNetwork != null && wifiNetwork.isConnectedOrConnecting();
        if (isMobileAvailable || isWifiAvailable) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same check as isPackageInstalled, with the package name first.
     */
    static public boolean isAppInstalled(String uri, Context con) {
        PackageManager pm = con.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * 현재 설치된 다른 앱(패키지 명으로)의 버전을 얻어오기
     *
     * @param pkg
     * @param con
     */
    public static String getAppVersionOtherApp(String pkg, Context con) {
        // A missing package prints the stack trace and returns an empty string.
        String version = "";
        PackageInfo pi = null;
        try {
            pi = con.getPackageManager().getPackageInfo(pkg, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 첫번째 액티비티 화면으로 이동하며 기존 액티비티를 모두 종료
     *
     * @param context
     */
    public static void restartFirstActivity(Context context) {
        // The launch intent comes from the base context of a ContextWrapper, so the argument must
        // be a ContextWrapper, such as an Activity.
        Intent i = ((ContextWrapper) context).getBaseContext().getPackageManager().getLaunchIntentForPackage(((ContextWrapper) context).getBaseContext().getPackageName());
        // CLEAR_TOP removes activities above the launcher activity when that activity is already
        // in the task. NEW_TASK lets the start succeed from a context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * 현재 열려있는 액티비티의 이름을 얻어온다.
     *
     * @param context
     */
    public static ComponentName getCurrentActivity(Context context) {
        // Reads the top activity of the first running task. get(0) throws
        // IndexOutOfBoundsException if the list is empty.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        return taskInfo.get(0).topActivity;
    }

    /**
     * favType을 약어 형태로 얻기 위한 함수  전체 (ALL) 성인 (A) 건전 (H)
     *
     * @param con
     * @param favType 문자열 형태의 타입
     */
    public static String getFavTypeCode(Context con, String favType) {
        // Compares against localized resource strings, so the label has to be in the current
        // locale. An unmatched or null label returns an empty string. getFavTypeStr does the
        // reverse mapping, and the two must stay in step.
        String favTypeCode = "";
        if (con.getString(R.string.type_all).equals(favType)) {
            favTypeCode = "ALL";
        } else if (con.getString(R.string.type_adult).equals(favType)) {
            favTypeCode = "A";
        } else if (con.getString(R.string.type_healthiness).equals(favType)) {
            favTypeCode = "H";
        }
        return favTypeCode;
    }

    /**
     * favType의 약어로 문자(전체/ 건전/ 성인)을 얻기 위한 함수
     *
     * @param con
     * @param favTypeCode ALL, A ,H 타입
     */
    public static String getFavTypeStr(Context con, String favTypeCode) {
        String favType = "";
        // The constant is on the left of equals, so a null code falls through to an empty string
        // instead of throwing.
        if ("ALL".equals(favTypeCode)) {
            favType = con.getString(R.string.type_all);
        } else if ("A".equals(favTypeCode)) {
            favType = con.getString(R.string.type_adult);
        } else if ("H".equals(favTypeCode)) {
            favType = con.getString(R.string.type_healthiness);
        }
        return favType;
    }

    /**
     * flist에서 자기가 아닌 다른 상대방 유저의 정보를 얻는다.
     *
     * @param con
     * @param favType
     * @param ids
     * @param imy
     * @param itf
     * @param smy
     * @param stf
     */
    public static String getOpponentInfo(Context con, String favType, int ids, int imy, int itf, String smy, String stf) {
        // The stored own id (default -1) is compared with ids. On a match the itf/stf pair is
        // used; otherwise the imy/smy pair is used.
        int myIds = StoreIDS.get(con, -1);
        int my;
        String code;
        if (myIds == ids) {
            my = itf;
            code = stf;
        } else {
            my = imy;
            code = smy;
        }
        return getStrMyInfo(con, favType, my, code);
    }

    /**
     * flist에서 대화방 화면에서 사용될 자기가 아닌 다른 상대방 유저의 정보를 간략히 얻는다.
     *
     * @param con
     * @param favType
     * @param myIds
     * @param ids
     * @param imy
     * @param itf
     * @param smy
     * @param stf
     */
    public static String getOpponentInfoToShort(Context con, String favType, int myIds, int ids, int imy, int itf, String smy, String stf) {
        // Takes myIds as a parameter instead of reading StoreIDS. On a match it uses imy/smy, and
        // otherwise itf/stf.
        int my;
        String code;
        if (myIds == ids) {
            my = imy;
            code = smy;
        } else {
            my = itf;
            code = stf;
        }
        // Codes longer than ten characters are cut to ten and followed by "...": a 13-character
        // code keeps its first 10, while a 10-character code is kept whole. A null code throws
        // NullPointerException.
        int length = code.length();
        if (length > 10) {
            code = code.substring(0, 10) + "...";
        }
        return getStrMyInfo(con, favType, my, code);
    }

    /**
     * [타입] Code / 나이를 리턴
     *
     * @param con
     * @param favType
     * @param my
     * @param code
     */
    public static String getStrMyInfo(Context con, String favType, int my, String code) {
        // Example: favType "A", code "abc" and my 25 give "[" plus the localized adult label plus
        // "]abc/25". An unknown favType leaves the brackets empty, as in "[]abc/25".
        return "[" + getFavTypeStr(con, favType) + "]" + code + "/" + my;
    }

    /**
     * 보이는 메세지가 아닌 기능 명령이 포함된 메세지인가?
     *
     * @param msg
     */
    public static boolean isFunctionMsg(String msg) {
        // True when the marker appears anywhere in the text. Unlike the checks below, a null msg
        // throws NullPointerException here.
        return msg.indexOf("@-!#") == -1 ? false : true;
    }

    /**
     * 메세지가 포토 메세지인지?
     *
     * @param msg
     */
    public static boolean isPhotoMsg(String msg) {
        // Messages follow the layout text@-!#type@-!#payload with an optional @-!#suffix. This
        // check looks for a type field equal to "photo"; null returns false.
        return msg == null ? false : msg.indexOf("@-!#photo@-!#") == -1 ? false : true;
    }

    /**
     * 메세지가 구조대 전화번호 표시 메세지인지?
     *
     * @param msg
     */
    public static boolean isSafetyPhone(String msg) {
        // Same marker test as isPhotoMsg, for the "sphone" type.
        return msg == null ? false : msg.indexOf("@-!#sphone@-!#") == -1 ? false : true;
    }

    /**
     * 메세지 본문이 url인가?
     *
     * @param msg
     */
    public static boolean isWebUrlMsg(String msg) {
        // Same marker test as isPhotoMsg, for the "url" type.
        return msg == null ? false : msg.indexOf("@-!#url@-!#") == -1 ? false : true;
    }

    /**
     * 첨부 이미지 URL 얻음
     *
     * @param msg
     */
    public static String getAttachImgUrlByMsg(String msg) {
        String url = "";
        if (msg != null) {
            // If "http" appears anywhere in the message, the third field is taken as a full URL.
            // Otherwise it is treated as a file name under the server's attachment path.
            if (msg.indexOf("http") != -1) {
                // split keeps a leading empty field, so "@-!#photo@-!#a.png" gives ["", "photo",
                // "a.png"] and index 2 is "a.png". A message with fewer than three fields throws
                // ArrayIndexOutOfBoundsException.
                url = msg.split("@-!#")[2];
            } else {
                // COMDATA.getSERVER_URL(false) supplies the host. Example: file name "a.png" gives
                // that host plus "/img/top/attach/a.png".
                url = COMDATA.getSERVER_URL(false) + "/img/top/attach/" + msg.split("@-!#")[2];
            }
        }
        return url;
    }

    /**
     * 메세지로부터 구조대 전화번호를 얻는다.
     *
     * @param msg
     */
    public static SpannableStringBuilder getSafetyPhoneByMsg(String msg) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (msg != null) {
            // Field 0 is the leading text, field 1 is the type (not shown), field 2 is the phone
            // number and field 3 is optional trailing text. Any fields after the fourth are
            // dropped.
            String[] split = msg.split("@-!#");

            sb.append(split[0]);

            SpannableStringBuilder phoneNumer = new SpannableStringBuilder(split[2]);
            // The number is colored blue and underlined over its full length.
            // SpannableStringBuilder.append keeps these spans when the text is copied into sb.
            phoneNumer.setSpan(new ForegroundColorSpan(Color.BLUE), 0, split[2].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            phoneNumer.setSpan(new UnderlineSpan(), 0, split[2].length(), 0);

            sb.append(phoneNumer);

            // split removes trailing empty strings, so a message that ends right after the number,
            // with or without a final marker, has three fields and no suffix.
            if (split.length > 3) {
                sb.append(split[3]);
            }
        }
        return sb;
    }

    /**
     * 메세지로부터 웹 url을  얻는다.
     *
     * @param msg
     */
    public static SpannableStringBuilder getWebUrlByMsg(String msg) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (msg != null) {
            // Same field layout as getSafetyPhoneByMsg: field 2 holds the URL and gets the blue
            // underlined style, field 0 comes before it and field 3 after it.
            String[] split = msg.split("@-!#");

            sb.append(split[0]);

            SpannableStringBuilder urlText = new SpannableStringBuilder(split[2]);
            urlText.setSpan(new ForegroundColorSpan(Color.BLUE), 0, split[2].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            urlText.setSpan(new UnderlineSpan(), 0, split[2].length(), 0);

            sb.append(urlText);

            // A fifth or later field is dropped. A message with fewer than three fields throws
            // ArrayIndexOutOfBoundsException at split[2].
            if (split.length > 3) {
                sb.append(split[3]);
            }
        }
        return sb;
    }

    /**
     * 프로필 이미지 파일명을 http통신을 위한 url로 가져온다.
     *
     * @param profImg 프로필 이미지 파일명 (600496872604393425.png 이런식모습)
     */
    public static String getProfileImgUrlByMsg(String profImg) {
        String url = "";
        if (profImg != null) {
            // The file name is appended as given, with no encoding; a null name returns an empty
            // string.
            url = COMDATA.getSERVER_URL(false) + "/img/top/profile/" + profImg;
        }
        return url;
    }

    /**
     * 프로토콜 메세지로 부터 유니크 타입을 얻는다. txt, img 등..
     *
     * @param protocol
     */
    public static String getUniqType(String protocol) {
        String uniqType = "";
        // Returns the second field, for example "photo" from "x@-!#photo@-!#a.png". If the marker
        // appears only at the end, as in "abc@-!#", split drops the trailing empty field and index
        // 1 throws ArrayIndexOutOfBoundsException. A null protocol throws NullPointerException.
        if (protocol.indexOf("@-!#") != -1) {
            uniqType = protocol.split("@-!#")[1];
        }
        return uniqType;
    }

    /**
     * 나이가 17 이하이면 true, 18 이상이면 false 를 리턴
     *
     * @param age
     */
    public static boolean isAdult(int age) {
        boolean isAdult = false;
        // The cut-off is inclusive: 17 returns true, 18 returns false, and any negative age
        // returns true.
        if (17 >= age) {
            isAdult = true;
        } else {
            isAdult = false;
        }
        return isAdult;
    }

    /**
     * 국가 코드를 입력된 언어에 대응하는 국가명 문자열로 변환
     *
     * @param context
     * @param country
     */
    public static String getCountryName(Context context, String country) {
        String countryName = "";
        // Codes must match exactly and are case-sensitive: "kr" returns an empty string, as do
        // null and unlisted codes. getCountryCode maps the other way, and both lists must stay in
        // step.
        if (country == null) {
            return countryName;
        } else if ("KR".equals(country)) {
            countryName = context.getString(R.string.korea);
        } else if ("JP".equals(country)) {
            countryName = context.getString(R.string.japan);
        } else if ("US".equals(country)) {
            countryName = context.getString(R.string.united_states);
        } else if ("UK".equals(country)) {
            countryName = context.getString(R.string.united_kingdom);
        } else if ("IN".equals(country)) {
            countryName = context.getString(R.string.india);
        } else if ("CA".equals(country)) {
            countryName = context.getString(R.string.canada);
        } else if ("PH".equals(country)) {
            countryName = context.getString(R.string.philippines);
        } else if ("AU".equals(country)) {
            countryName = context.getString(R.string.australia);
        } else if ("IE".equals(country)) {
            countryName = context.getString(R.string.ireland);
        } else if ("NZ".equals(country)) {
            countryName = context.getString(R.string.new_zealand);
        } else if ("CN".equals(country)) {
            countryName = context.getString(R.string.china);
        } else if ("VI".equals(country)) {
            countryName = context.getString(R.string.vietnam);
        } else if ("ES".equals(country)) {
            countryName = context.getString(R.string.spain);
        }
        return countryName;
    }

    /**
     * 국가명 문자열을 국가 코드로 변환
     *
     * @param context
     * @param country
     */
    public static String getCountryCode(Context context, String country) {
        String countryCode = "";
        // Matches names in the current locale only, so a name from another language returns an
        // empty string. The codes returned are the ones getCountryName accepts.
        if (country == null) {
            return countryCode;
        } else if (context.getString(R.string.korea).equals(country)) {
            countryCode = "KR";
        } else if (context.getString(R.string.japan).equals(country)) {
            countryCode = "JP";
        } else if (context.getString(R.string.united_states).equals(country)) {
            countryCode = "US";
        } else if (context.getString(R.string.united_kingdom).equals(country)) {
            countryCode = "UK";
        } else if (context.getString(R.string.india).equals(country)) {
            countryCode = "IN";
        } else if (context.getString(R.string.canada).equals(country)) {
            countryCode = "CA";
        } else if (context.getString(R.string.philippines).equals(country)) {
            countryCode = "PH";
        } else if (context.getString(R.string.australia).equals(country)) {
            countryCode = "AU";
        } else if (context.getString(R.string.ireland).equals(country)) {
            countryCode = "IE";
        } else if (context.getString(R.string.new_zealand).equals(country)) {
            countryCode = "NZ";
        } else if (context.getString(R.string.china).equals(country)) {
            countryCode = "CN";
        } else if (context.getString(R.string.vietnam).equals(country)) {
            countryCode = "VI";
        } else if (context.getString(R.string.spain).equals(country)) {
            countryCode = "ES";
        }
        return countryCode;
    }

    public static String getAddLanParamUrl(Context con, String url) {
        // Reads the stored country code; an empty default means the language falls back to EN.
        String couCode = StoreM.getString(con, "SU_COUNTRYCODES", "");
        String param = "";
        // The separator depends on whether a query string is already there: "/page" gives
        // "/page?lan=EN", and "/page?a=1" gives "/page?a=1&lan=EN".
        if (url.contains("?")) {
            param = "&";
        } else {
            param = "?";
        }
        // 파라미터로 사용할 언어는 기본 영문임
        if ("KR".equals(couCode)) {
            url += param + "lan=KR";
        } else {
            url += param + "lan=EN";
        }
        return url;
    }

    /**
     * 해당 액티비티가 현재 화면에 그려져 있는 최상위 액티비티인지?
     *
     * @param context
     * @param cls
     */
    public static boolean isForegroundActivity(Context context, Class<?> cls) {
        // A null class returns false before any system service is queried.
        if (cls == null) return false;

        boolean isForegroundActivity = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Takes only the top task. get(0) throws IndexOutOfBoundsException if no task is returned.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        ComponentName runningTopActivity = taskInfo.get(0).topActivity;
        String packageName = runningTopActivity.getPackageName();
        CLog.d("----------------- : " + runningTopActivity.getClassName());
        // Compares fully qualified names, so only the exact top activity class matches, not a
        // subclass of it.
        isForegroundActivity = cls.getName().equals(runningTopActivity.getClassName());
        return isForegroundActivity;
    }

    public static Class<?> getTopgTopClass(Context context) {
        Class<?> cls = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        ComponentName runningTopActivity = taskInfo.get(0).topActivity;
        String packageName = runningTopActivity.getPackageName();
        // A class is returned only when the top activity belongs to this app's package name; a
        // foreign top activity gives null.
        if ("com.pelvavio.rainbow.topg".equals(packageName)) {
            try {
                // Class.forName loads the activity class by name; if it cannot be found, the stack
                // trace is printed and null is returned.
                cls = Class.forName(runningTopActivity.getClassName());
            } catch (ClassNotFoundException e) {
                cls = null;
                e.printStackTrace();
            }
        }
        return cls;
    }

    /**
     * 저장된 시작 조건(CHECKSTARTACT)이 있으면 타입별 안내 다이얼로그를 띄우고 시작 조건을 초기화한다.
     */

    public static void checkStartActivity(Context context) {
        SharedPreferences pref = PrefSetting.getPreferences(context);
        // CHECKSTARTACT marks that notice codes are waiting; CHECKSTARTACTTYPES holds them as
        // "#"-separated numbers.
        boolean checkStartAct = pref.getBoolean("CHECKSTARTACT", false);
        if (checkStartAct) {
            NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String checkStartActTypes = pref.getString("CHECKSTARTACTTYPES", "");
            String msg = "";
            String title = "";
            // The loop starts at index 1, so the text before the first "#" is skipped. "#130#140"
            // gives ["", "130", "140"] and two dialogs; "#130" gives one dialog.
            String[] split = checkStartActTypes.split("#");
            // With one field or none, the method returns before the reset below, so CHECKSTARTACT
            // stays true and the check runs again on the next call.
            if (split.length <= 1) return;
            for (int i = 1; i < split.length; i++) {
                // A field that is not a number throws NumberFormatException and ends the loop
                // before the flags are cleared.
                int code = Integer.parseInt(split[i]);
                switch (code) {
                    case 130:  // PROFILE PHOTO CHANGE PERMISSION
                        title = context.getString(R.string.profile_photo);
                        msg = context.getString(R.string.push_msg_130);
                        // Removes the status bar notification with id 200 as the matching dialog
                        // is shown.
                        mNotifyManager.cancel(200);
                        break;
                    case 140:  // PROFILE PHOTO CHANGE DENY
                        title = context.getString(R.string.profile_photo);
                        msg = context.getString(R.string.push_msg_140);
                        mNotifyManager.cancel(200);
                        break;
                }
                // One dialog is shown per code, so several codes stack several dialogs on screen.
                infoDialog(context, title, msg);
            }
            // The flags are cleared only after every dialog has been shown. commit writes the
            // change synchronously.
            SharedPreferences.Editor edit = PrefSetting.getEditor(context);
            edit.putBoolean("CHECKSTARTACT", false);
            edit.putString("CHECKSTARTACTTYPES", "");
            edit.commit();
        }
    }

    public static void playVibrator(Context context) {
        // Runs on a new thread, so the preference read and the ringtone lookup happen off the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences pref = PrefSetting.getPreferences(context);
                // PUSHSOUND defaults to true, so the sound plays unless it has been turned off.
                boolean isPush = pref.getBoolean("PUSHSOUND", true); // true:수신, false: 비수신
                if (isPush) {
                    // Uses the user's default notification sound. Both the URI and the Ringtone
                    // must be non-null before play is called.
                    Uri notification = RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
                    if (r != null) {
                        if (notification != null) r.play();
                    }
                }
            }
        }).start();
    }

    /**
     * 1일 3회 제한으로 메가폰 답장을 하도록 한다.
     * @param context
     * @param aq
     * @param progressId
     * @param ouMsgJobj : 답장 대상 유저의 정보 데이터
     */
    public static void megaphoneReply(Context context, AQuery aq, int progressId, JSONObject ouMsgJobj) {
        // The install-time limit is checked first. SL_INSTALLINITTML plus one hour is shown as the
        // time the limit ends.
        if (LimitUtil.isExInstallLimit(context, 1)) {
            Calendar exLimitCal = GTimeUtil.getCalendarByAddHours(StoreM.getLong(context, "SL_INSTALLINITTML", 0L), 1);

            infoDialog(context, context.getString(R.string.megaphone_reply), context.getString(R.string.act_submain_msg15, 1, GTimeUtil.strDateTime(exLimitCal)));
            return;
        }

        // The time of the last reply and the number of replies form the daily counter that the
        // branches below read and reset.
        long prePreviewMegaphoneSendL = StoreM.getLong(context, "SL_MEGAPHONEREPLYTIMEL", 0L);
        int replyCntI = StoreM.getInt(context, "SL_MEGAPHONEREPLYCNTI", 0);
        Calendar preMegaPhoneSendSaveCal = GTimeUtil.getCalendarByTimeInMillis(prePreviewMegaphoneSendL);
        Calendar currentCal = GTimeUtil.getCurCalendar();
        // The first branch blocks only when the last reply is within a day and three or more
        // replies have been made. With fewer than three replies, or when no reply time has been
        // stored, control reaches the last branch and the dialog opens at once.
        if (!GTimeUtil.moreThanDay(preMegaPhoneSendSaveCal, currentCal) && replyCntI >= 3) {
            // 하루 이내에 3회 이상 답장한 경우 제한
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);
            builder.setTitle(context.getString(R.string.megaphone_reply))
                    .setMessage(context.getString(R.string.act_submain_msg11, 3))
                    .setCancelable(false);
            builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(context.getString(R.string.limit_init_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Starts the limit-reset flow in LimitUtil; the two numbers are passed through
                    // as they are.
                    LimitUtil.showInitLimit(context, 15000, 1000);
                }
            });
            Dialog d = builder.create();
            d.show();
        } else if (prePreviewMegaphoneSendL != 0 && GTimeUtil.moreThanDay(preMegaPhoneSendSaveCal, currentCal)) {
            String url = COMDATA.getSERVER_URL(false) + "/m/getCurServerTM.json";
            // Final copies let the anonymous callback capture these values.
            final long freezeV = prePreviewMegaphoneSendL;
            final Context freezeC = context;
            final JSONObject freezejsonObj = ouMsgJobj;
            // aq.progress shows the view given by progressId while the request runs. The request
            // sends an empty parameter map.
            aq.progress(progressId).ajax(url, new HashMap<String, Object>(), JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject jsonObject, AjaxStatus status) {
                    // A non-200 status or a missing cur_ser_tm ends the flow quietly: no dialog,
                    // and the counter is left unchanged.
                    if (status.getCode() != 200) return;
                    // 서버 시간과 비교하여 하루 이상 넘어간게 맞는 상황이면 0으로 처리 후 메가폰 창 띄워주기
                    long curSerTm = jsonObject.optLong("cur_ser_tm", -1);
                    if (curSerTm == -1) return;
                    long curDeviceTm = Calendar.getInstance().getTimeInMillis();
                    // The hour offset between server and device clocks is found now and compared
                    // with SL_MEGAPHONEREPLYDIFSERHOURSL. A value of -1 there means no offset was
                    // stored.
                    long newDifHours = GTimeUtil.differenceHour(curSerTm, curDeviceTm);
                    CLog.d("=2==curSerTm: " + curSerTm + " curDeviceTm:" + curDeviceTm);
                    long difHours = StoreM.getLong(freezeC, "SL_MEGAPHONEREPLYDIFSERHOURSL", -1);
                    CLog.d("===newDifHours : " + newDifHours + " difHours : " + difHours);
                    if (difHours != -1) {
                        CLog.d("===마지막 답장 시간시의 차이와 현재의 차이 newDifMinutes - difMinutes: " + ((newDifHours) - difHours));
                        long addHours = newDifHours - difHours;
                        // If the offset has fallen by more than three hours, the stored reply time
                        // is moved by the negated change and the user is asked to try again.
                        // Example: stored offset 2, new offset -5, addHours -7, so the reply time
                        // moves by +7 hours and the counter is left alone. A change of exactly -3
                        // takes the reset path instead.
                        if ((newDifHours) - difHours < -3) {
                            Calendar afterAddCalendar = null;
                            Calendar beforeAddCal = GTimeUtil.getCalendarByTimeInMillis(freezeV);
                            CLog.d("추가되기 전 시간 : " + beforeAddCal.get(Calendar.DATE) +
                                    " :" + beforeAddCal.get(Calendar.HOUR_OF_DAY) + " :" + beforeAddCal.get(Calendar.MINUTE));
                            afterAddCalendar = GTimeUtil.getCalendarByAddHours(freezeV, -(int) addHours);
                            CLog.d("추가된 시간 : " + afterAddCalendar.get(Calendar.DATE) +
                                    " :" + afterAddCalendar.get(Calendar.HOUR_OF_DAY) +
                                    " :" + afterAddCalendar.get(Calendar.MINUTE));
                            StoreM.putLong(freezeC, "SL_MEGAPHONEREPLYTIMEL", afterAddCalendar.getTimeInMillis());
                            infoDialog(freezeC, freezeC.getString(R.string.plz_try_again));
                        } else {
                            // 정상동작해서 날짜가 넘어갓음을 알림
                            StoreM.putLong(freezeC, "SL_MEGAPHONEREPLYTIMEL", 0L);
                            StoreM.putInt(freezeC, "SL_MEGAPHONEREPLYCNTI", 0);
                            createMegaPhoneReplyDialog(freezeC, freezejsonObj);
                        }
                    } else {
                        // With no stored offset, nothing can be compared, so the counter is reset
                        // and the dialog opens as in the in-range case.
                        StoreM.putLong(freezeC, "SL_MEGAPHONEREPLYTIMEL", 0L);
                        StoreM.putInt(freezeC, "SL_MEGAPHONEREPLYCNTI", 0);
                        createMegaPhoneReplyDialog(freezeC, freezejsonObj);
                    }
                }
            });
        } else {
            // Under the limit, or with no stored reply time, the dialog opens without a server
            // call.
            createMegaPhoneReplyDialog(context, ouMsgJobj);
        }
    }

    public static void createMegaPhoneReplyDialog(Context context, JSONObject ouMsgJobj) {
        int myids = StoreIDS.get(context, -1);
        // Different defaults, -1 for the stored id and -2 for the target, mean that missing ids on
        // both sides are never treated as replying to oneself.
        int targetIds = ouMsgJobj.optInt("ids", -2);
        if (myids == targetIds) {
            infoDialog(context, context.getString(R.string.warning), context.getString(R.string.act_submain_msg09));
            return;
        } else {
            String contents = ouMsgJobj.optString("content", "");
            // The header is built as "[local/age]", so an object with 25 under age gives "[" plus
            // its local value plus "/25]". Missing fields give an empty local and age -1.
            String code = "[" + ouMsgJobj.optString("local", "") + "/" + ouMsgJobj.optInt("age", -1) + "]";
            int no = ouMsgJobj.optInt("no", -1);
            MegaphoneReplyDialog dialog = new MegaphoneReplyDialog(context, targetIds, code, contents, no);
            dialog.show();
        }
    }

    /**
     * Every exception from dismiss is swallowed, including the IllegalArgumentException raised
     * when the dialog's window is no longer attached. A null or hidden dialog is skipped.
     */
    public static void dismissDialog(ProgressDialog dial) {
        try {
            if (dial != null && dial.isShowing()) {
                dial.dismiss();
            }
        } catch (IllegalArgumentException ia) {
        } catch (Exception e) {
        }
    }

    /**
     * 상태 바의 반투명 설정을 변경
     *
     * @param activity the activity to change
     * @param on       true to turn on translucent status, false to turn it off
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentStatus(Activity activity, boolean on) {
        // @TargetApi only silences lint; FLAG_TRANSLUCENT_STATUS exists from KitKat, so callers
        // must check the API level themselves.
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR sets the bit and AND with the complement clears it, leaving all other window
            // flags unchanged. setAttributes then applies the edited parameters.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * 서버와 로컬에서 메세지 삭제
     *
     * @param context
     */
    public static void comMsgDelete(Context context, retrofit2.Callback<JSONObject> cb, String pushNo) {
        // Only forwards to deleteMsgOnServerAndLocal; pushNo is the message number sent to the
        // server and removed locally.
        deleteMsgOnServerAndLocal(context, cb, pushNo);
    }

    private static void deleteMsgOnServerAndLocal(Context context, retrofit2.Callback<JSONObject> cb, String msgNo) {
        // The request carries the user's id, the message number, StoreIDS.source and the stored
        // app UUID.
        Map<String, Object> params = new HashMap<>();
        params.put("ids", StoreIDS.get(context, -1));
        params.put("msg_no", msgNo);
        params.put("auth_cr", StoreIDS.source(context));
        params.put("appUUID", StoreAPPUUID.get(context, ""));
        RetrofitService rs = RetrofitUtil.getRetrofit(context).create(RetrofitService.class);
        retrofit2.Call<JSONObject> call = rs.post("deleteMsg.json", params);
        // enqueue returns at once and cb later receives only the server outcome.
        call.enqueue(cb);
        // The local row is deleted right after the request is queued, without waiting for the
        // server, so the local delete happens whatever the server answers.
        DBUtil.deletePushMsgInfo(context, msgNo);
    }


    /**
     * 새로운 메세지 수신 여부를 true 로 저장한다.
     *
     * @param context
     */
    public static void receiveNewMsg(Context context) {
        // Sets ISNEWMSG in the temporary store. confirmReceiveNewMsg clears it and isReceiveNewMsg
        // reads it, with false as the default.
        SharedPreferences.Editor edit = PrefTempData.getEditor(context);
        edit.putBoolean("ISNEWMSG", true);
        edit.commit();
    }

    /**
     * 새로운 메세지 수신 여부를 false 로 저장한다.
     *
     * @param context
     */
    public static void confirmReceiveNewMsg(Context context) {
        SharedPreferences.Editor edit = PrefTempData.getEditor(context);
        edit.putBoolean("ISNEWMSG", false);
        edit.commit();
    }

    /**
     * 새로운 메세지가 있는지를 체크하기위해 true/false 리턴
     *
     * @param context
     */
    public static boolean isReceiveNewMsg(Context context) {
        SharedPreferences pref = PrefTempData.getPreferences(context);
        return pref.getBoolean("ISNEWMSG", false);
    }


    /**
     * 인수로 주어진 jsonArray 를 섞어 일종의 셔플링을 수행한다.
     *
     * @param jsonArray : JSON 배열 객체
     * @return :  JSON 배열 객체
     */
    public static JSONArray shuffleJsonArray(JSONArray jsonArray) throws JSONException {
        // A Fisher-Yates shuffle done in place: the array passed in is changed and then returned,
        // not copied.
        Random rnd = new Random();
        for (int i = jsonArray.length() - 1; i >= 0; i--) {
            // For each position from last to first, one index in [0, i] is picked and the two
            // entries are swapped. With three entries, i=2 picks from 0 to 2, i=1 from 0 to 1, and
            // i=0 always swaps with itself.
            int j = rnd.nextInt(i + 1);
            Object object = jsonArray.get(j);
            // JSONArray.put(index, value) replaces the entry at that index, so the array length
            // never changes.
            jsonArray.put(j, jsonArray.get(i));
            jsonArray.put(i, object);
        }
        return jsonArray;
    }

    /**
     * 구글 메일 엡 오픈
     *
     * @param context
     * @param subject
     * @param info
     */
    public static void goGMailDialog(Context context, String subject, String info) {
        // Uses the app's fixed support recipient and blind-copy addresses with the caller's
        // subject and body.
        goGMailDialog(context, new String[]{"contact@app-mail.example"}, new String[]{"support-copy@app-mail.example"}, subject, info);
    }

    /**
     * 구글 메일 엡 오픈
     *
     * @param context
     * @param subject
     * @param info
     */
    public static void goGMailWithUserInfoDialog(Context context, String subject, String info) {
        // Gathers account, country, device and build details and puts them in front of the
        // caller's text.
        String ids = StoreIDS.source(context);
        String cou = StoreM.getString(context, "SU_COUNTRYCODES", "");
        String puuid = DeviceInfo.getAppUUID(context);
        String deviceUUID = DeviceInfo.encryDeviceID(context);
        String BRAND = android.os.Build.BRAND;
        String MODEL = android.os.Build.MODEL;
        String RELEASE = android.os.Build.VERSION.RELEASE;

        // The body lists the app name, brand, model, OS release, version name with its code in
        // brackets, the stored SU_POINTI value, the country, the two device identifiers and the
        // bracketed ids, followed by a localized note, a blank line and then info.
        goGMailDialog(context, new String[]{"contact@app-mail.example"}, new String[]{"support-copy@app-mail.example"}, subject,
                "*---INFO---*\nAPP:" + context.getString(R.string.app_name) + "\n" +
                        "" + "BRAND:" + BRAND + "\n" +
                        "" + "MODEL:" + MODEL + "\n" +
                        "" + "RELEASE:" + RELEASE + "\n" +
                        "" + "VER:" + UbigUtil.getAppVersion(context) + "[" + UbigUtil.getAppVersionCode(context) + "]" + "\n" +
                        "P:" + StoreM.getSource(context, "SU_POINTI", "0") + "\n" +
                        "COUNTRY:" + cou + "\n" +
                        "" + deviceUUID + "\n&" + puuid + "\n" + "[" + ids + "]" + "\n" + context.getString(R.string.mail_info_msg01) + "\n\n"
                        + info);
    }

    /**
     * 구글 메일 엡 오픈
     *
     * @param context
     * @param emailTo
     * @param emailBcc
     * @param subject
     * @param info
     */
    public static void goGMailDialog(final Context context, final String[] emailTo, final String[] emailBcc, final String subject, final String info) {
        // A confirmation dialog comes first; the mail is prepared only if the user presses yes.
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.UbigBaseDialogAlertStyle);
        alert.setTitle(subject);
        alert.setMessage(context.getString(R.string.mail_pre_info))
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type makes the chooser list apps that handle email.
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailTo); // 받는사람
                        emailIntent.putExtra(Intent.EXTRA_BCC, emailBcc);  // 숨은 참조
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, info);
                        try {
                            // If no app can handle the intent, the ActivityNotFoundException is
                            // ignored and the dialog is still dismissed.
                            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.create();
        alert.show();
    }

    /**
     * 어필 구글 메일 엡 오픈
     *
     * @param context
     */
    public static void goGMailForAppeal(final Context context) {
        // Sends fewer details than goGMailWithUserInfoDialog: no ids, country or points, and the
        // version without its code.
        String puuid = DeviceInfo.getAppUUID(context);
        String deviceUUID = DeviceInfo.encryDeviceID(context);
        String BRAND = android.os.Build.BRAND;
        String MODEL = android.os.Build.MODEL;
        String RELEASE = android.os.Build.VERSION.RELEASE;
        // The device block is passed as the format argument of R.string.act_main_msg06, so it
        // lands wherever that string puts its placeholder.
        UbigUtil.goGMailDialog(context, context.getString(R.string.appeal), context.getString(R.string.act_main_msg06,
                "*---INFO---*\nAPP:" + context.getString(R.string.app_name) + "\n" +
                        "" + "BRAND:" + BRAND + "\n" +
                        "" + "MODEL:" + MODEL + "\n" +
                        "" + "RELEASE:" + RELEASE + "\n" +
                        "" + "VER:" + UbigUtil.getAppVersion(context) + "\n" +
                        "" + deviceUUID + "\n&" + puuid
        ));
    }

    public static void checkSys(Context context) {
        // 시스템 점검 상태라면 안내 다이얼로그를 띄운다.
        boolean chekcSys = StoreM.getBoolean(context, "SS_SYSTEMCHECKB", false);
        if (chekcSys) {
            infoDialog(context, context.getString(R.string.act_main_msg02_title), context.getString(R.string.act_main_msg02));
        }
    }

    // 아래에서 위로 올라오는 translate 에니메이션을 생성해서 리턴, 1000 ms 에 흘러가도록 설정되어있음.
    public static TranslateAnimation animationForAd() {
        // The Y start value of 1.0 relative to the view itself means the view starts one full
        // height below its resting place and moves up to offset 0; X does not change.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(1000);// animation time
        return animation;
    }

    /**
     * 처리 부하가 큰 걸리는 중첩으로 클릭시 중첩 방지 처리
     */
    public static boolean overlapTouch() {
        // uptimeMillis is monotonic and ignores wall-clock changes, so changing the device time
        // cannot affect the interval.
        long clickMillis = SystemClock.uptimeMillis();

        long resultInerval = clickMillis - StaticData.mLastClickTime;
        // The last click time is updated on every call, even one rejected as a duplicate, so taps
        // repeated every 500 ms keep being rejected.
        StaticData.mLastClickTime = clickMillis;

        // A gap of 600 ms or less counts as a repeat. Example: last 1000, now 1500, gap 500
        // returns true; a later call at 2200 has gap 700 and returns false.
        if (resultInerval <= 600) {
            return true;
        }
        return false;
    }

    /**
     * 해당 항목 타입 숫자 보내면 타입 리턴
     *
     * @param context
     * @param actionCode
     */
    public static String transReportTypeStrByCode(Context context, int actionCode) {
        String result = "";
        // Codes 210 and 211 share one label; an unlisted code returns an empty string.
        switch (actionCode) {
            case 210:
            case 211:
                result = context.getString(R.string.act_report_requst_itme04_title); //신고
                break;
            case 220:
                result = context.getString(R.string.act_report_requst_itme05_title); //밴
                break;
            case 230:
                result = context.getString(R.string.act_report_requst_itme06_title); //탈퇴
                break;
            case 250:
                result = context.getString(R.string.act_report_requst_itme08_title); //제한
                break;
            case 110:
                result = context.getString(R.string.act_report_requst_itme01_title); //전체 공지
                break;
            case 120:
                result = context.getString(R.string.act_report_requst_itme02_title); //유어 공지
                break;
            case 130:
                result = context.getString(R.string.act_report_requst_itme03_title); //캐시 전환
                break;
        }
        return result;
    }


    public static int transPixelByDip(Context context, int dipD) {
        Resources r = context.getResources();
        // applyDimension returns a float and the cast cuts off the fraction: 10 dip at density
        // 2.625 gives 26.25, which becomes 26 px.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dipD,
                r.getDisplayMetrics()
        );
        return px;
    }


    public static int getColor(Context con, int resId) {
        int color = -1;
        // From Marshmallow, the theme-aware overload is used; older versions use the
        // single-argument form. In both cases the initial -1 is overwritten, or the lookup throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = con.getResources().getColor(resId, con.getTheme());
        } else {
            color = con.getResources().getColor(resId);
        }
        return color;
    }

    /**
     * @param et
     * @description 붙여넣기, 선택 메뉴 막기
     */
    public static void blockEditMenu(EditText et) {

        // Before Honeycomb, the long-press context menu is emptied as it is created, so no paste
        // entry appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            et.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu,
                                                View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // 메뉴를 비워서 길게 클릭할때 붙여넣기 메뉴가 나오지 않게 함.
                    menu.clear();
                }
            });
        } else {
            // From Honeycomb, text selection opens an action mode instead, so this callback is
            // used in that case.
            et.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Returning false here cancels the action mode, so the cut, copy and paste bar
                    // never appears.
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
            });
        }

    }

    public static void sysncDateTime(Context context, long curServerTM, boolean initTrnasfer) {
        // The server time in milliseconds is turned into a calendar to measure the current
        // device-server gap in minutes.
        Calendar curServerTMCal = GTimeUtil.getCalendarByTimeInMillis(curServerTM);
        Calendar curDeviceTMCal = GTimeUtil.getCurCalendarFromUTC();
        Calendar onlyYMDHCal = GTimeUtil.getCurCalendar();
        // curDeviceTMCal starts from GTimeUtil.getCurCalendarFromUTC, then takes year, month,
        // date, hour and minute from GTimeUtil.getCurCalendar; only its own seconds and
        // milliseconds are kept.
        curDeviceTMCal.set(Calendar.YEAR, onlyYMDHCal.get(Calendar.YEAR));
        curDeviceTMCal.set(Calendar.MONTH, onlyYMDHCal.get(Calendar.MONTH));
        curDeviceTMCal.set(Calendar.DATE, onlyYMDHCal.get(Calendar.DATE));
        curDeviceTMCal.set(Calendar.HOUR_OF_DAY, onlyYMDHCal.get(Calendar.HOUR_OF_DAY));
        curDeviceTMCal.set(Calendar.MINUTE, onlyYMDHCal.get(Calendar.MINUTE));
        SharedPreferences pref = PrefTime.getPreferences(context);
        // The offset saved at the last sync defaults to -1 when none has been stored.
        long difDeviceSerMinute = pref.getLong("DIFDEVICESERVERMINUTE", -1L);
        long newDifDeviceSerMinute = GTimeUtil.differenceMinute(curDeviceTMCal, curServerTMCal);
        // The change in offset since the last sync, in minutes. Example: stored 5, new 65, giving
        // 60, so every stored limit time below moves 60 minutes later.
        long newDifAndDif = newDifDeviceSerMinute - (difDeviceSerMinute);
        CLog.d("==newDifDeviceSerMinute :" + newDifDeviceSerMinute + "  difDeviceSerMinute : " + difDeviceSerMinute);
        CLog.d("==(서버와,디바이스) 시간 분 차이 :" + difDeviceSerMinute + "  newDifDeviceSerMinute - difDeviceSerMinute 기존 시간 대비 차이 : " + newDifAndDif);
        // On a sync that is not the first, each stored limit timestamp moves by the same change,
        // so the time left on each limit stays the same measured against the device clock. On a
        // first sync, only the new baseline is saved.
        if (!initTrnasfer) {
            CLog.d("first=false");
            // 저장된 로컬 설정 시간들에 기존 대비 시간 차이(newDifAndDif)만큼 더해준다.
            SharedPreferences prefLimit = PrefLimit.getPreferences(context);
            SharedPreferences.Editor edLimit = PrefLimit.getEditor(context);
            // 1.1 광고보기 시간 변경
            long advideoRewardTML = StoreM.getLong(context, "SL_ADVIDEOREWARDTIMEL", -1L);
            // -1 marks a key that was never written, and that key is skipped; every other value is
            // shifted.
            if (advideoRewardTML != -1L) {
                Calendar advideoCalendar = GTimeUtil.getCalendarByTimeInMillis(advideoRewardTML);
                // The long change is cast to int for Calendar.add, which is exact for any
                // realistic minute offset.
                advideoCalendar.add(Calendar.MINUTE, (int) newDifAndDif);
                StoreM.putLong(context, "SL_ADVIDEOREWARDTIMEL", advideoCalendar.getTimeInMillis());
            }
            // 1.2 QNA 보상 시간 변경
            long qnaRewardTML = StoreM.getLong(context, "SL_QNAREWARDTIMEL", -1L);
            // Same shift as the ad reward time, applied to the QNA reward time.
            if (qnaRewardTML != -1L) {
                Calendar qnaCalendar = GTimeUtil.getCalendarByTimeInMillis(qnaRewardTML);
                qnaCalendar.add(Calendar.MINUTE, (int) newDifAndDif);
                StoreM.putLong(context, "SL_QNAREWARDTIMEL", qnaCalendar.getTimeInMillis());
            }

            // 1.3 메가폰 답장 시간 변경
            long preMegaPhoneTML = StoreM.getLong(context, "SL_MEGAPHONEREPLYTIMEL", -1L);
            // Moves the megaphone reply time read by megaphoneReply, so its daily window follows
            // the clock change.
            if (preMegaPhoneTML != -1L) {
                Calendar megaPhoneCal = GTimeUtil.getCalendarByTimeInMillis(preMegaPhoneTML);
                megaPhoneCal.add(Calendar.MINUTE, (int) newDifAndDif);
                StoreM.putLong(context, "SL_MEGAPHONEREPLYTIMEL", megaPhoneCal.getTimeInMillis());
            }

            // 1.4 대화 제한 시간 변경
            long msgReconLimitTML = StoreM.getLong(context, "SL_MSGRECONLIMITTIMEL", -1L);
            // Same shift for the conversation limit time.
            if (msgReconLimitTML != -1L) {
                Calendar msgReconLimitCal = GTimeUtil.getCalendarByTimeInMillis(msgReconLimitTML);
                msgReconLimitCal.add(Calendar.MINUTE, (int) newDifAndDif);
                StoreM.putLong(context, "SL_MSGRECONLIMITTIMEL", msgReconLimitCal.getTimeInMillis());
            }

            // 1.5 대화 재전송 제한 시간 변경
            long msgResendLimitTML = StoreM.getLong(context, "SL_MSGRESENDLIMITTIMEL", -1L);
            // Same shift for the resend limit time.
            if (msgResendLimitTML != -1L) {
                Calendar msgResendLimitCal = GTimeUtil.getCalendarByTimeInMillis(msgResendLimitTML);
                msgResendLimitCal.add(Calendar.MINUTE, (int) newDifAndDif);
                StoreM.putLong(context, "SL_MSGRESENDLIMITTIMEL", msgResendLimitCal.getTimeInMillis());
            }

            // 1.6 대화방 일반사진 전송 카운트 시간 변경
            long photoSendTimeTML = StoreM.getLong(context, "SL_PHOTOSENDTIMEL", -1L);
            // Same shift for the photo send count time.
            if (photoSendTimeTML != -1L) {
                Calendar photoSendTimeCal = GTimeUtil.getCalendarByTimeInMillis(photoSendTimeTML);
                photoSendTimeCal.add(Calendar.MINUTE, (int) newDifAndDif);
                StoreM.putLong(context, "SL_PHOTOSENDTIMEL", photoSendTimeCal.getTimeInMillis());
            }

            // 1.7 최초 설치 시간 변경
            Long installIniTML = StoreM.getLong(context, "SL_INSTALLINITTML", -1L);
            // Moves the install time that megaphoneReply adds one hour to when it checks the
            // install limit.
            if (installIniTML != -1L) {
                Calendar installIniTMLCal = GTimeUtil.getCalendarByTimeInMillis(installIniTML);
                installIniTMLCal.add(Calendar.MINUTE, (int) newDifAndDif);
                CLog.d(" =-=-=-= 추가된 시간 후 : " + GTimeUtil.strDateTime(installIniTMLCal));
                StoreM.putLong(context, "SL_INSTALLINITTML", installIniTMLCal.getTimeInMillis());
            }
            edLimit.commit();
        } else {
            CLog.d("first = true");
        }

        SharedPreferences.Editor edit = PrefTime.getEditor(context);
        // 서버시간 싱크를 맞춘 시각과 디바이스-서버 간 시간 차이(분)를 저장한다.
        edit.putLong("SYNCSERVERTIME", GTimeUtil.getCurTimeInMillis());
        edit.putLong("DIFDEVICESERVERMINUTE", newDifDeviceSerMinute);
        edit.commit();
    }

    /**
     * html 폼의 문자열을 글 형태로 변환
     *
     * @param html
     */
    public static Spanned fromHtml(String html) {
        Spanned result = null;
        // From Nougat, the flag-taking overload is called with legacy mode; older versions use the
        // single-argument form, which behaves the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * 에러메세지를 서버전송
     */
    public static void sendErrorMsgToServer(Context cont, int code, String errorKey, String errorMsg) {
        RetrofitService rs = RetrofitUtil.getRetrofit(cont).create(RetrofitService.class);
        Map<String, Object> params = new HashMap<>();
        // One random double is shared by every key in this request, giving names such as
        // "code[0.42]" and "key[0.42]" for the same value.
        double noVal = Math.random();
        // The error code and app version code are joined with an underscore: code 500 with version
        // code 12 gives "500_12".
        params.put("code[" + noVal + "]", code + "_" + getAppVersionCode(cont));
        params.put("key[" + noVal + "]", errorKey);
        params.put("str[" + noVal + "]", errorMsg);
        String BRAND = android.os.Build.BRAND;
        String MODEL = android.os.Build.MODEL;
        String RELEASE = android.os.Build.VERSION.RELEASE;
        String info = "BRAND:" + BRAND + "\n" +
                "MODEL:" + MODEL + "\n" +
                "RELEASE:" + RELEASE + "\n" +
                "VER:" + UbigUtil.getAppVersion(cont) + "[" + UbigUtil.getAppVersionCode(cont) + "]";
        params.put("info1[" + noVal + "]", info);
        // A second info field holds CLog.getMemSourcesString for this context.
        params.put("info2[" + noVal + "]", CLog.getMemSourcesString(cont));
        retrofit2.Call<JSONObject> call = rs.post("errorMsg.json", params);
        // Fire and forget: both callbacks are empty, so a failed send is neither retried nor
        // reported.
        call.enqueue(new retrofit2.Callback<JSONObject>() {
            @Override
            public void onResponse(retrofit2.Call<JSONObject> call, Response<JSONObject> response) {
            }

            @Override
            public void onFailure(retrofit2.Call<JSONObject> call, Throwable t) {
            }
        });

    }

}
