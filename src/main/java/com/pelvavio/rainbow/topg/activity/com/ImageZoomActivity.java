package com.pelvavio.rainbow.topg.activity.com;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;

/**
 * #### 이미지 확대 화면.
 * Shows the image of the "url" extra full screen. Two fingers zoom (1x to 5x), one finger moves
 * the zoomed image.
 */
public class ImageZoomActivity extends UbigCustomAppCompatActivity {
    private ImageView imageView;
    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!super.onCustomCreate(savedInstanceState, this, R.layout.act_image_zoom, R.color.colorPrimary, getString(R.string.photo), true)) {
            finish();
            return;
        }
        AQuery query = new AQuery(this);
        imageView = (ImageView) query.id(R.id.ivPhoto).getView();

        query.id(R.id.ivPhoto).progress(R.id.pbPhoto).image(getIntent().getStringExtra("url"), true, true, 0, R.drawable.ic_no_picture);

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(1f, Math.min(5f, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                toMatrixMode();
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                imageView.setImageMatrix(matrix);
                return true;
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && scale > 1f) {
                            toMatrixMode();
                            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                            imageView.setImageMatrix(matrix);
                        }
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // 남은 손가락 위치에서 이어서 이동
                        int index = event.getActionIndex() == 0 ? 1 : 0;
                        lastX = event.getX(index);
                        lastY = event.getY(index);
                        break;
                }
                return true;
            }
        });
    }

    /** The first gesture starts from the fitted picture. */
    private void toMatrixMode() {
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            matrix.set(imageView.getImageMatrix());
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
    }
}
