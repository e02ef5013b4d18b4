/*
 * Shows a full-screen consent dialog with two checkboxes and an agree button, and reports
 * acceptance through the OnDialogReceiveListener given to the constructor. Checking either box
 * opens a notice that can't be cancelled. Declining it unchecks that box again, while accepting
 * leaves it checked. The agree button calls listener.receive(true) and closes the dialog only when
 * both boxes are checked; otherwise it shows a warning and stays open. This class never calls the
 * listener with false.
 */
package com.pelvavio.rainbow.topg.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.com.component.OnDialogReceiveListener;
import com.pelvavio.rainbow.topg.util.UbigUtil;

public class AuthOneStepDialog extends Dialog implements View.OnClickListener {
    private AQuery aQuery;
    Context context;
    TextView agreeButton;
    /**
     * Must not be null, because onClick calls it without a check as soon as both boxes are
     * checked.
     */
    OnDialogReceiveListener listener;

    CheckBox agreeCheckBox;
    CheckBox secondAgreeCheckBox;

    public AuthOneStepDialog(Context context, OnDialogReceiveListener listener) {
        super(context);
        this.aQuery = new AQuery(context);
        this.context = context;
        this.listener = listener;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.dialog_auth_one_step);

        LinearLayout tLinearLayout = (LinearLayout) this
                .findViewById(R.id.temp_linearlayout);
        tLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                UbigUtil.getScreenWidth(context),
                ViewGroup.LayoutParams.WRAP_CONTENT));

        agreeButton = (TextView) findViewById(R.id.btnAgree);
        agreeButton.setOnClickListener(this);

        agreeCheckBox = (CheckBox) findViewById(R.id.cbOneAgree);
        // Reacts only to a box becoming checked. Unchecking, whether by the user or by the notice
        // below, shows nothing.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    new AlertDialog.Builder(AuthOneStepDialog.this.context, R.style.UbigBaseDialogAlertStyle)
                            .setTitle(AuthOneStepDialog.this.context.getString(R.string.care))
                            .setMessage(AuthOneStepDialog.this.context.getString(R.string.act_auth_msg16))
                            .setCancelable(false)
                            .setPositiveButton(AuthOneStepDialog.this.context.getString(R.string.agreement),
                                    new DialogInterface.OnClickListener() {
                                        // Agreeing does nothing extra; the box simply stays
                                        // checked.
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                        }
                                    })
                            .setNegativeButton(AuthOneStepDialog.this.context.getString(R.string.agreement_not),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // setChecked(false) fires this listener again with
                                            // isChecked false, which the if skips, so no second
                                            // notice appears.
                                            agreeCheckBox.setChecked(false);
                                        }
                                    }).show();
                }
            }
        });

        secondAgreeCheckBox = (CheckBox) findViewById(R.id.cbSecendAgree);
        // Same flow as the first box, but with the act_auth_msg17 notice and unchecking
        // secondAgreeCheckBox on decline.
        secondAgreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    new AlertDialog.Builder(AuthOneStepDialog.this.context, R.style.UbigBaseDialogAlertStyle)
                            .setTitle(AuthOneStepDialog.this.context.getString(R.string.care))
                            .setMessage(AuthOneStepDialog.this.context.getString(R.string.act_auth_msg17))
                            .setCancelable(false)
                            .setPositiveButton(AuthOneStepDialog.this.context.getString(R.string.agreement),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                        }
                                    })
                            .setNegativeButton(AuthOneStepDialog.this.context.getString(R.string.agreement_not),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            secondAgreeCheckBox.setChecked(false);
                                        }
                                    }).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (UbigUtil.overlapTouch())
            return;
        if (v == agreeButton) {
            // If either box is unchecked, the user gets a warning and the listener is not called.
            if (!agreeCheckBox.isChecked() || !secondAgreeCheckBox.isChecked()) {
                UbigUtil.infoDialog(context,
                        context.getString(R.string.warning),
                        context.getString(R.string.act_auth_msg18));
            } else {
                // The listener runs before dismiss, while the dialog is still showing.
                listener.receive(true);
                dismiss();
            }
        }
    }
}
