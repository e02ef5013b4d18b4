/*
 * Shows the user manual as a swipeable set of full-page images, with the image set picked from the
 * device language. onCreate first runs the base class setup. It then chooses one of the URL
 * arrays, hands it to a ManualFragmentAdapter and attaches that adapter to the ViewPager. Last, it
 * binds and styles a circle indicator that follows the pager's position. Each page is a
 * ManualFragment that loads its own URL.
 */
package com.pelvavio.rainbow.topg.activity.more.manual;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.DeviceInfo;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;
import com.pelvavio.rainbow.topg.util.UbigUtil;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class ManualActivity extends UbigCustomAppCompatActivity {

    /**
     * Set in onCreate to this instance; nothing here reads it.
     */
    private Context currentActivity;

    /**
     * The fallback set, used for any language code other than the three checked in onCreate. Each
     * array holds three URLs, so the pager starts with three pages.
     */
    protected static final String[] defaultImageUrls = {
            "http://i.imgur.com/N9nOJ4X.jpg",
            "http://i.imgur.com/Qb2ZaVM.jpg",
            "http://i.imgur.com/InBrNft.jpg"};

    protected static final String[] koreanImageUrls = {
            "http://i.imgur.com/uNb9Wvd.jpg",
            "http://i.imgur.com/KusZ5V2.jpg",
            "http://i.imgur.com/JmLTKFB.jpg"};

    protected static final String[] japaneseImageUrls = {
            "http://i.imgur.com/0tQobyw.jpg",
            "http://i.imgur.com/V2emtKP.jpg",
            "http://i.imgur.com/fdefXlU.jpg"};

    protected static final String[] vietnameseImageUrls = {
            "http://i.imgur.com/xMpBdsB.jpg",
            "http://i.imgur.com/EHjBLdT.jpg",
            "http://i.imgur.com/hJpCo0L.jpg"};

    protected AQuery imageLoader;

    protected ManualFragmentAdapter adapter;
    protected ViewPager viewPager;
    protected PageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 현재 액티비티가 초기화 되었는지 검사
        boolean isInitSuccess = super.onCustomCreate(savedInstanceState, this, R.layout.act_manual, R.color.colorPrimary, getString(R.string.manual), true);
        // When the base setup reports failure, the activity finishes and returns before any view
        // lookup, so none of the pager setup runs.
        if(!isInitSuccess) {
            finish();
            return;
        }

        imageLoader = new AQuery(this);

        currentActivity = this;

        String[] imageUrls;

        // ctx comes from the base class. Each check calls equals on the literal, so a null
        // language code falls through to the default images instead of throwing.
        String deviceLanguageCode = DeviceInfo.getDeviceLanguages(ctx, true);
        if ("ko".equals(deviceLanguageCode)) {
            // 한국어
            imageUrls = ManualActivity.koreanImageUrls;
        } else if ("ja".equals(deviceLanguageCode)) {
            // 일본어
            imageUrls = ManualActivity.japaneseImageUrls;
        } else if ("vi".equals(deviceLanguageCode)) {
            // 베트남어
            imageUrls = ManualActivity.vietnameseImageUrls;
        } else {
            // 기본
            imageUrls = ManualActivity.defaultImageUrls;
        }

        // 이미지 뷰 어댑터에 로딩할 이미지 경로를 설정한다.
        adapter = new ManualFragmentAdapter(getSupportFragmentManager(), imageUrls);

        // 이미지 뷰페이저에 이미지 뷰 어댑터를 설정한다.
        viewPager = (ViewPager)findViewById(R.id.pager);
        // The adapter must be set before the indicator is bound below, because the indicator reads
        // its page count from the pager's adapter.
        viewPager.setAdapter(adapter);

        // 이미지 뷰페이저의 원형 인디케이터를 설정한다.
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        this.pageIndicator = indicator;
        indicator.setViewPager(viewPager);

        // The radius is given in pixels, so 5 dp is scaled by the screen density, e.g. density 2.0
        // gives a 10 px dot.
        final float density = getResources().getDisplayMetrics().density;
        indicator.setRadius(5.0f * density);
        indicator.setPageColor(UbigUtil.getColor(ctx, R.color.white));
        indicator.setFillColor(UbigUtil.getColor(ctx, R.color.colorPrimaryDark));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
