package app.pages;

import app.account.AppFlow;
import app.account.AppSettings;
import app.ui.AnimationUtils;
import app.ui.ResourceCache;
import app.ui.Strings;
import app.ui.TextStyler;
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
import androidx.core.view.a2_2;
import androidx.core.view.y0_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.w_2;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.StageRoutingActivity;
import org.bravidor.moneyiq.fragments.WelcomePagerIndicator;

public class WelcomeFragment extends Fragment implements StagePage {
    private enum WelcomeStep { EASY, FAST, SMART, SINGLE, WELCOME_BACK }
    /**
     * Only SINGLE is listed, so steps.length = 1 and the adapter reports one page. Page 0 is then
     * also the last page, and updateNavigation takes the last-page branch: accept is shown, while
     * the indicator, prev and next buttons are hidden.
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
    private boolean licenseChecked = false;
    
    public static WelcomeFragment newInstance() { return new WelcomeFragment(); }

    /**
     * Sets padding on the first view from the two inset values, leaving left and right at 0. The
     * insets are returned unchanged.
     */
    private static a2_2 applyInsets(View bg, View v, a2_2 insets) {
        androidx.core.graphics.b_2 bars = insets.f(a2_2.m_2.d());
        androidx.core.graphics.b_2 status = insets.f(a2_2.m_2.e());
        bg.setPadding(0, status.b, 0, bars.d);
        return insets;
    }

    /**
     * Clamped to the range 0 to d() - 1. With one step, both prev and next resolve to page 0.
     */
    private void onPrevClicked(View view) { pager.setCurrentItem(Math.max(0, pager.getCurrentItem() - 1)); }
    private void onNextClicked(View view) { pager.setCurrentItem(Math.min(pagerAdapter.d() - 1, pager.getCurrentItem() + 1)); }

    private void updateNavigation(boolean animate) {
        // Animated changes take 300 ms. The initial layout passes false, so views take their state
        // with no animation.
        final long duration = animate ? 300 : 0;

        final int page = pager.getCurrentItem();
        // The last-page check comes before the page-0 check, so a single page takes this branch.
        if (page == pagerAdapter.d() - 1) {
            // Last page: show the accept button
            AnimationUtils.fadeIn (acceptButton, duration);
            AnimationUtils.fadeOut(signInButton, duration);
            // Refresh license text
            try {
                // getText2 is tried first. On any exception the plain string is used, and if that
                // throws too, the earlier text stays.
                licenseCheck.setText(Strings.getText2(R.string.welcome_license));
            } catch (Exception e) {
                // Try again
                try {
                    licenseCheck.setText(Strings.getStringOrNull(R.string.welcome_license));
                } catch (Exception e2) {
                    // Give up
                }
            }

            AnimationUtils.fadeOut(indicator, duration);
            AnimationUtils.fadeOut(nextButton, duration);
            AnimationUtils.fadeOut(prevButton, duration);
        } else {
            // Other pages: show the indicator and navigation
            AnimationUtils.fadeOut(acceptButton, duration);
            AnimationUtils.fadeIn(indicator, duration);
            AnimationUtils.fadeIn(nextButton, duration);

            if (page == 0) {
                // Page 0 shows the sign-in prompt text in place of the license text.
                licenseCheck.setText(Strings.getHtmlText(R.string.welcome_user, Strings.getStringOrNull(R.string.welcome_btn_sign_in)));
                AnimationUtils.fadeIn(signInButton, duration);
                AnimationUtils.fadeOut(prevButton, duration);
            } else {
                AnimationUtils.fadeIn (prevButton, duration);
                AnimationUtils.fadeOut(signInButton, duration);
            }
        }
    }

