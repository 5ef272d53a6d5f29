/*
 * Standalone screen showing the DATA page of the shared settings fragment, with the keyboard kept
 * hidden and backup launchers registered for this activity.
 */
package org.bravidor.moneyiq;

import app.account.BackupHelper;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.bravidor.moneyiq.views.settings.SettingsAdapter;

import app.ui.KeyboardUtils;

public class ActivitySettingsData extends StageRoutingActivity {

	@Override protected Fragment createMainFragment() {
		return ActivitySettingsGeneral.SettingsFragment.newInstance(SettingsAdapter.SettingsPage.DATA);
	}

	@Override public boolean isStandalone() {
		return true;
	}

	@Override public void configureWindow(Activity activity) {
		super.configureWindow(activity);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
		);
	}

	@Override public boolean dispatchTouchEvent(MotionEvent e) {
		KeyboardUtils.handleActivityTouch(this, e, true);
		return super.dispatchTouchEvent(e);
	}

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Registration runs at creation, before super.onCreate, so the launchers exist before the
		// activity starts.
		BackupHelper.registerLaunchers(this);
		super.onCreate(savedInstanceState);
	}
}
