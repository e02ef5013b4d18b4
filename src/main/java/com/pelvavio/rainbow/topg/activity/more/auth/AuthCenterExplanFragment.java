/*
 * One page of the explanation pager, showing a single remote image by URL. A preview area shows a
 * loading text and spinner until AQuery's callback reports HTTP status 200; then the preview is
 * hidden and the bitmap is placed in the view. Any other status keeps the preview with a failure
 * message and hides the spinner. The URL is set by newInstance and carried through the
 * saved-instance bundle, so a recreated fragment still knows which image to load.
 */
package com.pelvavio.rainbow.topg.activity.more.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.util.UbigUtil;

public class AuthCenterExplanFragment extends Fragment {
	private Context activity;
	private View rootView;

	private AQuery query;

	private ImageView imageView = null;
	/**
	 * Holds the image URL, not a resource id; it starts empty until newInstance or a restored
	 * state sets it.
	 */
	private String imageId = "";

	public static AuthCenterExplanFragment newInstance(String url) {
		AuthCenterExplanFragment fragment = new AuthCenterExplanFragment();
		// Written straight to the field rather than to fragment arguments, so after recreation it
		// survives only through the key saved in onSaveInstanceState.
		fragment.imageId = url;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The key read here must match the one written in onSaveInstanceState.
		if (savedInstanceState != null && savedInstanceState.containsKey("OAuthCenterExplanFragment:mImageID")) {
			imageId = savedInstanceState.getString("OAuthCenterExplanFragment:mImageID");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.f_auth_center_explan, container, false);
		
		activity = getActivity();
		query = new AQuery(getActivity(), rootView);	
		
		ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.pbMain);
		query.progress(pb).id(imageView).image(imageId, true, false);

		query.id(R.id.llPreView).visible();
		query.id(R.id.tvPreView).text("Image Loading...").textColor(UbigUtil.getColor(activity, R.color.material_grey_500));
		query.id(R.id.pbPreView).visible();
		
		imageView = (ImageView) rootView.findViewById(R.id.ivExplan);
		
		query.id(imageView).image(imageId, true, true, -1, -1, new BitmapAjaxCallback() {
			@Override
			public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				// Check the image loading status
				if (status.getCode() == 200 /* HTTP Status Code */) {
					query.id(R.id.llPreView).gone();
					// The callback is overridden, so the bitmap is placed in the view explicitly
					// here.
					iv.setImageBitmap(bm);
				} else {
					query.id(R.id.llPreView).visible();
					query.id(R.id.tvPreView).text("Image loading failed!").textColor(UbigUtil.getColor(activity, R.color.colorPrimaryDark));
					query.id(R.id.pbPreView).gone();

				}
			}
		});

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("OAuthCenterExplanFragment:mImageID", imageId);
	}

	@Override
	public void onDestroyView() {
		// clear the image
		clearImage(imageView);
		super.onDestroyView();
	}

	private static void clearImage(ImageView imageView) {
		// Dropping the drawable means the view no longer holds the loaded bitmap once its
		// hierarchy is torn down.
		imageView.setImageDrawable(null);
	}
}
