/*
 * A base activity that stores a caller-supplied Context in the public ctx field during a
 * two-argument onCreate, so subclasses can use it for dialogs and permission checks.
 */
package com.pelvavio.rainbow.topg.framework;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class UbigAppCompatActivity extends AppCompatActivity {
	//기본 정보 담은 공통 활성클래스

    public Context ctx;

    public void onCreate(Bundle savedInstanceState, Context context) {
        super.onCreate(savedInstanceState);
        ctx = context;
    }
    
	@Override
	protected void onResume() {
      super.onResume();
	}
}
