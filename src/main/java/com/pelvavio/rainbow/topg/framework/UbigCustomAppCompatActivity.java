/*
 * A base activity adding startup checks and a standard action bar whose up arrow closes the
 * screen. Subclasses call onCustomCreate, which runs onBaseCreate to set ctx and show a notice
 * when the stored SS_SYSTEMCHECKB flag is true. It then sets the layout and the action bar title.
 */
package com.pelvavio.rainbow.topg.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.pref.store.StoreM;
import com.pelvavio.rainbow.topg.util.UbigUtil;

public class UbigCustomAppCompatActivity extends UbigAppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns false when the launching intent carries gcm_call as true, and true otherwise,
     * including when the extra is absent. The notice dialog is shown either way.
     */
    protected boolean onBaseCreate(Bundle savedInstanceState, Context context) {
        super.onCreate(savedInstanceState, context);
        boolean bResult = false; //화면을 계속 그릴지 여부 retrue: yes, false: no
        if (StoreM.getBoolean(context, "SS_SYSTEMCHECKB", false)) {
            UbigUtil.infoDialog(context, getString(R.string.act_main_msg02_title), getString(R.string.act_main_msg02));
        }
        if(!getIntent().getBooleanExtra("gcm_call", false)) {
            bResult = true;
        }
        return bResult;
    }

    /**
     * Only actionBarTitleStr is applied as the title; actionBarTitle and useLogo are not used
     * here.
     */
    protected boolean onCustomCreate(Bundle savedInstanceState, Context context, int layoutResID, int actionBarTitle, String actionBarTitleStr, boolean useLogo) {
        boolean bResult = onBaseCreate(savedInstanceState, context);
        setContentView(layoutResID);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(actionBarTitleStr);
        return bResult;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes this activity rather than navigating to a declared parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    }
}
