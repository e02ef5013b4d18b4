/*
 * Shows three stored notification switches (master push, sound, pop-up) as ON/OFF text and lets
 * the user flip them. Each update method reads its flag from the shared preferences with a default
 * of true, so a fresh install shows all three ON. A click on a row toggles its key, commits, then
 * re-renders from the stored values. The master toggle writes all three keys at once, and its
 * render step also enables or disables the sound and pop-up rows. A fourth row opens
 * AlarmTestActivity.
 */
package com.pelvavio.rainbow.topg.activity.more;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;
import com.pelvavio.rainbow.topg.pref.PrefSetting;
import com.androidquery.AQuery;

public class AlarmActivity extends UbigCustomAppCompatActivity {
    private TextView alarmStatusText;
    private TextView soundStatusText;
    private TextView popUpStatusText;
    /**
     * Field initializers run after the superclass constructor, so this holds the activity itself
     * and serves as the Context for every preference read and write here.
     */
    private Context context = this;
    private AQuery query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the shared setup returns false the activity closes without binding views, so none
        // of the update methods may run in that case.
        if (!super.onCustomCreate(savedInstanceState, this, R.layout.act_alarm, R.color.colorPrimary, getString(R.string.notification), true)) {
            finish();
        } else {
            query = new AQuery(this);

            alarmStatusText = (TextView) findViewById(R.id.txtAlarm);
            soundStatusText = (TextView) findViewById(R.id.txtSound);
            popUpStatusText = (TextView) findViewById(R.id.txtPopUp);

            // All three labels are rendered from stored values on creation; the master render also
            // sets whether the two sub-rows can be used.
            updateAlarmStatus();
            updateSoundStatus();
            updatePopUpStatus();
        }
    }

    private void updateSoundStatus() {
        boolean pushSound = PrefSetting.getPreferences(context).getBoolean("PUSHSOUND", true);

        if (pushSound) {
            soundStatusText.setText("ON");
        } else {
            soundStatusText.setText("OFF");
        }
    }

    /**
     * With PUSHMSG off, the sound and pop-up rows are disabled through AQuery. A disabled view
     * does not fire clicks, so toggleSound and togglePopUp can only be reached while the master
     * switch is on.
     */
    private void updateAlarmStatus() {
        boolean push = PrefSetting.getPreferences(context).getBoolean("PUSHMSG", true);

        if (push) {
            alarmStatusText.setText("ON");

            query.id(R.id.llSound).enabled(true);
            query.id(R.id.llPopUp).enabled(true);
        } else {
            alarmStatusText.setText("OFF");

            query.id(R.id.llSound).enabled(false);
            query.id(R.id.llPopUp).enabled(false);
        }
    }

    private void updatePopUpStatus() {
        boolean pushPopUp = PrefSetting.getPreferences(context).getBoolean("PUSHPOPUP", true);

        if (pushPopUp) {
            popUpStatusText.setText("ON");
        } else {
            popUpStatusText.setText("OFF");
        }
    }

    /**
     * Dispatches by view id; any id not listed falls through the switch and does nothing.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {

            case R.id.llAlarmTest:
                Intent intent = new Intent();
                intent.setClass(context, AlarmTestActivity.class);
                // SINGLE_TOP reuses an AlarmTestActivity that is already on top of the task
                // instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;

            case R.id.llAlarm:
                toggleAlarm();
                break;

            case R.id.llSound:
                toggleSound();
                break;

            case R.id.llPopUp:
                togglePopUp();
                break;
        }
    }

    /**
     * Sets sound and pop-up to the new master value. For example, with master ON, sound OFF and
     * pop-up ON, one tap gives OFF/OFF/OFF and a second tap gives ON/ON/ON, so the earlier sound
     * OFF is not kept.
     */
    private void toggleAlarm() {
        SharedPreferences.Editor editor = PrefSetting.getEditor(context);
        boolean push = PrefSetting.getPreferences(context).getBoolean("PUSHMSG", true);

        if (push) {
            editor.putBoolean("PUSHMSG", false);
            editor.putBoolean("PUSHSOUND", false);
            editor.putBoolean("PUSHPOPUP", false);
        } else {
            editor.putBoolean("PUSHMSG", true);
            editor.putBoolean("PUSHSOUND", true);
            editor.putBoolean("PUSHPOPUP", true);
        }
        // All three puts go through one editor and one commit, so the keys are written together
        // before the labels are redrawn.
        editor.commit();

        // All three labels and the sub-row enabled state are redrawn, because the master toggle
        // changed every key.
        updateAlarmStatus();
        updateSoundStatus();
        updatePopUpStatus();
    }

    /**
     * Flips only PUSHSOUND; the master and pop-up keys are left unchanged.
     */
    private void toggleSound() {
        SharedPreferences.Editor editor = PrefSetting.getEditor(context);
        boolean pushSound = PrefSetting.getPreferences(context).getBoolean("PUSHSOUND", true);

        if (pushSound) {
            editor.putBoolean("PUSHSOUND", false);
        } else {
            editor.putBoolean("PUSHSOUND", true);
        }
        editor.commit();

        updateSoundStatus();
    }

    /**
     * Flips only PUSHPOPUP and then redraws only its own label.
     */
    private void togglePopUp() {
        SharedPreferences.Editor editor = PrefSetting.getEditor(context);
        boolean pushPopUp = PrefSetting.getPreferences(context).getBoolean("PUSHPOPUP", true);

        if (pushPopUp) {
            editor.putBoolean("PUSHPOPUP", false);
        } else {
            editor.putBoolean("PUSHPOPUP", true);
        }
        editor.commit();

        updatePopUpStatus();
    }
}
