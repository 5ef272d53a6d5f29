package org.bravidor.moneyiq;

import app.account.AppFlow;
import app.account.AppSettings;
import app.account.CommonUtils;
import app.account.PassCodeLock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.dialogs.ProgressDialogWrapper;

import app.pages.PassCodeFragment;
import app.pages.SplashFragment;
import app.pages.WelcomeFragment;

import app.res.ResourceWatcher;

import app.ui.AppUtils;
import app.ui.ScreenUtils;
import app.ui.TypefaceManager;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.views.PassCodeView;

// Base layer Activity. Manages splash/main fragment transitions, stage events, pass code lock,
// insets propagation and the dialog/progress helpers. Subclasses provide
// the concrete main fragment via {@link #createMainFragment()}.
public abstract class StageRoutingActivity extends AppCompatActivity implements ResourceWatcher.Callback {

    // Interface for fragments that want to consume the system back button.
    public interface BackInterceptor {
        boolean allowsBackNavigation();
    }

    // Shows a progress message if the activity is a StageRoutingActivity.
    public static void showMessageOf(FragmentActivity activity, String message) {
        if (activity instanceof StageRoutingActivity safely) {
            safely.showMessage(message);
        }
    }

    @Override
    public void onAttachFragment(final android.app.Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    // Static variant of {@link #dismissPendingDialogs()} for any fragment activity.
    public static void dismissDialogsOf(FragmentActivity activity) {
        if (activity instanceof StageRoutingActivity safely) {
            safely.dismissPendingDialogs();
        }
    }

    // Receives stage, palette and unlock events and forwards them to {@link #onStageChanged}.
    private final StateObserver observer = new StateObserver();

    /**
     * Null until the first lock check after onStart and again after onStop; false means checked
     * and unlocked, true means the pass code screen must be shown.
     */
    private Boolean passCodeRequired;
    private Dialog dialog;
    private ProgressDialogWrapper loadingDialog;
    private Fragment mainFragment;

    public Fragment getMainFragment() {
        return mainFragment;
    }

    // Subclass hook: produces the root content fragment shown after splash/onboarding.
    protected abstract Fragment createMainFragment();

    // Override to false for hosts that should bypass the pass-code lock entirely.
    public boolean isLockSupported() { return true; }

    // Override to true for hosts without the splash and welcome flow; the main fragment
    // is then attached only in the MAIN stage.
    public boolean isStandalone() { return false; }

    // Called with true after the main fragment has been added. No-op by default.
    public void onMainVisibilityChanged(boolean visible) {}

    // Updates the cached system bar insets and announces a change to the observers.
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        // Insets are returned unchanged so child views still receive them.
        boolean changed = ScreenUtils.updateInsets(insets.getInsets(WindowInsetsCompat.Type.systemBars()));
        if (changed) AppSettings.fireEvent(AppSettings.Event.APP_INSETS);
        return insets;
    }

    protected void setupContentView() {
        setContentView(R.layout.activity_iq);
        View root = findViewById(android.R.id.content);
        if (root != null) {
            ViewCompat.setOnApplyWindowInsetsListener(root, StageRoutingActivity::applyInsets);
        }
    }

    // Called from onCreate after the content view is set. No-op in the base activity.
    protected void onExtraSetup(Bundle savedInstanceState) {}

    // Called once the newly created main fragment has been added to the FragmentManager, so what it
    // starts (a pending transaction's sheet) reaches the attached fragment. No-op in the base activity.
    protected void onMainShown() {}

