/*
 * Maps pager positions to ManualFragment pages, one per URL. The page count starts as the array
 * length and can be changed through setCount.
 */
package com.pelvavio.rainbow.topg.activity.more.manual;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class ManualFragmentAdapter extends FragmentPagerAdapter {
    protected String[] pageUrls;
    private int count;

    public ManualFragmentAdapter(FragmentManager fm, String[] pageUrls) {
        super(fm);

        this.pageUrls = pageUrls;
        // A zero-length array gives zero pages.
        this.count = pageUrls.length;
    }

    @Override
    public Fragment getItem(int position) {
        // The index wraps with modulo. With 3 URLs and a count of 5, position 4 gives 4 % 3 = 1,
        // the second URL.
        return ManualFragment.newInstance(pageUrls[position % pageUrls.length]);
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    public int getIconResId(int index) {
        return 0;
    }

    public void setCount(int count) {
        // Values outside 1 to 10 are ignored, and no refresh is sent for them.
        if(count > 0 && count <= 10) {
            this.count = count;
            notifyDataSetChanged();
        }
    }

}
