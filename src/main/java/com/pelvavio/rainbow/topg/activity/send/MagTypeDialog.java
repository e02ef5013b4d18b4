/*
 * A full-screen dialog without a title bar shows three two-way radio choices, and their state
 * lives in shared preferences under the keys TYPEFAV, USEAGE and USELOCAL. The constructor
 * inflates the layout, stretches its container to the screen width, binds the rows, and then reads
 * the stored values to mark the selected icons. Each tap on a row redraws that row's pair of icons
 * and commits the new value at once, so the next dialog opens with the same picks. The close row
 * only dismisses the dialog.
 */
package com.pelvavio.rainbow.topg.activity.send;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.pref.PrefMsg;
import com.pelvavio.rainbow.topg.util.UbigUtil;

public class MagTypeDialog extends Dialog implements OnClickListener {

	private Context context;

	private LinearLayout favTypeHLayout;
	private LinearLayout favTypeALayout;
	private LinearLayout ageTypeNLayout;
	private LinearLayout ageTypeYLayout;
	private LinearLayout localTypeNLayout;
	private LinearLayout localTypeYLayout;
	private LinearLayout closeLayout;
	private ImageView favTypeHIcon;
	private ImageView favTypeAIcon;
	private ImageView ageTypeNIcon;
	private ImageView ageTypeYIcon;
	private ImageView localTypeNIcon;
	private ImageView localTypeYIcon;

	public MagTypeDialog(Context context) {
		super(context);

		this.context = context;

		// Window features must be requested before setContentView, or Android throws when content
		// has already been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.setContentView(R.layout.dialog_magtype);

		LinearLayout tempLayout = (LinearLayout) this
				.findViewById(R.id.temp_linearlayout);

		// The container is given the full screen width from UbigUtil, and its height follows its
		// content.
		tempLayout.setLayoutParams(new LayoutParams(UbigUtil
				.getScreenWidth(context), LayoutParams.WRAP_CONTENT));

		initViews();

		// Must run after initViews, because it uses the icon fields, which are null until they are
		// bound.
		loadSelections();
	}

	private void initViews() {

		favTypeHLayout = (LinearLayout) this.findViewById(R.id.lBtnFavTypeH);
		favTypeALayout = (LinearLayout) this.findViewById(R.id.lBtnFavTypeA);
		ageTypeNLayout = (LinearLayout) this.findViewById(R.id.lBtnAgeTypeN);
		ageTypeYLayout = (LinearLayout) this.findViewById(R.id.lBtnAgeTypeY);
		localTypeNLayout = (LinearLayout) this
				.findViewById(R.id.lBtnLocalTypeN);
		localTypeYLayout = (LinearLayout) this
				.findViewById(R.id.lBtnLocalTypeY);
		closeLayout = (LinearLayout) this.findViewById(R.id.lBtnClose);

		favTypeHIcon = (ImageView) this.findViewById(R.id.ivFavTypeH);
		favTypeAIcon = (ImageView) this.findViewById(R.id.ivFavTypeA);
		ageTypeNIcon = (ImageView) this.findViewById(R.id.ivAgeTypeN);
		ageTypeYIcon = (ImageView) this.findViewById(R.id.ivAgeTypeY);
		localTypeNIcon = (ImageView) this.findViewById(R.id.ivLocalTypeN);
		localTypeYIcon = (ImageView) this.findViewById(R.id.ivLocalTypeY);

		favTypeHLayout.setOnClickListener(this);
		favTypeALayout.setOnClickListener(this);
		ageTypeNLayout.setOnClickListener(this);
		ageTypeYLayout.setOnClickListener(this);
		localTypeNLayout.setOnClickListener(this);
		localTypeYLayout.setOnClickListener(this);
		closeLayout.setOnClickListener(this);

	}

	/**
	 * Missing keys default to H, N and N. Only the default value selects the first icon of a pair;
	 * any other stored string selects the second. For example, TYPEFAV set to "A", or to an
	 * unexpected "X", lights favTypeAIcon.
	 */
	private void loadSelections() {

		SharedPreferences prefs = PrefMsg.getPreferences(context);

		String favSelection = prefs.getString("TYPEFAV", "H");
		if ("H".equals(favSelection)) {
			showRadioOn(favTypeHIcon);
			showRadioOff(favTypeAIcon);
		} else {
			showRadioOn(favTypeAIcon);
			showRadioOff(favTypeHIcon);
		}

		String ageSelection = prefs.getString("USEAGE", "N");
		if ("N".equals(ageSelection)) {
			showRadioOn(ageTypeNIcon);
			showRadioOff(ageTypeYIcon);
		} else {
			showRadioOn(ageTypeYIcon);
			showRadioOff(ageTypeNIcon);
		}

		String localSelection = prefs.getString("USELOCAL", "N");
		if ("N".equals(localSelection)) {
			showRadioOn(localTypeNIcon);
			showRadioOff(localTypeYIcon);
		} else {
			showRadioOn(localTypeYIcon);
			showRadioOff(localTypeNIcon);
		}
	}

	@Override
	public void onClick(View v) {

		int viewId = v.getId();
		// A fresh editor is taken on every click, so a close tap commits an editor with no
		// changes.
		SharedPreferences.Editor prefsEditor = PrefMsg.getEditor(context);

		// For example, tapping lBtnAgeTypeY lights ageTypeYIcon, clears ageTypeNIcon and stores
		// USEAGE as "Y". A view id not listed here changes nothing.
		switch (viewId) {
		case R.id.lBtnFavTypeH:
			showRadioOn(favTypeHIcon);
			showRadioOff(favTypeAIcon);
			prefsEditor.putString("TYPEFAV", "H");
			break;
		case R.id.lBtnFavTypeA:
			showRadioOn(favTypeAIcon);
			showRadioOff(favTypeHIcon);
			prefsEditor.putString("TYPEFAV", "A");
			break;
		case R.id.lBtnAgeTypeN:
			showRadioOn(ageTypeNIcon);
			showRadioOff(ageTypeYIcon);
			prefsEditor.putString("USEAGE", "N");
			break;
		case R.id.lBtnAgeTypeY:
			showRadioOn(ageTypeYIcon);
			showRadioOff(ageTypeNIcon);
			prefsEditor.putString("USEAGE", "Y");
			break;
		case R.id.lBtnLocalTypeN:
			showRadioOn(localTypeNIcon);
			showRadioOff(localTypeYIcon);
			prefsEditor.putString("USELOCAL", "N");
			break;
		case R.id.lBtnLocalTypeY:
			showRadioOn(localTypeYIcon);
			showRadioOff(localTypeNIcon);
			prefsEditor.putString("USELOCAL", "Y");
			break;
		case R.id.lBtnClose:
			dismiss();
			break;
		}

		// commit writes synchronously on the calling thread, so the new value is stored before the
		// click returns.
		prefsEditor.commit();

	}

	/**
	 * The icons are plain images, not radio buttons, so only one icon of a pair stays on because
	 * each caller sets both of them together.
	 */
	private void showRadioOn(ImageView imgView) {
		imgView.setImageResource(R.drawable.ic_radiobtn_on);

	}

	private void showRadioOff(ImageView imgView) {
		imgView.setImageResource(R.drawable.ic_radiobtn_off);

	}

}
