/*
 * Picks where a temporary camera photo lives and how it is exposed as a Uri. Newer devices use the
 * app's private files directory with a FileProvider content Uri, and older ones use public
 * Pictures with a file Uri, so both methods must be used on the same device.
 */
package com.pelvavio.rainbow.topg.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;

public class PhotoUtil {

    public final static String TEMP_FOLDER = "img";
    public final static String TEMP_FOLDER_FOR_PRE = "TOPG";
    public final static String TEMP_IMG_FILE = "temp_img.jpg";


    public static File getImgFile(Context ctx) {

        //7.0 이상은 FileProvider로 Uri를 넘기기 위해 앱 내부 폴더를 사용
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Both branches use the single name temp_img.jpg, so each new photo replaces the
            // previous one.
            File saveFiles = new File(ctx.getFilesDir(), TEMP_FOLDER);

            if (!saveFiles.exists()) {
                saveFiles.mkdirs();
            }

            saveFiles = new File(saveFiles, TEMP_IMG_FILE);


            return saveFiles;
        } else {
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), TEMP_FOLDER_FOR_PRE);
            // Succeeds if the folder exists or can be created; otherwise null is returned.
            if(!(directory.exists() || directory.mkdirs())){
                CLog.d("앨범에 탑지 폴더를 만드는데 실패하였습니다.[getOutputImgFile()]");
                return null;
            }
            CLog.d("파일 주소 풀 네임 : " + (directory.getPath() + File.separator + TEMP_IMG_FILE));
            return new File( directory.getPath() + File.separator + TEMP_IMG_FILE);
        }
    }


    public static Uri getImgUri(Context ctx, File image) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
           // The authority must match a FileProvider declared in the manifest with a path covering
           // files/img, or getUriForFile throws IllegalArgumentException.
           return FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".fileprovider", image);

        } else {
            return Uri.fromFile(image);
        }

    }

    public static String getImgPath(File image) {
        return image.getAbsolutePath();
    }
}
