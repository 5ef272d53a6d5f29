/*
 * Builds the pass code view in code and configures it with this fragment and the mode read from
 * the arguments once the view exists. While the view lives, it forwards the two biometric outcome
 * events to it; every other event is ignored.
 */
package app.pages;

import app.account.AppSettings;
import app.ui.TypefaceManager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.views.PassCodeView;

/**
 * Hosts PassCodeView in the mode it was created with: the lock screen (StageRoutingActivity) or
 * setting a new code (ActivityPassCode). The view checks and stores the entered codes through
 * PassCodeLock itself; this fragment hands it the biometric results, which come as events.
 */
public class PassCodeFragment extends Fragment implements Observer {

    private PassCodeView passCodeView;

    public static PassCodeFragment newInstance(PassCodeView.PassCodeMode mode) {
        final Bundle args = new Bundle();
        // Kept in the arguments, which the fragment manager restores when it recreates the
        // fragment, so the mode survives that.
        args.putSerializable("mode", mode);
        final PassCodeFragment fragment = new PassCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        passCodeView = new PassCodeView(getContext(), null);
        passCodeView.setBackgroundColor(AppSettings.Palette.statusBarTone);
        return passCodeView;
    }

    @Override public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Runs before the observer is added, so biometric events only reach a configured view.
        passCodeView.configure(this, (PassCodeView.PassCodeMode) requireArguments().getSerializable("mode"));
        // Removed in onDestroyView.
        TypefaceManager.addObserver(this);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        TypefaceManager.removeObserver(this);
    }

    // Observer implementation: the outcome of PassCodeLock.showBiometricPrompt
    @Override public void update(Observable o, Object arg) {
        switch ((AppSettings.Event) arg) {
            // passCodeView is set for as long as the observer is registered and is never set to
            // null, so these calls never meet null.
            case SECURITY_TOUCHID_VALID: passCodeView.onTouchAuthenticated(); break;
            case SECURITY_TOUCHID_WRONG: passCodeView.onTouchFailed(); break;
            default: break;
        }
    }
}
