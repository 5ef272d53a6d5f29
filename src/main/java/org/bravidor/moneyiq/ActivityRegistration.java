/*
 * Screen that shows the registration fragment with a back button and runs app initialization
 * through the initApp hook.
 */
package org.bravidor.moneyiq;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ca.RegistrationFragment;

import da.SessionManager;
import z9.AppInitializer;
import z9.AppState;

public class ActivityRegistration extends BaseActivity {

    @Override
    public boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected Fragment createContentFragment() {
        return RegistrationFragment.newInstance();
    }

    @Override
    protected void initApp(Bundle savedInstanceState) {
        AppInitializer.init(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume, this closes the screen only when data is not being prepared and an
        // existing session is no longer valid; with no session at all, it stays open.
        if (AppState.getDataState() != AppState.DataState.DATA_PREPARE && SessionManager.hasSession() && !SessionManager.isSessionValid()) {
            finish();
        }
    }
}
