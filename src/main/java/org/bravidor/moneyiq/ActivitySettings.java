/*
 * Hosts a two-tab settings screen: a ViewPager whose adapter builds one SettingsPageView per entry
 * of pageTypes, joined to ViewPagerTabs that get an icon for each of positions 0 and 1.
 * onCreateContent builds the pager, tabs and toolbar, then jumps to the page index given by the
 * intent's "page" extra if there is one. App events close the screen: a theme change sets
 * RESULT_OK before finishing, and sign-out just finishes. A touch outside a focused EditText takes
 * its focus away and hides the keyboard, and the menu key is swallowed.
 */
package org.bravidor.moneyiq;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.bravidor.moneyiq.model.ActivityLifecycleHelper;
import org.bravidor.moneyiq.model.Settings;
import org.bravidor.moneyiq.model.SettingsHelper;
import org.bravidor.moneyiq.util.AppContext;
import org.bravidor.moneyiq.util.ColorResolver;
import org.bravidor.moneyiq.util.ObservableValue;
import org.bravidor.moneyiq.views.account.AppBarLayoutIQ;
import org.bravidor.moneyiq.views.account.AccountPages.SettingsPage;
import org.bravidor.moneyiq.views.account.SettingsPageView;
import org.bravidor.moneyiq.widgets.ToolBarIQ;
import org.bravidor.moneyiq.widgets.ViewPagerTabs;

public class ActivitySettings extends BaseActivity {

  /**
   * Array order fixes the tab positions: index 0 is the profile page and 1 the general settings
   * page, which matches the icons set in onCreateContent and the index read from the "page" extra.
   */
  private static final SettingsPage pageTypes[] = {
      SettingsPage.PROFILE,
      SettingsPage.SETTINGS
  };

  private AppBarLayoutIQ appBar;
  private ToolBarIQ toolbar;

  private class SettingsPagerAdapter extends PagerAdapter {

    @Override
    public boolean isViewFromObject(View view, Object o) {
      // Each page's key object is the view itself, because instantiateItem returns the
      // SettingsPageView it added.
      return view == o;
    }

    @Override
    public int getCount() {
      return pageTypes.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      int resID = 0;
      switch (SettingsPage.values()[position]) {
        case ABOUT: {
          resID = R.string.prefs_page_about;
        }
        break;
        case PROFILE: {
          resID = R.string.prefs_page_profile;
        }
        break;
        case SETTINGS: {
          resID = R.string.prefs_page_general;
        }
        break;
      }
      return AppContext.getString(resID);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
      // Each call builds a fresh page view for the page type at this position and adds it to the
      // pager at full size; destroyItem later removes that same object.
      SettingsPageView v = new SettingsPageView(ActivitySettings.this, pageTypes[position]);
      collection.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }
  }

  public static int getThemeColor() {
    // Uses the main screen's theme color, so this screen and the main screen show the same color.
    return ActivityMoneyIQ.getThemeColor();
  }

  //==============================================
  //  Toolbar
  //==============================================

  class ToolbarListener implements ToolBarIQ.ToolBarListener {

    @Override
    public void onClick(View view) {
      view.getId();
    }

    @Override
    public boolean onButtonLongClick(int buttonID) {
      return true;
    }
  }

  /**
   * Reused by dispatchTouchEvent so that no new Rect is allocated on each touch.
   */
  final Rect tempRect = new Rect();

  private void setupToolbar() {
    toolbar.setButtonClickListener(new ToolbarListener());
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    toolbar.setPage(ToolBarIQ.ToolBarPage.SETTINGS, null, false);
    // Needs appBar, which onCreateContent assigns before it calls setupToolbar.
    applyThemeColor();
  }

  // Apply the theme color to the app bar and the app theme.
  private void applyThemeColor() {
    int c = getThemeColor();
    appBar.setColor(c);
    // Pushes the color into the app-wide theme as well as this screen's app bar.
    Settings.getAppTheme().setColor(c);
  }

  @Override
  protected void onCreateContent(Bundle savedInstanceState) {
    setContentView(R.layout.activity_settings);

    appBar = (AppBarLayoutIQ) findViewById(R.id.appbar);
    ViewPager pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(new SettingsPagerAdapter());
    ViewPagerTabs tabs = (ViewPagerTabs) findViewById(R.id.tabs);
    tabs.setTabIcon(0, R.drawable.ic_profile);
    tabs.setTabIcon(1, R.drawable.ic_options);
    tabs.setTabTitles(ColorResolver.getColor(R.color.toolbar_content), R.array.toolbar_tabs);
    tabs.setDistributeEvenly(true);
    tabs.setViewPager(pager);

    toolbar = (ToolBarIQ) findViewById(R.id.toolbar);
    a(toolbar);
    i().c(false);
    i().b(false);
    i().a(true);
    setupToolbar();

    Intent intent = getIntent();
    if (intent != null) {
      // The optional "page" extra picks the starting tab by its index in pageTypes; without it the
      // pager stays on position 0, the profile page.
      if (intent.hasExtra("page")) {
        pager.setCurrentItem(intent.getIntExtra("page", 0));
      }
    }
  }

  @Override
  protected void onAppEvent(ObservableValue.ValueChange change, Settings.AppEvent e) {
    switch (e) {
      case THEME: {
        // A theme change reports RESULT_OK to the caller and then falls into the sign-out case, so
        // both events finish the screen.
        setResult(RESULT_OK);
      }// fall through
      case REGISTRATION_SIGN_OUT:
        finish();
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // On each finger-down, a focused EditText loses focus and the keyboard closes when the touch
    // lands outside the field's on-screen bounds. The event is still passed on afterwards, so the
    // touch also reaches its target.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      View v = getCurrentFocus();
      if (v instanceof EditText) {
        v.getGlobalVisibleRect(tempRect);
        if (!tempRect.contains((int) event.getRawX(), (int) event.getRawY())) {
          v.clearFocus();
          AppContext.hideKeyboard(v);
        }
      }
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean j() {
    onBackPressed();
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Menu key-down events are consumed here and never reach the superclass; every other key goes
    // through normally.
    if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Each helper is notified after the superclass has handled the lifecycle step.
    ActivityLifecycleHelper.onActivityPaused();
  }

  @Override
  protected void onResume() {
    super.onResume();
    SettingsHelper.onActivityResumed();
  }

}
