/*
 * Screen that shows the premium fragment as its content and opts out of the premium requirement,
 * so it is not gated itself.
 */
package org.bravidor.moneyiq;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ca.PremiumFragment;

import z9.AppInitializer;

public class ActivityPremium extends BaseActivity {

    @Override
    public boolean requiresPremium() {
        return false;
    }

    @Override
    protected Fragment createContentFragment() {
        return PremiumFragment.newInstance();
    }

    /**
     * Left empty because this screen runs app initialization in onCreate instead.
     */
    @Override
    protected void initApp(Bundle savedInstanceState) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the base activity's setup finishes first.
        AppInitializer.init(null);
    }
}
