package com.pelvavio.rainbow.topg.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtil {
    /**
     * 비트맵을 캐시 파일 이미지 파일로 저장
     *
     * @param bm  비트맵
     * @param str 파일 이름
     */
    public static void saveBitmapToFileCache(Bitmap bm, String str) {
        File fileCacheItem = new File(str);
        OutputStream out = null;

        try {
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            // Quality 100 keeps the most detail but gives the largest file. Failures are only
            // printed, and the stream is closed in finally.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 표본화(Sampling) 처리된 이미지 읽기
     * 먼저 크기 정보만 읽은 뒤 샘플링하여 다시 읽음
     *
     * @param path   파일 경로
     * @param width  맞추려는 너비
     * @param height 맞추려는 높이
     * @return 샘플링 된 비트맵
     */
    public static Bitmap readImageWithSampling(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options); //bitmap 은 null이지만, options에는 정보가 담김.
        // Integer division. width and height must be non-zero. An image smaller than the target
        // gives 0, which BitmapFactory treats as 1.
        int widthFactor = options.outWidth / width; // 2602/640 = 4
        int heightFactor = options.outHeight / height; // 3972 / 960 = 4
        int orgSamplingSize = Math.min(widthFactor, heightFactor);
        // Odd factors are raised to the next even one, e.g. 3 becomes 4 and 1 becomes 2, so the
        // result can come out smaller than requested.
        if (orgSamplingSize % 2 == 1) orgSamplingSize++;
        CLog.d("샘플링 수치 : " + orgSamplingSize);
        options.inJustDecodeBounds = false; //이제는 bitmap에 이미지를 가져온다. options에는 기존 정보가 담겨있다.
        options.inSampleSize = orgSamplingSize; //샘플 사이즈(짝수로 맞춤)
        options.inPurgeable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 갤러리 이미지를 샘플링하여 읽기
     *
     * @param context
     * @param uri         갤러리 Uri 값
     * @param reqWidth    맞추려는 너비
     * @param reqHeight   맞추려는 높이
     * @return 샘플링 된 비트맵
     */
    public static Bitmap readImageWithSamplingByGallery(Context context, Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // The stream is consumed by the bounds-only decode, so the full decode below opens a new
        // one.
        BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);

        int widthFactor = options.outWidth / reqWidth; // 2602/640 = 4
        int heightFactor = options.outHeight / reqHeight; // 3972 / 960 = 4
        int orgSamplingSize = Math.min(widthFactor, heightFactor);
        if (orgSamplingSize % 2 == 1) orgSamplingSize++;

        CLog.d("샘플링 수치 : " + orgSamplingSize);

        options.inJustDecodeBounds = false; //이제는 bitmap에 이미지를 가져온다. options에는 기존 정보가 담겨있다.
        options.inSampleSize = orgSamplingSize; //샘플 사이즈(짝수로 맞춤)
        options.inPurgeable = true;
        return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
    }

    /**
     * 비트맵 리사이즈(가로, 세로 모두 최대 크기 이하로 비율 유지하며 축소)
     *
     * @param bitmapSrc
     * @param maxSizePx
     * @return
     */

    public static Bitmap resizeBitmap(Bitmap bitmapSrc, int maxSizePx) {
        int height = bitmapSrc.getHeight();
        int width = bitmapSrc.getWidth();

        // Width is scaled first, then height is checked against the already reduced size. Example
        // with max 1000: 2000x4000 becomes 1000x2000, then 500x1000. Sizes are truncated to int.
        if (width > maxSizePx) {
            float ratio = (float) maxSizePx / width;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }
        if (height > maxSizePx) {
            float ratio = (float) maxSizePx / height;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }

        // Runs even when no shrinking was needed.
        return Bitmap.createScaledBitmap(bitmapSrc, width, height, true);
    }

    /**
     * 회전
     *
     * @param bitmap    비트맵
     * @param filePath  절대주소
     * @return 회전 변환
     */
    public static Bitmap rotateAutoBitmap(Bitmap bitmap, String filePath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
            // Mirrored or transposed orientations map to 0 and are left unrotated.
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int exifDegree = exifOrientationToDegrees(exifOrientation);
            bitmap = rotate(bitmap, exifDegree);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 갤러리에서 선택한 이미지 회전
     *
     * @param context
     * @param bitmap
     * @param uri     갤러리 Uri
     * @return
     */
    public static Bitmap rotateAutoBitmapByGallery(Context context, Bitmap bitmap, Uri uri) {
        Bitmap result = null;
        String scheme = uri.getScheme();
        result = bitmap;
        // Only content Uris are queried. Others return the input as is.
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            String[] proj = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor c = context.getContentResolver().query(uri, proj, null, null, null);
            if (c.moveToFirst()) {
                // This column holds degrees directly, so it needs no EXIF conversion.
                int orientation = c.getInt(0);
                result = rotate(bitmap, orientation);

            }
            c.close();
        }
        return result;
    }

    public static int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Rotates about the centre. When a new bitmap is made, the passed one is recycled, so callers
     * must use only the returned bitmap.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                // 메모리 부족 시 원본 비트맵 유지
            }
        }
        return bitmap;
    }
}
