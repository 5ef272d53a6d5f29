/*
 * Standalone screen that reuses the general settings fragment opened on its profile page. It pans
 * the window rather than resizing it for the soft keyboard. Every touch goes to a keyboard helper
 * before normal dispatch.
 */
package org.bravidor.moneyiq;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.ui.KeyboardUtils;

import org.bravidor.moneyiq.views.settings.SettingsAdapter;

public class ActivitySettingsProfile extends StageRoutingActivity {

    @Override
    public boolean isStandalone() {
        return true;
    }

    @Override
    protected Fragment createMainFragment() {
        return ActivitySettingsGeneral.SettingsFragment.newInstance(SettingsAdapter.SettingsPage.PROFILE);
    }

    @Override
    public void configureWindow(Activity activity) {
        super.configureWindow(activity);
        // Set after the base configuration, so this soft input mode replaces any mode the parent
        // set.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before super, so the helper sees each touch before the views receive it.
        KeyboardUtils.handleActivityTouch(this, event, true);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adds nothing beyond the parent's onCreate.
        super.onCreate(savedInstanceState);
    }
}
