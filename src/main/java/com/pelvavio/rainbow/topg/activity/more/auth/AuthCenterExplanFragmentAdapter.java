/*
 * Supplies one explanation fragment per page for the auth screen's ViewPager. The page count
 * starts at the URL array's length, and setCount can change it to any value from 1 to 10. getItem
 * wraps positions by modulo, so counts above the array length repeat URLs: with 4 URLs and a count
 * of 6, position 5 shows URL index 1.
 */
package com.pelvavio.rainbow.topg.activity.more.auth;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class AuthCenterExplanFragmentAdapter extends FragmentPagerAdapter {
    protected String[] imageUrls;

	/**
	 * Can differ from imageUrls.length after setCount; getItem's modulo keeps any position within
	 * the array.
	 */
	private int count;

	public AuthCenterExplanFragmentAdapter(FragmentManager fm, String[] imageUrls) {
		super(fm);
		
		this.imageUrls = imageUrls;

		count = imageUrls.length;
	}

	@Override
	public Fragment getItem(int position) {
		// The modulo maps positions past the array end back to the start, e.g. position 4 of 4
		// URLs gives index 0.
		return AuthCenterExplanFragment.newInstance(imageUrls[position % imageUrls.length]);
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}

	public int getIconResId(int index) {
		return 0;
	}
	
	public void setCount(int count) {
		// Values outside 1 to 10 are ignored with no message, and the pager is notified only when
		// the count actually changes.
		if (count > 0 && count <= 10) {
			this.count = count;
			notifyDataSetChanged();
		}
	}
	
}
