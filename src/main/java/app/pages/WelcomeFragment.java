/*
 * Shows the first-run welcome screen: a ViewPager of preview pages built from the steps array,
 * with a page indicator, prev/next arrows, a sign-in button, an accept button and a license text.
 * updateNavigation picks which controls fade in from whether the current page is the last one or
 * the first. It runs once without animation at the end of onViewCreated, and again with animation
 * from WelcomePageListener on each page selection. Accept shows a progress message and advances
 * AppFlow from the WELCOME stage. The static helpers at the end let the nested listeners read and
 * change instance state.
 */
package app.pages;

import app.account.AppFlow;
import app.account.AppSettings;
import app.ui.AnimationUtils;
import app.ui.ResourceCache;
import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.StageRoutingActivity;
import org.bravidor.moneyiq.fragments.WelcomePagerIndicator;

public class WelcomeFragment extends Fragment implements StagePage {
    /**
     * Five steps are declared, but only those listed in steps become pages.
     */
    private enum WelcomeStep { EASY, FAST, SMART, SINGLE, WELCOME_BACK }
    /**
     * Holds a single entry, so the adapter's getCount() is 1 and the pager has exactly one page.
     */
    private static final WelcomeStep[] steps = new WelcomeStep[] { WelcomeStep.SINGLE };
    private WelcomePageListener pageListener;

    private ViewPager pager;
    private WelcomePagerAdapter pagerAdapter;
    private WelcomePagerIndicator indicator;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private MaterialButton acceptButton;
    private Button signInButton;

    private AppCompatCheckedTextView licenseCheck;
    /**
     * The field holds the checked state; the license click handler flips it and then copies it
     * onto the view.
     */
    private boolean licenseChecked = false;
    
    public static WelcomeFragment newInstance() { return new WelcomeFragment(); }

    /**
     * Pads the background by the status-bar height at the top and the navigation-bar height at the
     * bottom, then returns the insets unchanged.
     */
    private static WindowInsetsCompat applyInsets(View bg, View v, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        androidx.core.graphics.Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        bg.setPadding(0, status.top, 0, bars.bottom);
        return insets;
    }

    /**
     * Clamped to the range 0 to getCount() - 1. With one step, both prev and next resolve to page 0.
     */
    private void onPrevClicked(View view) { pager.setCurrentItem(Math.max(0, pager.getCurrentItem() - 1)); }
    private void onNextClicked(View view) { pager.setCurrentItem(Math.min(pagerAdapter.getCount() - 1, pager.getCurrentItem() + 1)); }

    private void updateNavigation(boolean animate) {
        // 300 ms for page changes; 0 for the initial setup, so the first state appears at once.
        final long duration = animate ? 300 : 0;

        final int page = pager.getCurrentItem();
        // With one step, page 0 equals getCount() - 1, so this branch is taken and the else
        // branch, including its page-0 sign-in text, is not reached.
        if (page == pagerAdapter.getCount() - 1) {
            // Last page: show the accept button
            AnimationUtils.fadeIn (acceptButton, duration);
            AnimationUtils.fadeOut(signInButton, duration);
            // Refresh license text
            try {
                // getText is tried first. On any exception the plain string is used, and if that
                // throws too, the earlier text stays.
                licenseCheck.setText(AppUtils.getText(R.string.welcome_license));
            } catch (Exception e) {
                // Try again
                try {
                    licenseCheck.setText(AppUtils.getStringOrNull(R.string.welcome_license));
                } catch (Exception e2) {
                    // Give up
                }
            }

            // The last page has nowhere further to go, so the indicator and both arrows fade out
            // there.
            AnimationUtils.fadeOut(indicator, duration);
            AnimationUtils.fadeOut(nextButton, duration);
            AnimationUtils.fadeOut(prevButton, duration);
        } else {
            // Other pages: show the indicator and navigation
            AnimationUtils.fadeOut(acceptButton, duration);
            AnimationUtils.fadeIn(indicator, duration);
            AnimationUtils.fadeIn(nextButton, duration);

            if (page == 0) {
                // The first page, when it is not the last, shows the welcome_user HTML text with
                // the sign-in button label inserted into it.
                licenseCheck.setText(AppUtils.getHtmlText(R.string.welcome_user, AppUtils.getStringOrNull(R.string.welcome_btn_sign_in)));
                AnimationUtils.fadeIn(signInButton, duration);
                AnimationUtils.fadeOut(prevButton, duration);
            } else {
                AnimationUtils.fadeIn (prevButton, duration);
                AnimationUtils.fadeOut(signInButton, duration);
            }
        }
    }

