/*
 * Shows the pass-code screen in the mode given by the intent and reacts to security events while
 * resumed. With no intent it falls back to lock-screen mode. Otherwise the "mode" extra sets the
 * mode, and the target activity comes from intent_activity_source, defaulting to the main
 * activity. Unlocking starts the target without animation and closes this screen.
 */
package org.bravidor.moneyiq;

import app.account.AppSettings;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.pages.PassCodeFragment;
import app.ui.TypefaceManager;

import org.bravidor.moneyiq.views.PassCodeView;

public class ActivityPassCode extends StageRoutingActivity {
	private boolean isResumed;
	private PassCodeView.PassCodeMode passCodeMode;
	private Class targetActivity;

	@Override protected boolean canGoBack() {
		// In lock-screen mode, back opens the home screen instead of leaving this screen; other
		// modes return false.
		if (passCodeMode == PassCodeView.PassCodeMode.LOCK_SCREEN) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
			return true;
		}
		return false;
	}

	@Override protected Fragment createMainFragment() {
		return PassCodeFragment.newInstance(passCodeMode);
	}

	@Override public boolean isLockSupported() {
		return false;
	}

	@Override protected void onStageChanged(TypefaceManager.EventBus source, AppSettings.Event arg) {
		super.onStageChanged(source, arg);
		// Events that arrive while paused are ignored.
		if (!isResumed) return;
		switch (arg) {
			case SECURITY_UNLOCK_APP:
				if (targetActivity != null) {
					final Intent chosenIntent = new Intent(this, targetActivity);
					final ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(this, 0, 0);
					ContextCompat.startActivity(this, chosenIntent, options.toBundle());
					finish();
				}
				break;
			case SECURITY_CODE_CHANGED:
				// A code change closes the screen in every mode except the lock screen.
				if (passCodeMode != PassCodeView.PassCodeMode.LOCK_SCREEN) {
					finish();
				}
				break;
		}
	}

	@Override protected void onExtraSetup(@Nullable Bundle savedInstanceState) {
		final Intent i = getIntent();
		if (i == null) {
			passCodeMode = PassCodeView.PassCodeMode.LOCK_SCREEN;
		} else {
			targetActivity = i.hasExtra("intent_activity_source") ? (Class) i.getSerializableExtra("intent_activity_source") : ActivityApplicationIQ.class;
			passCodeMode = (PassCodeView.PassCodeMode) getIntent().getSerializableExtra("mode");
		}
	}

	@Override protected void onResume() {
		super.onResume();
		isResumed = true;
	}

	@Override protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override protected void onStop() {
		super.onStop();
		// By onStop, onPause has already cleared isResumed, so this screen's own handler ignores
		// the event it fires here.
		AppSettings.fireEvent(AppSettings.Event.SECURITY_CODE_CHANGED);
	}
}
