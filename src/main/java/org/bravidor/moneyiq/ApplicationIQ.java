/*
 * Sets up process-wide state when the process starts: onCreate stores the application context,
 * refreshes density data, creates the AppSettings object and hands it to AppUtils, then calls
 * initialize(). initialize() restores backed-up data and enables the settings, and the static flag
 * limits that to once per process. core is assigned only in onCreate, so initialize(),
 * onConfigurationChanged and onTerminate depend on onCreate having run first.
 */
package org.bravidor.moneyiq;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import app.account.AppSettings;
import app.ui.AppUtils;
import app.ui.BackupManager;
import app.ui.DensityManager;

public class ApplicationIQ extends Application {
    public static final String[] appNames = {"1Money"};

    private static AppSettings core;
    private static boolean initialized = false;

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        BackupManager.restore();
        core.enable();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        AppUtils.onConfigurationChanged(config);
        core.onConfigurationChanged(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        AppUtils.setAppContext(context);
        DensityManager.onDensityChanged();

        // core is assigned inline here so it is set before initialize() dereferences it two lines
        // below.
        AppUtils.initialize(appNames[0], core = new AppSettings(), AppUtils.Store.GOOGLE_PLAY);

        initialize();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppUtils.refreshListeners();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Skips disable() when initialize() never ran.
        if (initialized) {
            core.disable();
        }
    }

}
