/*
 * Displays one manual page: a single image loaded asynchronously from a URL, with a placeholder
 * shown until the load ends. newInstance stores the URL in a field. onSaveInstanceState and
 * onCreate carry it across recreation under one bundle key. onCreateView shows the loading
 * placeholder and starts the request, and the callback either hides the placeholder or turns it
 * into an error message. onDestroyView drops the displayed image.
 */
package com.pelvavio.rainbow.topg.activity.more.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.util.UbigUtil;

public class ManualFragment extends Fragment {
    private Context context;
    private AQuery viewHelper;

    private String imageId = "";
    private ImageView imageView;

    private View rootView;

    public static ManualFragment newInstance(String imageId) {
        ManualFragment f = new ManualFragment();

        // The URL lives only in this field, not in fragment arguments, so after recreation it
        // comes back only through the saved-state key.
        f.imageId = imageId;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no saved state, the value set by newInstance is kept, or "" for an instance created
        // another way.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("ManualFragment:mImageID")) {
                imageId = savedInstanceState.getString("ManualFragment:mImageID");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_manual, container, false);
        context = getActivity();
        // This AQuery is scoped to rootView, so its id lookups find views inside this page's
        // layout only.
        viewHelper = new AQuery(getActivity(), rootView);

        // 먼저 프리 뷰를 보여주고, 추후 메인 이미지를 보여줌
        viewHelper.id(R.id.llPreView).visible();
        viewHelper.id(R.id.tvPreView).text("Image Loading...")
                .textColor(UbigUtil.getColor(context, R.color.material_grey_500));

        viewHelper.id(R.id.pbPreView).visible();
        imageView = (ImageView) rootView.findViewById(R.id.ivManual);

        // Memory and file caching are both enabled. The custom callback replaces the default
        // binding, so the bitmap is set here only on success.
        viewHelper.id(imageView).image(imageId, true, true, -1, -1, new BitmapAjaxCallback() {
            @Override
            public void callback(String url, ImageView imageView, Bitmap bitmap, AjaxStatus result) {

                // Only status 200 counts as success. Any other code keeps the placeholder visible,
                // changes its text to the failure message and hides the progress bar.
                if(result.getCode() == 200) {
                    viewHelper.id(R.id.llPreView).gone();
                    imageView.setImageBitmap(bitmap);
                } else {
                    viewHelper.id(R.id.llPreView).visible();
                    viewHelper.id(R.id.tvPreView).text("Image loading failed!")
                            .textColor(UbigUtil.getColor(context, R.color.colorPrimaryDark));

                    viewHelper.id(R.id.pbPreView).gone();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one onCreate reads back.
        outState.putString("ManualFragment:mImageID", imageId);
    }

    @Override
    public void onDestroyView() {
        // imageView is assigned in onCreateView. Clearing it here releases the bitmap when the
        // page's view is torn down.
        clearImage(imageView);
        super.onDestroyView();
    }

    private static void clearImage(ImageView imageView) {
        imageView.setImageDrawable(null);
    }
}
