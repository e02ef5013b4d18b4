package com.pelvavio.rainbow.topg.activity.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;
import com.pelvavio.rainbow.topg.pref.PrefSetting;

/**
 * #### 비밀번호 잠금 화면.
 * MODE "check": the stored PASSWORD must be entered; RESULT_OK when it matches. Leaving the screen
 * otherwise returns RESULT_CANCELED, which closes the app (MainActivity).
 * MODE "registration": a new password entered twice is stored and the lock (USEPASSWORD) is
 * turned on, then RESULT_OK. Leaving changes nothing.
 */
public class PasswordActivity extends UbigCustomAppCompatActivity {
    private Context context = this;
    private AQuery query;
    private boolean isCheckMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!super.onCustomCreate(savedInstanceState, this, R.layout.act_password, R.color.colorPrimary, getString(R.string.password_lock_change), true)) {
            finish();
            return;
        }
        query = new AQuery(this);
        isCheckMode = !"registration".equals(getIntent().getStringExtra("MODE"));

        if (isCheckMode) {
            query.id(R.id.txtInfo).text(getString(R.string.password_input_msg));
        } else {
            query.id(R.id.txtInfo).text(getString(R.string.password_setup_info));
            query.id(R.id.etPasswordConfirm).visible();
        }
    }

    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                if (isCheckMode) {
                    checkPassword();
                } else {
                    registerPassword();
                }
                break;
            default:
                break;
        }
    }

    private void checkPassword() {
        String input = query.id(R.id.etPassword).getText().toString();
        String password = PrefSetting.getPreferences(context).getString("PASSWORD", "");
        if (!"".equals(input) && input.equals(password)) {
            setResult(RESULT_OK);
            finish();
        } else {
            query.id(R.id.etPassword).text("");
            Toast.makeText(context, getString(R.string.password_wrong_msg), Toast.LENGTH_SHORT).show();
        }
    }

    private void registerPassword() {
        String input = query.id(R.id.etPassword).getText().toString();
        String confirm = query.id(R.id.etPasswordConfirm).getText().toString();
        if ("".equals(input)) {
            Toast.makeText(context, getString(R.string.error_field_must_not_be_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!input.equals(confirm)) {
            query.id(R.id.etPasswordConfirm).text("");
            Toast.makeText(context, getString(R.string.password_mismatch_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences.Editor editor = PrefSetting.getEditor(context);
        editor.putString("PASSWORD", input);
        editor.putBoolean("USEPASSWORD", true);
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }
}