    // Lets the content draw behind the system bars.
    public void configureWindow(Activity window) {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    private SplashFragment getSplashFragment() {
        return (SplashFragment) getSupportFragmentManager().findFragmentByTag("splash");
    }

    private PassCodeFragment getPassCodeFragment() {
        return (PassCodeFragment) getSupportFragmentManager().findFragmentByTag("pass_code");
    }

    // Applies the palette style, closes pending dialogs of the activity and shows the dialog
    // on the UI thread.
    public static void showDialogSafely(FragmentActivity activity, AlertDialog dlg) {
        AppSettings.Palette.styleDialog(dlg);
        // Pending dialogs and progress of this host are closed before the new dialog appears.
        if (activity instanceof StageRoutingActivity) {
            ((StageRoutingActivity) activity).dismissPendingDialogs();
        }
        AppUtils.runOnUiThread(dlg::show);
    }

    public void showMessage(String message) {
        dismissPendingDialogs();
        // Any previous progress is closed first, so at most one is tracked; none is shown while
        // finishing.
        if (!isFinishing()) loadingDialog = ProgressDialogWrapper.show(this, message);
    }

    public void showMessageRes(int resId) {
        showMessage(AppUtils.getStringOrNull(resId));
    }

    // Adds the main fragment to the container once, creating it on first use.
    private void showMainFragment() {
        if (mainFragment != null) {
            return;
        }

        dismissPendingDialogs();
        if (mainFragment == null) {
            mainFragment = createMainFragment();
            // A null from the subclass adds nothing and skips the visibility callback; the next
            // call tries again.
            if (mainFragment == null) return;
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container_iq, mainFragment, "main")
                .runOnCommit(this::onMainShown)
                .commitAllowingStateLoss();
        onMainVisibilityChanged(true);
    }

    private void checkLockState() {
        if (!isLockSupported()) return;
        // The lock is only evaluated when this is the only started lock-supporting host; onStart
        // increments the count before this runs, so 1 means no other host is active.
        passCodeRequired = PassCodeLock.getActiveCount() == 1 && PassCodeLock.isLocked();
        navigateByStage();
    }

    private void navigateByStage() {
        FragmentManager fm = getSupportFragmentManager();

        // Outside the MAIN stage the main fragment and the whole back stack are discarded.
        if (AppFlow.getStage() != AppFlow.Stage.MAIN) {
            // Dropping the reference makes showMainFragment create a fresh instance on the next
            // return to MAIN.
            mainFragment = null;
            while (fm.getBackStackEntryCount() > 0) fm.popBackStackImmediate();
        }

        // While locked only the pass code screen is shown.
        if (isLockSupported() && CommonUtils.equalsBoolean(passCodeRequired, true)) {
            // Cleared so that after unlocking the main fragment is created and added again instead
            // of being skipped by the guard in showMainFragment.
            mainFragment = null;
            if (getPassCodeFragment() == null) {
                fm.beginTransaction()
                        .replace(R.id.container_iq, PassCodeFragment.newInstance(PassCodeView.PassCodeMode.LOCK_SCREEN), "pass_code")
                        .commitAllowingStateLoss();
            }
            return;
        }

        if (!isStandalone()) {
            final String tag = "splash";
            switch (AppFlow.getStage()) {
                case DATA_PREPARE:
                case START:
                case SPLASH:
                    // The splash is added only when absent, so repeated events in these stages do
                    // not stack splash instances.
                    if (getSplashFragment() == null) fm.beginTransaction().replace(R.id.container_iq, SplashFragment.newInstance(), tag).commitAllowingStateLoss();
                    return;
                case WELCOME_BACK:
                case WELCOME:
                    dismissPendingDialogs();
                    // Unlike the splash, the welcome fragment is added on every event in these
                    // stages, after closing any open dialogs.
                    fm.beginTransaction().replace(R.id.container_iq, WelcomeFragment.newInstance(), "welcome").commitAllowingStateLoss();
                    return;
                case PREMIUM_EXPIRED:
                    if (isLockSupported()) {
                        fm.beginTransaction().replace(R.id.container_iq, SplashFragment.newInstance(), tag).commitAllowingStateLoss();
                        return;
                    }
                    // Without lock support an expired premium stage falls through and shows the
                    // main fragment.
                    break;
                case PREMIUM_CHECK:
                    // The main fragment stays hidden while verification runs; only the progress
                    // message is shown.
                    showMessageRes(R.string.premium_verification_process);
                    return;
                case MAIN:
                    break;
                default:
                    return;
            }
        } else if (AppFlow.getStage() != AppFlow.Stage.MAIN) return;
        showMainFragment();
    }

    void onStageChanged(TypefaceManager.EventBus bus, AppSettings.Event eventId) {
        switch (eventId) {
            case PALETTE -> this.applyTheme();
            case LAUNCH_STAGE -> this.navigateByStage();
            // The lock state is re-read 200 ms later and navigation re-run from that result.
            case SECURITY_UNLOCK_APP -> AppUtils.runOnUiThreadDelayed(this::checkLockState, 200L);
        }
    }

    // Forwards every observed event to {@link #onStageChanged} on the host activity.
    private class StateObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            onStageChanged((TypefaceManager.EventBus) observable, (AppSettings.Event) data);
        }
    }

    private void applyTheme() {
        setTheme(AppSettings.isNightMode() ? R.style.Theme_AppDark : R.style.Theme_AppLight);
        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(!AppSettings.isNightMode());
        controller.setAppearanceLightNavigationBars(!AppSettings.isNightMode());
    }

    boolean canGoBack() {
        Fragment main = getSupportFragmentManager().findFragmentById(R.id.container_iq);
        // Empty container, or a front fragment that allows back navigation.
        return main == null || (main instanceof BackInterceptor && ((BackInterceptor)main).allowsBackNavigation());
    }

    @Override
    public void onBackPressed() {
        // While the lock screen is shown, Back sends the app to the home screen.
        if (isLockSupported() && CommonUtils.equalsBoolean(passCodeRequired, true)) {
            // The activity is not finished, so the lock screen is still there on return.
            Intent lockedHome = new Intent(Intent.ACTION_MAIN);
            lockedHome.addCategory(Intent.CATEGORY_HOME);
            lockedHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(lockedHome);
            return;
        }
        if (canGoBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ResourceWatcher watcher = ResourceWatcher.get(this);
        // Fragments are not restored from saved state; navigateByStage rebuilds them from the
        // current stage.
        super.onCreate(removeFragmentState(savedInstanceState));
        // Theme is set before setContentView so inflated views pick it up.
        applyTheme();

        configureWindow(this);
        setupContentView();
        onExtraSetup(savedInstanceState);
        navigateByStage();
        watcher.register(this);

        // Registered last; removed in onDestroy.
        TypefaceManager.addObserver(observer);
    }

    @Override
    protected void onDestroy() {
        TypefaceManager.removeObserver(observer);
        dismissPendingDialogs();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unlock time is recorded only by the sole active host and only when it is known to be
        // unlocked, not while still unchecked.
        if (isLockSupported() && PassCodeLock.getActiveCount() == 1 && CommonUtils.equalsBoolean(passCodeRequired, false)) {
            PassCodeLock.markUnlockTime();
        }
        AppFlow.flushPending();
    }

    @Override
    public boolean isBackHandled() {

        // In standalone mode the main fragment decides
        if (isStandalone()) {
            final Fragment main = getMainFragment();
            if (main != null && main.isVisible()) {
                return false;
            }
        } else {

            // Otherwise the splash fragment decides
            final Fragment splash = getSplashFragment();
            if (splash == null || !splash.isVisible()) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isLockSupported()) {
            // Incremented before checkLockState so the count includes this activity.
            PassCodeLock.incrementActiveCount();
            checkLockState();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isLockSupported()) {
            // Reset so a stale result is not used before the next onStart check.
            passCodeRequired = null;
            PassCodeLock.decrementActiveCount();
        }
    }

    public void dismissPendingDialogs() {
        if (dialog != null) {
            if (dialog.isShowing()) dialog.dismiss();
            // The reference is cleared even if the dialog was no longer showing.
            dialog = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    // Strips the FragmentManager's saved state key so fragments are not restored from the bundle.
    // The fragment library keeps that key in the saved state registry's bundle. Other Bundle keys
    // remain available.
    private static Bundle removeFragmentState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
            Bundle components = savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
            if (components != null) components.remove("android:support:fragments");
        }
        return savedInstanceState;
    }
}