    @Override public void N0(View v, Bundle savedInstanceState) {
        super.N0(v, savedInstanceState);
        v.setBackgroundColor(AppSettings.Palette.statusBarTone);
        y0_2.D0(v, (bg, windowInsets) -> applyInsets(v, bg, windowInsets));

    // Setup details pager
        pager = v.findViewById(R.id.pager);
        // The adapter is kept in a field because d() is read for clamping and for the indicator.
        pager.setAdapter(pagerAdapter = new WelcomePagerAdapter(q()));
        pager.c(pageListener = new WelcomePageListener());
        pager.setCurrentItem(0);
        // The limit equals steps.length, so with one step the limit is 1.
        pager.setOffscreenPageLimit(steps.length);

        indicator = v.findViewById(R.id.indicator);
        // The page count and start position are set before the indicator is registered on the
        // pager.
        indicator.setPagesCount(pagerAdapter.d());
        indicator.setPosition(pager.getCurrentItem());
        pager.c(indicator);

        signInButton = v.findViewById(R.id.sign_in);
        signInButton.setTextColor(AppSettings.Palette.headerTone);
        signInButton.setText(Strings.getStringOrNull(R.string.welcome_btn_sign_in));
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                k();
            }
        });

        acceptButton = v.findViewById(R.id.accept);
        TextStyler.applyTextAppearanceWithColor(acceptButton, Gravity.CENTER, AppSettings.TextStyle.BUTTON, AppSettings.Palette.colorNone);
        acceptButton.setText(Strings.getStringOrNull(R.string.welcome_btn_accept).toUpperCase());
        acceptButton.setBackground(new InsetDrawable(ViewStyles.createGradientRipple(GradientDrawable.Orientation.TOP_BOTTOM,
                AppSettings.Palette.palettePrimary, AppSettings.Palette.getPressedColor(AppSettings.Palette.colorNone),
                TextStyler.dpToPx[22]), 0, TextStyler.dpToPx[2], 0, TextStyler.dpToPx[2]));
        acceptButton.setPadding(TextStyler.dpToPx[16], 0, TextStyler.dpToPx[16], 0);
        // A null tint keeps the gradient ripple background from being recoloured by the button
        // tint.
        acceptButton.setBackgroundTintList(null);
        acceptButton.setOnClickListener(new TextStyler.DebouncedClickListener() {
            @Override public void onDebouncedClick(View it) {
                // Guards against k() returning null before its result is used.
                if (WelcomeFragment.this.k() == null) return;
                StageRoutingActivity.showMessageOf(WelcomeFragment.this.k(), Strings.getStringOrNull(R.string.registration_sign_in_progress));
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
        TextStyler.applyTextAppearance(licenseCheck, Gravity.CENTER, AppSettings.TextStyle.LIST_VALUE2);
        licenseCheck.setTextColor(AppSettings.Palette.headerTint);
        licenseCheck.setHighlightColor(AppSettings.Palette.headerTintAlt);
        licenseCheck.setLinkTextColor(AppSettings.Palette.headerTint);
        licenseCheck.setMovementMethod(LinkMovementMethod.getInstance());
        licenseCheck.setMinHeight(TextStyler.dpToPx[48]);
        // Starts hidden.
        licenseCheck.setVisibility(View.GONE);
        licenseCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The licenseChecked field holds the state. The view's checked flag is only set to
                // mirror it after the toggle.
                setLicenseChecked(WelcomeFragment.this, !isLicenseChecked(WelcomeFragment.this));
                getLicenseCheck(WelcomeFragment.this).setChecked(isLicenseChecked(WelcomeFragment.this));
            }
        });

        // Runs after every view it touches has been assigned.
        updateNavigation(false);
    }

    @Override public View s0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.welcome_screen, container, false);
    }

    @Override public void l0(Context context) {
        super.l0(context);
    }

    @Override public void t0() {
        super.t0();
        // Removes the indicator that N0 added with pager.c.
        if (pager != null) pager.I(indicator);
    }

    @Override public void v0() {
        super.v0();
    }

    @Override public void w0() {
        super.w0();
    }

    @Override public boolean handleBack() { return false; }

    /**
     * Supplies a page fragment for each welcome step.
     */
    private class WelcomePagerAdapter extends PageFragmentAdapter {

        WelcomePagerAdapter(w_2 fm) { super(fm); }

        @Override public int d() { return steps.length; }
        /**
         * Always returns POSITION_NONE.
         */
        @Override public int e(Object object) { return POSITION_NONE; }

        @Override public Fragment t(int position) {
            // Every named step uses welcome_smart. Only an unlisted value such as WELCOME_BACK
            // reaches the default, which gives image 0 and empty text.
            String title, description; int imageRes = R.drawable.welcome_smart;
            switch (steps[position]) {
                case EASY:
                    title = Strings.getStringOrNull(R.string.welcome_page_simple);
                    description = Strings.getStringOrNull(R.string.welcome_page_simple_desc);
                    break;
                case FAST:
                    title = Strings.getStringOrNull(R.string.welcome_page_fast);
                    description = Strings.getStringOrNull(R.string.welcome_page_fast_desc);
                    break;
                case SMART:
                    title = Strings.getStringOrNull(R.string.welcome_page_smart);
                    description = Strings.getStringOrNull(R.string.welcome_page_smart_desc);
                    break;
                case SINGLE:
                    title = Strings.getStringOrNull(R.string.app_name);
                    description = Strings.getStringOrNull(R.string.welcome_page_single_desc);
                    break;
                default:
                    imageRes = 0;
                    title = "";
                    description = "";
                    break;
            }
            return PreviewFragment.createForPreview(imageRes, title, description);
        }
    }

    private class WelcomePageListener implements ViewPager.j_2 {

        @Override public void a(int i, float v, int i1) { }

        @Override public void b(int i) {}

        /**
         * Each call re-runs updateNavigation with animation.
         */
        @Override public void c(int position) {
            refreshNavigationFromPage(WelcomeFragment.this, true);
        }
    }

    /**
     * Static accessors used by the anonymous listeners and WelcomePageListener.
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