    @Override public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        v.setBackgroundColor(AppSettings.Palette.statusBarTone);
        ViewCompat.setOnApplyWindowInsetsListener(v, (bg, windowInsets) -> applyInsets(v, bg, windowInsets));

    // Setup details pager
        pager = v.findViewById(R.id.pager);
        // The adapter is kept in a field because getCount() is read for clamping and for the indicator.
        pager.setAdapter(pagerAdapter = new WelcomePagerAdapter(getChildFragmentManager()));
        // Both the fragment's own listener and, below, the indicator are registered, so one page
        // change updates the navigation and the indicator position.
        pager.addOnPageChangeListener(pageListener = new WelcomePageListener());
        pager.setCurrentItem(0);
        // The limit equals the step count, so the pager keeps every welcome page alive instead of
        // recreating it while paging.
        pager.setOffscreenPageLimit(steps.length);

        indicator = v.findViewById(R.id.indicator);
        // The indicator is sized from the adapter and starts at the current item, then follows
        // later swipes as a page-change listener.
        indicator.setPagesCount(pagerAdapter.getCount());
        indicator.setPosition(pager.getCurrentItem());
        pager.addOnPageChangeListener(indicator);

        signInButton = v.findViewById(R.id.sign_in);
        signInButton.setTextColor(AppSettings.Palette.headerTone);
        signInButton.setText(AppUtils.getStringOrNull(R.string.welcome_btn_sign_in));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity();
            }
        });

        acceptButton = v.findViewById(R.id.accept);
        LayoutHelper.applyTextAppearanceWithColor(acceptButton, Gravity.CENTER, AppSettings.TextStyle.BUTTON, AppSettings.Palette.colorNone);
        acceptButton.setText(AppUtils.getStringOrNull(R.string.welcome_btn_accept).toUpperCase());
        // The ripple runs top to bottom from palettePrimary and uses the pressed variant of
        // colorNone. It is inset by dpToPx[2] at the top and bottom and by nothing at the sides.
        acceptButton.setBackground(new InsetDrawable(ViewStyles.createGradientRipple(GradientDrawable.Orientation.TOP_BOTTOM,
                AppSettings.Palette.palettePrimary, AppSettings.Palette.getPressedColor(AppSettings.Palette.colorNone),
                LayoutHelper.dpToPx[22]), 0, LayoutHelper.dpToPx[2], 0, LayoutHelper.dpToPx[2]));
        acceptButton.setPadding(LayoutHelper.dpToPx[16], 0, LayoutHelper.dpToPx[16], 0);
        // The tint is cleared so it is not laid over the gradient background set above.
        acceptButton.setBackgroundTintList(null);
        acceptButton.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
            @Override public void onDebouncedClick(View it) {
                // Guards against getActivity() returning null before its result is used.
                if (WelcomeFragment.this.getActivity() == null) return;
                StageRoutingActivity.showMessageOf(WelcomeFragment.this.getActivity(), AppUtils.getStringOrNull(R.string.registration_sign_in_progress));
                // The second argument is passed as true when leaving the WELCOME stage.
                AppFlow.advanceStage(AppFlow.Stage.WELCOME, true);
            }
        });

        prevButton = v.findViewById(R.id.prev);
        prevButton.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_left));
        prevButton.setColorFilter(AppSettings.Palette.headerTone);
        prevButton.setOnClickListener(this::onPrevClicked);
        nextButton = v.findViewById(R.id.next);
        nextButton.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_right));
        nextButton.setColorFilter(AppSettings.Palette.colorNoneDim);
        nextButton.setOnClickListener(this::onNextClicked);

        licenseCheck = v.findViewById(R.id.license);
        LayoutHelper.applyTextAppearance(licenseCheck, Gravity.CENTER, AppSettings.TextStyle.LIST_VALUE2);
        licenseCheck.setTextColor(AppSettings.Palette.headerTint);
        licenseCheck.setHighlightColor(AppSettings.Palette.headerTintAlt);
        licenseCheck.setLinkTextColor(AppSettings.Palette.headerTint);
        licenseCheck.setMovementMethod(LinkMovementMethod.getInstance());
        licenseCheck.setMinHeight(LayoutHelper.dpToPx[48]);
        // The view starts hidden, and updateNavigation only changes its text, never its
        // visibility.
        licenseCheck.setVisibility(View.GONE);
        licenseCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is toggled first, and then the view's checked state is set from it, so
                // the two stay equal.
                setLicenseChecked(WelcomeFragment.this, !isLicenseChecked(WelcomeFragment.this));
                getLicenseCheck(WelcomeFragment.this).setChecked(isLicenseChecked(WelcomeFragment.this));
            }
        });

        // Sets the starting state of every navigation control; all fields it reads have been
        // assigned above.
        updateNavigation(false);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.welcome_screen, container, false);
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Removes the indicator that onViewCreated added with pager.addOnPageChangeListener.
        if (pager != null) pager.removeOnPageChangeListener(indicator);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    @Override public void onDetach() {
        super.onDetach();
    }

    @Override public boolean handleBack() { return false; }

    /**
     * Supplies a page fragment for each welcome step.
     */
    private class WelcomePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        WelcomePagerAdapter(FragmentManager fm) { super(fm); }

        @Override public int getCount() { return steps.length; }
        /**
         * POSITION_NONE marks every page as changed, so the pager rebuilds its pages whenever the
         * adapter reports a data change.
         */
        @Override public int getItemPosition(Object object) { return POSITION_NONE; }

        @Override public Fragment getItem(int position) {
            // welcome_smart is the image for every named step; only the default branch replaces it
            // with 0.
            String title, description; int imageRes = R.drawable.welcome_smart;
            switch (steps[position]) {
                case EASY:
                    title = AppUtils.getStringOrNull(R.string.welcome_page_simple);
                    description = AppUtils.getStringOrNull(R.string.welcome_page_simple_desc);
                    break;
                case FAST:
                    title = AppUtils.getStringOrNull(R.string.welcome_page_fast);
                    description = AppUtils.getStringOrNull(R.string.welcome_page_fast_desc);
                    break;
                case SMART:
                    title = AppUtils.getStringOrNull(R.string.welcome_page_smart);
                    description = AppUtils.getStringOrNull(R.string.welcome_page_smart_desc);
                    break;
                case SINGLE:
                    title = AppUtils.getStringOrNull(R.string.app_name);
                    description = AppUtils.getStringOrNull(R.string.welcome_page_single_desc);
                    break;
                // WELCOME_BACK has no case of its own and ends up here.
                default:
                    imageRes = 0;
                    title = "";
                    description = "";
                    break;
            }
            // Each page is a PreviewFragment built from the chosen image, title and description.
            return PreviewFragment.createForPreview(imageRes, title, description);
        }
    }

    private class WelcomePageListener implements ViewPager.OnPageChangeListener {

        @Override public void onPageScrolled(int i, float v, int i1) { }

        @Override public void onPageScrollStateChanged(int i) {}

        @Override public void onPageSelected(int position) {
            // Navigation is recomputed on every page selection, with animation.
            refreshNavigationFromPage(WelcomeFragment.this, true);
        }
    }

    /**
     * These static helpers read and write the private state of the given instance for the nested
     * listeners.
     */
    static boolean isLicenseChecked(WelcomeFragment instance) {
        return instance.licenseChecked;
    }

    static AppCompatCheckedTextView getLicenseCheck(WelcomeFragment instance) {
        return instance.licenseCheck;
    }

    static void setLicenseChecked(WelcomeFragment instance, boolean licenseChecked) {
        instance.licenseChecked = licenseChecked;
    }

    static void refreshNavigationFromPage(WelcomeFragment instance, boolean animated) {
        instance.updateNavigation(animated);
    }

    static WelcomeStep[] getSteps() {
        return steps;
    }
}
