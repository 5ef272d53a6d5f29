/*
 * Builds the splash view in code, with no layout file: a frame filled with the palette's status
 * bar tone, with the launcher icon centred at its own size. Nothing here listens for events or
 * times out.
 */
package app.pages;

import app.account.AppSettings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.bravidor.moneyiq.R;

/**
 * Shown by StageRoutingActivity for the START, SPLASH, DATA_PREPARE and PREMIUM_EXPIRED stages:
 * the app icon on the status bar tone until the next stage replaces it.
 */
public class SplashFragment extends Fragment {

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(getContext());
        // The colour is read once at creation, so a later palette change does not recolour this
        // view.
        root.setBackgroundColor(AppSettings.Palette.statusBarTone);
        final ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.mipmap.ic_launcher);
        root.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
