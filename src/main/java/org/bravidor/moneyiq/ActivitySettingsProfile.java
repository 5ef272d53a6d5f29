package org.bravidor.moneyiq;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import ba.KeyboardDismisser;

import org.bravidor.moneyiq.views.settings.SettingsPage;

public class ActivitySettingsProfile extends BaseActivity {

    @Override
    public boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected Fragment createContentFragment() {
        return ActivitySettingsGeneral.SettingsFragmentFactory.newInstance(SettingsPage.Type.PROFILE);
    }

    @Override
    public void onActivityAttached(Activity activity) {
        super.onActivityAttached(activity);
        // Pan mode shifts the window to keep the focused field visible instead of resizing the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before normal dispatch, so every touch is seen even when a child view consumes it.
        KeyboardDismisser.dismissKeyboard(this, event, true);
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
