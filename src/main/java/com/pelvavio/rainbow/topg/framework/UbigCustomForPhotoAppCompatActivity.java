/*
 * Base for screens that need the camera and external storage. Subclasses call
 * checkCameraAndStoragePermission and implement proceedWithFeature, which receives "camera" once
 * everything is granted. When permissions are missing, a dialog names them and then requests them
 * with code 10. onRequestPermissionsResult then either re-runs the check or explains the denial
 * and offers a retry. Dialogs and requests use ctx, which is cast to this activity, so ctx must be
 * the activity itself.
 */
package com.pelvavio.rainbow.topg.framework;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class UbigCustomForPhotoAppCompatActivity extends UbigCustomAppCompatActivity {
    /**
     * Matched in onRequestPermissionsResult; as a final field with a constant initialiser it is a
     * constant expression, which is what allows it as a case label.
     */
    protected final int permissionRequestCode = 10;

    protected abstract void proceedWithFeature(String feature);

    protected void checkCameraAndStoragePermission() {
        boolean permissionsAllowedIsProceed_camera = true;
        boolean permissionsAllowedIsProceed_storage = true;
        // Below Android 6.0 permissions are granted at install time, so the check falls straight
        // through to proceedWithFeature.
        if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ) {
            if( (android.support.v4.content.ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)) == PackageManager.PERMISSION_GRANTED ) {
                
            } else {
                permissionsAllowedIsProceed_camera = false;
            }
            // Storage counts as granted only when both read and write are granted.
            if( (android.support.v4.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED && 
                (android.support.v4.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) == PackageManager.PERMISSION_GRANTED) {
                
            } else {
                permissionsAllowedIsProceed_storage = false;
            }

            if( !permissionsAllowedIsProceed_camera || !permissionsAllowedIsProceed_storage ) {
                List<String> permissions = new ArrayList<String>();
                String msg = "";
                if(!permissionsAllowedIsProceed_camera) {
                    permissions.add(Manifest.permission.CAMERA);
                    // Each missing group adds one bullet line. With both missing, the list is
                    // CAMERA, READ and WRITE, and the message has a camera line followed by a
                    // storage line.
                    msg = "\n●" + getString(R.string.upper_camera);
                }
                if(!permissionsAllowedIsProceed_storage) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    msg += "\n●" + getString(R.string.upper_storage);
                }
                final String[] permissionsList = permissions.toArray(new String[permissions.size()]);
                new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle)
                        .setCancelable(false)
                        .setMessage(getString(R.string.permission_exp_02, msg))
                        .setPositiveButton(getString(R.string.oppen_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The system prompt appears only after the user confirms this
                                // explanation, and the answer comes back through
                                // onRequestPermissionsResult with permissionRequestCode.
                                android.support.v4.app.ActivityCompat.requestPermissions((UbigCustomForPhotoAppCompatActivity) ctx,
                                        permissionsList, permissionRequestCode);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            // Cancel closes the dialog without requesting anything and without
                            // calling proceedWithFeature.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                // Returning here keeps proceedWithFeature from running until every permission is
                // granted.
                return;
            }
        }
        proceedWithFeature("camera");
    }

    //권한 콜백
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case permissionRequestCode: {
            //모든 권한을 확인한다.
            final List<String> ngList = new ArrayList<String>();
            // Collects each permission whose result is not PERMISSION_GRANTED, relying on names
            // and results sharing the same index.
            for(int i =0 ; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ngList.add(permissions[i]);
                }
            }

            // When nothing was denied, the check runs again and now reaches proceedWithFeature. An
            // empty result array, as from an interrupted request, also lands here, and the check
            // then shows its dialog again if permissions are still missing.
            if(ngList.size() == 0) {
                //다 허용했을 경우
                checkCameraAndStoragePermission();
                break;
            }
            final String[] ngPermissionsList = ngList.toArray(new String[ngList.size()]);
            boolean neverAskAgain = true;
            // Only the first denied permission is tested: if the system would show no rationale
            // for it, the denial is treated as permanent.
            if( 0 < ngPermissionsList.length && !PermissionUtil.shouldShowRequestPermissionRationale((UbigCustomForPhotoAppCompatActivity) ctx, ngPermissionsList[0]) ) {
                //주소창의 권한 요청 Dialog창조차 출력 안하면...
                neverAskAgain = true;
            } else neverAskAgain = false;

            String msg = "";
            for(int i = 0; i < ngPermissionsList.length; i++) {
                String permission = ngPermissionsList[i];
                // Only CAMERA and READ_EXTERNAL_STORAGE add text, so a storage denial covering
                // both read and write adds its explanation once.
                if(android.Manifest.permission.CAMERA.equals(permission)) {
                    msg += getString(R.string.permission_camera_exp_01);
                } else if(android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                    msg += getString(R.string.permission_storage_exp_01);
                }
            }
            // Copied to a final local so the anonymous listener can read it.
            final boolean finalNeverAskAgain = neverAskAgain;
            new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle)
                    .setCancelable(false)
                    .setMessage(getString(R.string.permission_exp_03) + msg)
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // After a permanent denial, a second dialog offers a retry that
                            // re-runs the check, or a close button that does nothing. Otherwise
                            // confirming restarts the check, which explains and requests again.
                            if(finalNeverAskAgain) {
                                new AlertDialog.Builder(ctx, R.style.UbigBaseDialogAlertStyle)
                                        .setMessage(getString(R.string.permission_exp_05))
                                        .setPositiveButton(getString(R.string.re_play), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                checkCameraAndStoragePermission();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                
                                            }
                                        })
                                        .show();
                            } else {
                                //권한 다시 요청하기
                                checkCameraAndStoragePermission();
                            }
                        }
                    }).show();
        }
        break;
        default:
            break;
        }
    }
}
