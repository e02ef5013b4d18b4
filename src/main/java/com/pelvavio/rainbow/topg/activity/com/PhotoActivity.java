package com.pelvavio.rainbow.topg.activity.com;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;
import com.pelvavio.rainbow.topg.util.BitmapUtil;
import com.pelvavio.rainbow.topg.util.CLog;
import com.pelvavio.rainbow.topg.util.PhotoUtil;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * #### 사진 선택 화면.
 * Extra "type": "camera" takes a photo, anything else ("gellary") picks one from the gallery.
 * The photo is downscaled, turned upright and written as JPEG to PhotoUtil.getImgFile, then
 * RESULT_OK. Cancelled or unreadable: RESULT_CANCELED.
 */
public class PhotoActivity extends UbigCustomAppCompatActivity {
    private static final int R_CODE_CAMERA = 100;
    private static final int R_CODE_GALLERY = 200;
    /** 최대 가로/세로 (px) */
    private static final int MAX_SIZE = 960;

    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!super.onCustomCreate(savedInstanceState, this, R.layout.act_photo, R.color.colorPrimary, getString(R.string.photo), true)) {
            finish();
            return;
        }
        // After a re-creation the camera or gallery is already open.
        if (savedInstanceState == null) {
            if ("camera".equals(getIntent().getStringExtra("type"))) {
                openCamera();
            } else {
                openGallery();
            }
        }
    }

    private void openCamera() {
        File imgFile = PhotoUtil.getImgFile(context);
        if (imgFile == null) {
            cancel();
            return;
        }
        try {
            Uri uri = PhotoUtil.getImgUri(context, imgFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, R_CODE_CAMERA);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            CLog.d("camera not available: " + e.getMessage());
            cancel();
        }
    }

    private void openGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, R_CODE_GALLERY);
        } catch (ActivityNotFoundException e) {
            CLog.d("gallery not available: " + e.getMessage());
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK != resultCode) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        File imgFile = PhotoUtil.getImgFile(context);
        Bitmap bitmap = null;
        if (R_CODE_CAMERA == requestCode && imgFile != null) {
            String path = PhotoUtil.getImgPath(imgFile);
            bitmap = BitmapUtil.readImageWithSampling(path, 640, MAX_SIZE);
            if (bitmap != null) {
                bitmap = BitmapUtil.rotateAutoBitmap(bitmap, path);
            }
        } else if (R_CODE_GALLERY == requestCode && imgFile != null && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                bitmap = BitmapUtil.readImageWithSamplingByGallery(context, uri, 640, MAX_SIZE);
            } catch (FileNotFoundException e) {
                CLog.d("gallery image not found: " + uri);
            }
            if (bitmap != null) {
                try {
                    bitmap = BitmapUtil.rotateAutoBitmapByGallery(context, bitmap, uri);
                } catch (RuntimeException e) {
                    // 회전 정보가 없는 제공자: 그대로 사용
                    CLog.d("no orientation for " + uri);
                }
            }
        }
        if (bitmap == null) {
            cancel();
            return;
        }
        bitmap = BitmapUtil.resizeBitmap(bitmap, MAX_SIZE);
        BitmapUtil.saveBitmapToFileCache(bitmap, PhotoUtil.getImgPath(imgFile));
        bitmap.recycle();
        setResult(RESULT_OK);
        finish();
    }

    private void cancel() {
        Toast.makeText(context, getString(R.string.image_loading_failed), Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
