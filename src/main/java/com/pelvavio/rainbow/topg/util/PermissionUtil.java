/*
 * Thin wrappers over Android runtime-permission checks for an AppCompatActivity: whether a
 * permission is granted, and whether a rationale should be shown.
 */
package com.pelvavio.rainbow.topg.util;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtil {

    //should 플레그 - 권한거부 다음부터 묻지 않기가 있는지 체크
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRequestPermissionRationale (AppCompatActivity ctx,  String permission){
        // @TargetApi only silences lint, and this Activity method exists from API 23 onward, so
        // callers must check the SDK level first.
        return ctx.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean isOwnPermission(AppCompatActivity ctx,  String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
