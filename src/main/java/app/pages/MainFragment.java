/*
 * Hosts the main screen: a drawer with a settings list, an app bar holding a toolbar, tabs, a date
 * range, a filter chip and budget info, a bottom navigation bar whose items switch page fragments,
 * and a floating action button. onViewCreated finds the views, attaches listeners and registers
 * the fragment as an Observer with TypefaceManager. After that, update() routes each
 * AppSettings.Event to the refresh methods. Those methods decide what to show from static state in
 * AppSettings, BudgetCore and TransactionEditor: the current page, edit, budget and search modes,
 * the selection and the filters. updateNavigationMenu must build the menu items before
 * updateNavigationBar checks one of them by index.
 */
package app.pages;

import app.account.AccountManager;
import app.account.Account2;
import app.account.AppFlow;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.CategoryRegistry;
import app.account.CommonUtils;
import app.account.CurrencyUtils;
import app.account.AccountFilter;
import app.account.TransactionEditor;

import app.currency.picker.MagicListView;

import app.dialogs.DeleteAccountDialog;
import app.dialogs.DeleteBudgetDialog;
import app.dialogs.DeleteCategoryDialog;
import app.dialogs.DeleteTransactionsDialog;

import app.ui.ViewStyles;
import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;

import app.ui.filters.TransactionListAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.LinearLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.AppBarLayoutIQ;
import org.bravidor.moneyiq.views.SmoothScrollLinearLayoutManager;
import org.bravidor.moneyiq.views.app.transactions.TransactionsFilterView;
import org.bravidor.moneyiq.views.app.transactions.TransactionsSelectionInformationView;
import org.bravidor.moneyiq.views.toolbar.ToolBarDateRangeView;
import org.bravidor.moneyiq.views.toolbar.ToolBarIQ;
import org.bravidor.moneyiq.views.toolbar.ToolbarBudgetInformationView;

import settings.ui.SettingsAdapter;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class MainFragment extends Fragment implements Readiness, Observer {
  private AppBarLayoutIQ appBar;
  private ViewGroup adsFrame;
  private ViewGroup frameWithoutAds;
  private DrawerLayout drawer;
  private com.google.android.material.navigation.NavigationBarView bottomNavigation;
  private LinearLayout navigationDrawer;
  private TabLayout tabLayout;
  private ToolBarDateRangeView dateRangeView;
  private ToolBarIQ toolBar;
  private TransactionsSelectionInformationView selectionView;
  private ToolbarBudgetInformationView budgetInfoView;
  private View topDivider;
  private View bottomDivider;
  private TransactionsFilterView filterView;
  private RecyclerView drawerList;
  /**
   * Built once with the fragment and bound to drawerList in onViewCreated. Event handlers later
   * refresh the list through dispatchDiff.
   */
  private final SettingsAdapter adapter = new SettingsAdapter();
  private MoreMenu moreMenu;
  /**
   * Holds the drawable resource last applied to the fab. It stays 0 until the first updateFab, so
   * that first call always sets an icon.
   */
  private int fabIconRes;
  private FloatingActionButton fab;
  private HostListener hostListener;
  /**
   * The array order fixes the bottom navigation item ids. updateNavigationMenu assigns ids 0, 1,
   * 2… in this order, and onNavigationItemSelected reads the id back as an index into the same
   * array.
   */
  private static final AppSettings.Page pagesNoBudget[] = new AppSettings.Page[] {
      AppSettings.Page.ACCOUNTS,
      AppSettings.Page.CATEGORIES,
      AppSettings.Page.TRANSACTIONS,
      AppSettings.Page.OVERVIEW
  };
  /**
   * Used in place of pagesNoBudget while the budget is enabled. BUDGET is inserted at index 3, so
   * OVERVIEW moves from index 3 to index 4.
   */
  private static final AppSettings.Page pagesWithBudget[] = new AppSettings.Page[] {
      AppSettings.Page.ACCOUNTS,
      AppSettings.Page.CATEGORIES,
      AppSettings.Page.TRANSACTIONS,
      AppSettings.Page.BUDGET,
      AppSettings.Page.OVERVIEW
  };

  /**
   * The host activity implements this when it wants to know that the main views are wired. The
   * callback fires at the end of onViewCreated, and only when AppFlow reported the main flow
   * ready.
   */
  public interface HostListener {
    void onFragmentReady(Fragment mainFragment);
  }

  /**
   * Each view is checked for null because APP_INSETS can arrive while views are still missing.
   * With a top inset of 24 px, the drawer list's top padding becomes 24 plus
   * LayoutHelper.dpToPx[12].
   */
  private void applyInsets() {
    if (appBar != null) {
      appBar.setPadding(0, ScreenUtils.getTopInset(), 0, 0);
    }
    if (drawerList != null) {
      drawerList.setPadding(
          0,
          ScreenUtils.getTopInset() + LayoutHelper.dpToPx[12],
          0,
          ScreenUtils.getBottomInset() + LayoutHelper.dpToPx[12]);
    }
    if (selectionView != null) {
      selectionView.setPadding(0, 0, 0, ScreenUtils.getBottomInset());
    }
  }

  private void showLatestChanges() {
  }

  /**
   * Lets other screens read the bottom padding of the content frame without holding this fragment.
   * The result is 0 when the activity is not ActivityApplicationIQ, when its main fragment is not
   * a MainFragment, or when the view is not yet created.
   */
  public static int getBottomPadding(FragmentActivity activity) {
    if (activity instanceof ActivityApplicationIQ) {
      ActivityApplicationIQ app = (ActivityApplicationIQ) activity;
      Fragment main = app.getMainFragment();
      if (main instanceof MainFragment) {
        MainFragment fragment = (MainFragment) main;
        if (fragment.frameWithoutAds != null) {
          return fragment.frameWithoutAds.getPaddingBottom();
        }
      }
    }
    return 0;
  }

  /**
   * isWideLayout always returns false, so this is always the navigation bar's minimum height plus
   * the bottom system inset.
   */
  public static int getContentInset() {
    return ScreenUtils.getBottomNavMinHeight() + (isWideLayout() ? 0 : ScreenUtils.getBottomInset());
  }

  /**
   * Switches between the two arrays, so the number of tabs (4 or 5) follows
   * AppSettings.isBudgetEnabled at the moment of the call.
   */
  private static AppSettings.Page[] getVisibleTabs() {
    return AppSettings.isBudgetEnabled() ? pagesWithBudget : pagesNoBudget;
  }

  /**
   * Looks up the page fragment by its tag, which is page.toString(); updateFragment adds it under
   * that same tag. With forceCreate false this only looks, and returns null for a page never
   * shown. With true, a missing fragment is built by the page's factory, but it is not yet added
   * to the manager.
   */
  private Fragment getTabFragment(AppSettings.Page page, boolean forceCreate) {
    Fragment fragment = getChildFragmentManager().findFragmentByTag(page.toString());
    if (forceCreate && (fragment == null)) {
      switch (page) {
        case TRANSACTIONS:
          fragment = TransactionsPagerAdapter.newInstance();
          break;
        case ACCOUNTS:
          fragment = AccountsPagerAdapter.newInstance();
          break;
        case CATEGORIES:
          fragment = CategoryTypePagerAdapter.newInstance();
          break;
        case BUDGET:
          fragment = BudgetPagerAdapter.newInstance();
          break;
        case OVERVIEW:
          fragment = OverviewPagerFragment.newInstance();
          break;
      }
    }
    return fragment;
  }

  public static MainFragment newInstance() {
    return new MainFragment();
  }

  private static boolean isWideLayout() {
    return false;
  }

  /**
   * Reports whether the current page is in a modal state: searching or selecting on TRANSACTIONS,
   * edit or budget mode on CATEGORIES and OVERVIEW, edit mode on BUDGET. ACCOUNTS always yields
   * false.
   */
  private boolean isNavigationAllowed() {
    switch (AppSettings.getCurrentPage()) {
      case TRANSACTIONS:
        return (BudgetCore.getSearchMode() == BudgetCore.SearchMode.SEARCH) || TransactionEditor.hasSelection();
      case CATEGORIES:
      case OVERVIEW:
        return BudgetCore.isEditMode() || BudgetCore.isBudgetMode();
      case BUDGET:
        return BudgetCore.isEditMode();
      default:
        return false;
    }
  }

  /**
   * True only when no transaction is open in the editor and the page is in no modal state. For
   * example, selecting transactions makes this false.
   */
  private boolean isDrawerLockable() {
    return (TransactionEditor.getSelected() == null) && !isNavigationAllowed();
  }

  /**
   * The item id is the index assigned by updateNavigationMenu, so it picks the page at that
   * position of the current tab array. When setCurrentPage returns false,
   * APPLICATION_DEFAULT_STATE is fired instead. An id of -1 is rejected before indexing.
   */
  private static boolean onNavigationItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == -1) {
      return false;
    }
    AppSettings.Page[] pages = getVisibleTabs();
    if (!AppSettings.setCurrentPage(pages[id], true)) {
      AppSettings.fireEvent(AppSettings.Event.APPLICATION_DEFAULT_STATE);
    }
    return true;
  }

  /**
   * Only acts with no selection and when findItemForScreen returns an item for TRANSACTIONS.
   * Returning true consumes the long press, so the fab's click listener does not also run.
   * Returning false leaves the press unconsumed.
   */
  private boolean onFabLongClick(View view) {
    if (!TransactionEditor.hasSelection()) {
      Account2 category = BudgetCore.findItemForScreen(null, AppSettings.Page.TRANSACTIONS);
      if (category != null) {
        showDialogFragment(DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.TRANSACTION_NEW, category));
        return true;
      }
    }
    return false;
  }

  private void onMoreButtonClick(View view) {
    moreMenu.show();
  }

  private void showDialogFragment(DialogFragment fragment) {
    // When isResumed() returns false, the dialog is dropped, not deferred.
    if (!isResumed()) {
      return;
    }
    // Uses the child fragment manager with no tag, so these dialogs belong to this fragment rather
    // than to the activity.
    fragment.show(getChildFragmentManager(), null);
  }

  /**
   * Receives clicks from the toolbar buttons, dispatching on the numeric view id.
   */
  private class ToolbarCallback implements ToolBarIQ.ToolBarDelegate {
    @Override
    public boolean shouldShowButton(int id) {
      // Every toolbar button is shown; none is refused.
      return true;
    }

    @Override
    public void onClick(View v) {
      // The ids are the toolbar's own button ids. Ids that match no case, and page cases that
      // match no current page, do nothing.
      int id = v.getId();
      switch (id) {
        case 11:
        case 12:
          getActivity().onBackPressed();
          break;
        case 15:
          switch (AppSettings.getCurrentPage()) {
            case TRANSACTIONS:
              if (TransactionEditor.hasSelection()) {
                showDialogFragment(new DeleteTransactionsDialog());
              }
              break;
          }
          break;
        case 16:
          switch (AppSettings.getCurrentPage()) {
            case ACCOUNTS:
              showDialogFragment(FilterSheetFragment.newInstance(FilterSheetFragment.FilterTarget.ACCOUNTS));
              break;
            case TRANSACTIONS:
              showDialogFragment(FilterSheetFragment.newInstance(FilterSheetFragment.FilterTarget.TRANSACTIONS));
              break;
          }
          break;
        case 18:
          showDialogFragment(BudgetAssistantDialog.newInstance(new MagicListView.MagicTarget(MagicListView.TargetType.PERIOD)));
          break;
        case 19:
          BudgetCore.setBudgetPageIndex(0, false);
          break;
        case 20:
          // Selects everything in view: first the current budget page's transactions sorted under
          // the active filter, then the scheduled ledger's transactions sorted under that filter
          // shifted by the same page index.
          TransactionEditor.addToSelection(BudgetCore.getBudgetPage(BudgetCore.getBudgetPageIndex()).getSorted(BudgetCore.getTransactionFilter()));
          TransactionEditor.addToSelection(BudgetCore.getLedgerFor(BudgetCore.TransactionSource.SCHEDULED).getSorted(TransactionListAdapter.shiftFilter(BudgetCore.getTransactionFilter(), BudgetCore.getBudgetPageIndex())));
          break;
        case 21:
          switch (AppSettings.getCurrentPage()) {
            case TRANSACTIONS:
              if (TransactionEditor.hasSelection()) {
                showDialogFragment(TransactionTimeDialog.newInstance());
              }
              break;
          }
          break;
        case 22:
          TransactionEditor.refreshFilter();
          break;
        case 26:
          BudgetCore.setEditMode(true, true);
          break;
        case 27:
          // Opens the settings drawer whose list this fragment fills in onViewCreated.
          drawer.openDrawer(8388611);
          break;
        case 28:
          showDialogFragment(AccountTypeDialog.newInstance(null));
          break;
        case 30:
          showDialogFragment(FilterSheetFragment.newInstance(FilterSheetFragment.FilterTarget.TRANSACTIONS));
          break;
      }
    }

    @Override
    public void onBalanceClick() {
      // Unlike showDialogFragment, this shows the sheet on the activity's support fragment manager
      // and does not check isResumed first.
      FilterSheetFragment.newInstance(FilterSheetFragment.FilterTarget.ACCOUNTS).show(ViewStyles.unwrapFragmentActivity(getContext()).getSupportFragmentManager(), null);
    }
  }

  /**
   * A popup anchored to the toolbar's more button. It is its own item click listener, and
   * updateToolbar builds a new one whenever the toolbar changes.
   */
  private class MoreMenu extends androidx.appcompat.widget.PopupMenu
      implements androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    MoreMenu(Context context, View view) {
      super(context, view, Gravity.START);
    }

    @Override
    public void show() {
      // The menu is cleared and refilled on every show, so its items always match the page, and on
      // TRANSACTIONS the toolbar type, at the moment it opens.
      Menu menu = getMenu();
      menu.clear();
      switch (AppSettings.getCurrentPage()) {
        case CATEGORIES:
          menu.add(Menu.NONE, 13, Menu.NONE, AppUtils.getStringOrNull(R.string.category_edit_categories));
          // fall through: categories also offer budget editing
        case BUDGET:
          menu.add(Menu.NONE, 12, Menu.NONE, AppUtils.getStringOrNull(R.string.budget_edit_budget));
          break;
        case ACCOUNTS:
          menu.add(Menu.NONE, 14, Menu.NONE, AppUtils.getStringOrNull(R.string.account_add_account));
          break;
        case TRANSACTIONS:
          // Only the selection toolbar adds the date, account and category items. The other
          // transaction toolbars give an empty menu.
          switch (toolBar.getType()) {
            case TRANSACTIONS_SELECTION:
              menu.add(Menu.NONE, 4, Menu.NONE, AppUtils.getStringOrNull(R.string.menu_change_date));
              menu.add(Menu.NONE, 5, Menu.NONE, AppUtils.getStringOrNull(R.string.menu_change_account));
              menu.add(Menu.NONE, 6, Menu.NONE, AppUtils.getStringOrNull(R.string.menu_change_category));
              break;
          }
          break;
      }
      super.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
      // Item ids here are the ones added in show. They share nothing with the toolbar view ids,
      // even where numbers coincide.
      switch (item.getItemId()) {
        case 1:
          return true;
        case 2:
          return true;
        case 3: {
          Account2 inUse = BudgetCore.getHighlightedItem();
          if (inUse != null) {
            // Chooses the dialog from the highlighted item: DeleteCategoryDialog when
            // CategoryRegistry classifies it as a category, DeleteAccountDialog otherwise.
            showDialogFragment(CategoryRegistry.isCategory(inUse) ? DeleteCategoryDialog.newInstance(inUse) : new DeleteAccountDialog());
          }
          break;
        }
        case 4:
          if (TransactionEditor.hasSelection()) {
            showDialogFragment(TransactionTimeDialog.newInstance());
          }
          break;
        case 5:
          if (TransactionEditor.hasSelection()) {
            // Opens the account chooser seeded with the selection's account; case 6 does the same
            // for categories using the selection's source.
            showDialogFragment(DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.ACCOUNT_DESTINATION_CHOOSER, TransactionEditor.getSelectedAccount()));
          }
          break;
        case 6:
          if (TransactionEditor.hasSelection()) {
            showDialogFragment(DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.CATEGORY_DESTINATION_CHOOSER, TransactionEditor.getSelectedSource()));
          }
          break;
        case 9:
          showDialogFragment(new DeleteBudgetDialog());
          break;
        case 12:
          BudgetCore.setBudgetMode(true, true);
          break;
        case 13:
          BudgetCore.setEditMode(true, true);
          break;
        case 14:
          showDialogFragment(AccountTypeDialog.newInstance(null));
          break;
      }
      // Every branch that acts falls through to here, so only ids 1 and 2 report the click as
      // handled.
      return false;
    }
  }

  /**
   * Makes exactly the current page's fragment visible. If that fragment already exists and is
   * showing, nothing is committed. Otherwise one transaction hides every other visible page
   * fragment and either adds the new one or shows the hidden one.
   */
  private void updateFragment() {
    Fragment fragment = getTabFragment(AppSettings.getCurrentPage(), false);
    if ((fragment != null) && !fragment.isHidden()) {
      return;
    }

    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    for (AppSettings.Page id : AppSettings.Page.values()) {
      if (AppSettings.getCurrentPage() != id) {
        Fragment other = getTabFragment(id, false);
        if (other != null && !other.isHidden()) {
          ft.hide(other);
        }
      }
    }

    if (fragment == null) {
      // Adds under the page's tag so later getTabFragment lookups find the same instance instead
      // of creating another.
      ft.add(R.id.container_main, getTabFragment(AppSettings.getCurrentPage(), true), AppSettings.getCurrentPage().toString());
    } else {
      ft.show(fragment);
    }
    // Committed synchronously, so a later lookup in the same pass already sees the change, and
    // with state loss allowed so it does not throw after the activity has saved its state.
    ft.commitNowAllowingStateLoss();
  }

  /**
   * The parameter says whether the change comes from a toolbar transition; only then may hiding
   * the bar be animated.
   */
  private void updateNavigationBar(boolean isToolbarChanged) {
    boolean isPageFound = false;
    AppSettings.Page[] pages = getVisibleTabs();
    // Checks the menu item at the current page's index. This relies on updateNavigationMenu having
    // built one item per visible tab in the same order.
    for (int i = 0; i < pages.length; ++i) {
      if (AppSettings.getCurrentPage() == pages[i]) {
        bottomNavigation.getMenu().getItem(i).setChecked(true);
        isPageFound = true;
        break;
      }
    }
    // The current page is not among the visible tabs, for example BUDGET after the budget was
    // disabled. The page is reset to CATEGORIES and no views are touched here.
    if (!isPageFound) {
      AppSettings.setCurrentPage(AppSettings.Page.CATEGORIES, isToolbarChanged);
      return;
    }

    boolean showNavigation;
    switch (AppSettings.getCurrentPage()) {
      case ACCOUNTS:
        showNavigation = true;
        break;
      case TRANSACTIONS:
        showNavigation = !TransactionEditor.hasSelection();
        break;
      case CATEGORIES:
        showNavigation = !BudgetCore.isEditMode() && !BudgetCore.isBudgetMode();
        break;
      case BUDGET:
        showNavigation = !BudgetCore.isEditMode();
        break;
      case OVERVIEW:
        showNavigation = true;
        break;
      default:
        // Covers a Page value added later without a case here; the five known pages never reach
        // it.
        throw new IncompatibleClassChangeError();
    }
    boolean showTransactionsSelection =
        (AppSettings.getCurrentPage() == AppSettings.Page.TRANSACTIONS) &&
        TransactionEditor.hasSelection();
    // While a selection is shown, the bar is hidden at once rather than animated, so it never
    // slides under the selection view.
    if (showTransactionsSelection) {
      isToolbarChanged = false;
    }

    selectionView.refresh();
    selectionView.setVisibility(showTransactionsSelection ? View.VISIBLE : View.GONE);
    final int navigationBarHeight = ScreenUtils.getBottomNavMinHeight();

    // Only hiding the navigation is animated; showing it is applied at once
    if (showNavigation || !isToolbarChanged) {
      // The 0 or bar-height offset matches what the animation leaves. Visibility and alpha are set
      // too, so a later animated hide starts from a known state.
      bottomNavigation.setTranslationY(showNavigation ? 0 : navigationBarHeight);
      bottomNavigation.setVisibility(showNavigation ? View.VISIBLE : View.GONE);
      bottomNavigation.setAlpha(showNavigation ? 1.0F : 0.0F);
      return;
    }

    boolean isNavVisible = bottomNavigation.getVisibility() == View.VISIBLE;
    // Past the early return, only an animated hide is left; if the bar is already gone there is
    // nothing to animate.
    if (showNavigation == isNavVisible) {
      return;
    }

    ViewPropertyAnimator animator;
    AnimatorListenerAdapter listener;
    if (showNavigation) {
      animator = bottomNavigation.animate().translationY(0).alpha(1.0F).setDuration(400).setInterpolator(new LinearOutSlowInInterpolator());
      listener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
          bottomNavigation.setVisibility(View.VISIBLE);
          bottomNavigation.setTranslationY(navigationBarHeight * 2);
          bottomNavigation.setAlpha(0.0F);
        }
      };
    } else {
      // Hiding slides the bar by twice its minimum height, so a 56 px bar moves 112 px, while
      // fading it out over 400 ms. onAnimationEnd then removes it from layout.
      animator = bottomNavigation.animate().translationY(navigationBarHeight * 2).alpha(0.0F).setDuration(400).setInterpolator(new androidx.interpolator.view.animation.FastOutLinearInInterpolator());
      listener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          bottomNavigation.setVisibility(View.GONE);
        }
      };
    }
    animator.setListener(listener).start();
  }

  /**
   * Only the transactions page shows the fab. With a selection, the icon and description switch to
   * filtering, matching the click handler that refreshes the filter in that case.
   */
  private void updateFab(boolean isToolbarChanged) {
    boolean show;
    String description;
    int fabIcon = R.drawable.fab_ic_add;
    switch (AppSettings.getCurrentPage()) {
      case TRANSACTIONS:
        show = true;
        final boolean hasSelection = TransactionEditor.hasSelection();
        if (hasSelection) {
          description = "Filter";
          fabIcon = R.drawable.toolbar_highlight;
        } else {
          description = "New transaction";
        }
        break;
      default:
        show = false;
        description = "Unknown";
        break;
    }
    fab.setVisibility(show ? View.VISIBLE : View.GONE);

    // The drawable is swapped only when the resource changes, which avoids reloading it from
    // ResourceCache on every toolbar update.
    if (fabIconRes != fabIcon) {
      fabIconRes = fabIcon;
      fab.setImageDrawable(ResourceCache.getDrawable(fabIcon));
    }

    fab.setContentDescription(description);
    // Both tints are reapplied on every call so a PALETTE event recolors the fab even when the
    // icon is unchanged.
    fab.setImageTintList(ColorStateList.valueOf(AppSettings.Palette.accentQuaternary));
    fab.setBackgroundTintList(ColorStateList.valueOf(AppSettings.Palette.fabBackground));
  }

  /**
   * Besides the menu, this colors the app bar and, when AppUtils.supportsRippleColor reports true,
   * the task description shown in the recent apps list.
   */
  private void updateNavigationMenu(boolean isToolbarChanged) {
    final int toolBarColor = AppSettings.Palette.headerTintAlt;
    appBar.set(toolBarColor);
    if (AppUtils.supportsRippleColor()) {
      ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(null,
          null, toolBarColor);
      getActivity().setTaskDescription(td);
    }

    AppSettings.Page[] pages = getVisibleTabs();
    // The menu is rebuilt only when its size differs from the tab count, which happens when the
    // budget is toggled between 4 and 5 pages or on the first call with an empty menu.
    if (pages.length != bottomNavigation.getMenu().size()) {
      bottomNavigation.getMenu().clear();
      for (AppSettings.Page page : pages) {
        StateListDrawable drawable = new StateListDrawable();
        // The checked state is listed first because StateListDrawable uses the first matching
        // state set. The empty set that follows is the fallback for unchecked items.
        drawable.addState(new int[]{android.R.attr.state_checked}, ResourceCache.getDrawable(AppSettings.getPageIcon(page, true)));
        drawable.addState(new int[]{}, ResourceCache.getDrawable(AppSettings.getPageIcon(page, false)));
        // Each item's id is the menu size before it is added, giving ids 0 to n-1 in tab order,
        // the indices onNavigationItemSelected relies on.
        bottomNavigation.getMenu().
            add(Menu.NONE, bottomNavigation.getMenu().size(), Menu.NONE,
                AppSettings.getPageTitle(page)).
            setIcon(drawable);
      }
      bottomNavigation.setLabelVisibilityMode(1);
      // After a rebuild no item is checked, so the bar is re-synced without animation.
      updateNavigationBar(false);
    }
  }

  /**
   * Unlocks the drawer when isDrawerLockable is true and locks it closed otherwise. The lock mode
   * is written only when the current mode disagrees, so repeated calls leave the drawer as it is.
   */
  private void updateDrawerLock() {
    final boolean isDrawerOpen = (drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED);
    final boolean isLockable = isDrawerLockable();
    if (isLockable != isDrawerOpen) {
      drawer.setDrawerLockMode(isLockable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
  }

  private void noOpRefresh() {
  }

  private void updateDrawerAdapter() {
    adapter.dispatchDiff(drawerList);
  }

  private void applyPalette() {
    // As with the drawables, the checked state set must come before the empty fallback, because
    // ColorStateList takes the first match.
    ColorStateList navigationIconTintList = new ColorStateList(
        new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{},
        },
        new int[]{
            AppSettings.Palette.balanceColorMute,
            AppSettings.Palette.dialogTitleColor
        });

    ColorStateList navigationTextTintList = new ColorStateList(
        new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{},
        },
        new int[]{
            AppSettings.Palette.dialogTitleColor,
            AppSettings.Palette.listValueColor
        });

    bottomNavigation.setItemIconTintList(navigationIconTintList);
    bottomNavigation.setItemTextColor(navigationTextTintList);
    bottomNavigation.setBackgroundColor(AppSettings.Palette.listSubtitleColor);
    bottomNavigation.setItemRippleColor(ColorStateList.valueOf(AppSettings.Palette.listDivider));
    bottomNavigation.setItemActiveIndicatorColor(ColorStateList.valueOf(AppSettings.Palette.balanceColorDim));
    // Label styles are sized for the tab count: the NavigationBar4 styles for 4 tabs and the
    // NavigationBar5 styles for 5.
    bottomNavigation.setItemTextAppearanceActive(getVisibleTabs().length == 4 ? R.style.AppTextAppearance_NavigationBar4_Active : R.style.AppTextAppearance_NavigationBar5_Active);
    bottomNavigation.setItemTextAppearanceInactive(getVisibleTabs().length == 4 ? R.style.AppTextAppearance_NavigationBar4 : R.style.AppTextAppearance_NavigationBar5);

    if (topDivider != null) {
      topDivider.setBackgroundColor(AppSettings.Palette.cardColor);
      bottomDivider.setBackgroundColor(AppSettings.Palette.primaryFaint);
    }
    adsFrame.setBackgroundColor(AppSettings.Palette.cardColor);
    navigationDrawer.setBackgroundColor(AppSettings.Palette.cardColor);
    drawerList.setBackgroundColor(AppSettings.Palette.statusBarTone);

    tabLayout.setClipToPadding(false);
    tabLayout.setTabMode(TabLayout.MODE_AUTO);
    tabLayout.setInlineLabel(true);
    tabLayout.setBackgroundColor(Color.TRANSPARENT);
    tabLayout.setTabRippleColor(ColorStateList.valueOf(AppSettings.Palette.listDivider));
    tabLayout.setUnboundedRipple(true);
    tabLayout.setTabTextColors(AppSettings.Palette.listValueColor, AppSettings.Palette.accentPrimary);
    tabLayout.setTabIconTint(new ColorStateList(new int[][]{
        new int[]{android.R.attr.state_selected},
        new int[]{},
    }, new int[]{
        AppSettings.Palette.accentPrimary,
        AppSettings.Palette.listValueColor,
    }));
    tabLayout.setSelectedTabIndicatorColor(AppSettings.Palette.accentPrimary);
  }

  /**
   * Configures the app bar for the current page and mode. The checks run in priority order: search
   * beats selection on TRANSACTIONS, and edit mode beats budget mode on CATEGORIES. It ends by
   * updating the drawer lock and the fab, so every caller of this method refreshes both.
   */
  private void updateToolbar(boolean isToolbarChanged) {
    final int toolBarColorDark = AppSettings.Palette.dialogTitleColor;
    final int toolBarColorLight = AppSettings.Palette.listValueColor;
    switch (AppSettings.getCurrentPage()) {
      case ACCOUNTS:
        toolBar.setType(ToolBarIQ.ToolBarType.APP_ACCOUNTS, null, isToolbarChanged);
        break;
      case TRANSACTIONS:
        if (BudgetCore.getSearchMode() == BudgetCore.SearchMode.SEARCH) {
          toolBar.setType(ToolBarIQ.ToolBarType.TRANSACTIONS_SEARCH, null, isToolbarChanged);
        } else if (TransactionEditor.hasSelection()) {
          toolBar.setType(ToolBarIQ.ToolBarType.TRANSACTIONS_SELECTION, null, isToolbarChanged);
        } else {
          toolBar.setType(ToolBarIQ.ToolBarType.APP_TRANSACTIONS, null, isToolbarChanged);
        }
        break;
      case CATEGORIES:
        if (BudgetCore.isEditMode()) {
          toolBar.setType(ToolBarIQ.ToolBarType.CATEGORIES_EDIT, null, isToolbarChanged);
        } else if (BudgetCore.isBudgetMode()) {
          toolBar.setType(ToolBarIQ.ToolBarType.CATEGORIES_BUDGET, null, isToolbarChanged);
        } else {
          toolBar.setType(ToolBarIQ.ToolBarType.APP_CATEGORIES, null, isToolbarChanged);
        }
        break;
      case BUDGET:
        toolBar.setType(ToolBarIQ.ToolBarType.APP_BUDGET, null, isToolbarChanged);
        break;
      case OVERVIEW:
        toolBar.setType(ToolBarIQ.ToolBarType.APP_OVERVIEW, null, isToolbarChanged);
        break;
    }

    toolBar.updateTitleAndTint(toolBarColorDark, toolBarColorLight, isToolbarChanged);

    boolean showTabs;
    switch (AppSettings.getCurrentPage()) {
      case ACCOUNTS:
        showTabs = true;
        break;
      case CATEGORIES:
        showTabs = BudgetCore.isEditMode();
        break;
      default:
        showTabs = false;
        break;
    }
    // The tabs and the date range share one slot. The hidden view is made INVISIBLE rather than
    // GONE, so the app bar keeps its height while the two trade places.
    if (showTabs) {
      tabLayout.setVisibility(View.VISIBLE);
      dateRangeView.setVisibility(View.INVISIBLE);
    } else {
      tabLayout.setVisibility(View.INVISIBLE);
      dateRangeView.updateRange(AppSettings.Palette.balanceColorDim, AppSettings.Palette.balanceColorMute);
      dateRangeView.setVisibility(BudgetCore.isEditMode() ?
          View.INVISIBLE : View.VISIBLE);
    }

    // The more button belongs to the toolbar type just set, so the popup is rebuilt against the
    // new anchor. It stays null when this toolbar has no more button, and refreshMoreMenu then
    // does nothing.
    moreMenu = null;
    View toolbarMenu = toolBar.getButtonMore();
    if (toolbarMenu != null) {
      moreMenu = new MoreMenu(getContext(), toolbarMenu);
      moreMenu.setOnMenuItemClickListener(moreMenu);
      toolbarMenu.setOnClickListener(MainFragment.this::onMoreButtonClick);
      toolbarMenu.setOnTouchListener(moreMenu.getDragToOpenListener());
    }

    boolean filterVisible = false;
    // Any running fade from updateFilterVisibility is cancelled first, so its listener cannot
    // override the state set here.
    filterView.animate().cancel();
    switch (AppSettings.getCurrentPage()) {
      case TRANSACTIONS:
        if (BudgetCore.hasTransactionFilter()) {
          filterView.set(BudgetCore.getTransactionFilter());
          filterView.setAlpha(1);
          filterView.setVisibility(View.VISIBLE);
          filterVisible = true;
        }
    }
    if (!filterVisible) {
      filterView.setVisibility(View.GONE);
    }

    if (AppSettings.getCurrentPage() == AppSettings.Page.BUDGET) {
      // If the report page index is negative, updateInfo is never called and the view stays gone.
      // Otherwise it shows only when updateInfo returns true.
      budgetInfoView.setVisibility((BudgetCore.getReportPage() < 0) ||
          !budgetInfoView.updateInfo() ? View.GONE : View.VISIBLE);
    } else {
      budgetInfoView.setVisibility(View.GONE);
    }

    updateDrawerLock();
    updateFab(isToolbarChanged);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The budget period is recomputed on every resume, because it can change while the app sits in
    // the background.
    BudgetCore.refreshPeriod();
    if (TypefaceManager.setFlagAndApply(AppSettings.Flag.LATEST_CHANGES_DIALOG, false)) {
      showLatestChanges();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    // Closing the drawers on stop means the screen does not come back with the drawer open.
    drawer.closeDrawers();
    super.onStop();
  }

  @Override
  public void onViewCreated(View view, Bundle state) {
    super.onViewCreated(view, state);
    // Without the main flow ready, no views are bound and no observer is registered, so every
    // field set below stays null and update() never runs.
    if (!AppFlow.isMainReady()) {
      return;
    }
    TypefaceManager.addObserver(this);
    bottomNavigation = view.findViewById(R.id.bottom_navigation_bar);
    navigationDrawer = view.findViewById(R.id.navigation_drawer_layout);
    drawerList = view.findViewById(R.id.navigation_drawer_list);
    adsFrame = view.findViewById(R.id.frame_with_ads);
    frameWithoutAds = view.findViewById(R.id.frame_without_ads);
    appBar = view.findViewById(R.id.appbar);
    tabLayout = view.findViewById(R.id.appbar_tabs);
    filterView = view.findViewById(R.id.filter);
    dateRangeView = view.findViewById(R.id.appbar_range);
    selectionView = view.findViewById(R.id.transactions_selection_view);
    budgetInfoView = view.findViewById(R.id.to_be_budgeted);
    budgetInfoView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
          // Only when the projected income for the report page is zero does this fire
          // BUDGET_DESTINATION_VALUE for the first category returned by getCategoryList. update()
          // answers that event with the budget value sheet. An empty list does nothing.
          if (CommonUtils.isZero(BudgetCore.computeProjectedTotal(
              BudgetCore.getReportPage(), BudgetCore.SummaryType.INCOME))) {
            ArrayList<Account2> categories = BudgetCore.getCategoryList(
                false,
                true,
                false);
            if (!categories.isEmpty()) {
              AppSettings.notifyWithValue(AppSettings.Event.BUDGET_DESTINATION_VALUE, categories.get(0));
            }
          }
        }
    });
    bottomNavigation.setOnItemSelectedListener(MainFragment::onNavigationItemSelected);
    applyInsets();

    androidx.appcompat.app.AppCompatActivity activity =
        (androidx.appcompat.app.AppCompatActivity) getActivity();
    toolBar = view.findViewById(R.id.toolbar);
    toolBar.setDelegate(new ToolbarCallback());

    drawer = view.findViewById(R.id.drawer_layout);
    drawer.setContentDescription("Settings");

    fab = view.findViewById(R.id.fab);
    fab.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
      @Override
      public void onDebouncedClick(View v) {
        // With a selection, the fab acts as a filter button, matching the icon and description
        // updateFab sets.
        if (TransactionEditor.hasSelection()) {
          TransactionEditor.refreshFilter();
        } else {
          AccountFilter filter = BudgetCore.getTransactionFilter();
          Account2 category = filter.getSingleCategory();
          Account2 account = filter.getSingleAccount();
          // When an account filter leaves exactly one account, that account fills the gap. If no
          // account was filtered it becomes the account. If an account but no category was
          // filtered, the earlier account is treated as the category and the sole account takes
          // its place.
          if (BudgetCore.hasAccountFilter()) {
            ArrayList<? extends Account2> accounts = BudgetCore.getAccountsSorted();
            if (accounts.size() == 1) {
              if (account == null) {
                account = accounts.get(0);
              } else if (category == null) {
                category = account;
                account = accounts.get(0);
              }
            }
          }
          // With a known category the transaction is created directly with a zero amount. The
          // account falls back to findItemForScreen when none was found. Otherwise the chooser opens
          // with the account, which may be null.
          if (category != null) {
            TransactionEditor.createTransaction(null, (account != null) ? account :
                BudgetCore.findItemForScreen(category, AppSettings.Page.TRANSACTIONS), category, 0L);
          } else {
            showDialogFragment(
                DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.TRANSACTION_NEW, account));
          }
        }
      }
    });
    fab.setOnLongClickListener(MainFragment.this::onFabLongClick);

    drawerList.setLayoutManager(new SmoothScrollLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    drawerList.setClipToPadding(false);
    drawerList.setAdapter(adapter);
    adapter.refresh();

    // Adds the current page fragment on a fresh start. Two calls below, a second updateFragment
    // finds it already visible and returns, while after a restore that second call re-shows the
    // page fragment the manager brought back.
    if (state == null) {
      updateFragment();
    }
    applyPalette();
    updateToolbar(false);
    // The menu must exist before updateNavigationBar calls getItem on it; on the first pass this
    // call builds the items and checks the current one.
    updateNavigationMenu(false);
    updateFragment();
    updateNavigationBar(false);
    // Called last so the host sees a fragment whose toolbar, navigation and page fragment are
    // already set up.
    if (hostListener != null) {
      hostListener.onFragmentReady(this);
    }
  }

  public TabLayout getTabLayout() {
    return tabLayout;
  }

  /**
   * Returns true, having closed the drawer, only when the start drawer was open. It returns false
   * when the drawer is closed or the view was never bound.
   */
  @Override
  public boolean isReady() {
    if ((drawer != null) && drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
      return true;
    }
    return false;
  }

  /**
   * Rebuilds the items for the current page and shows the popup again, so an open menu picks up
   * new state.
   */
  public void refreshMoreMenu() {
    if (moreMenu != null) {
      moreMenu.show();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof HostListener) {
      hostListener = (HostListener) context;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Shows or hides the filter chip on the transactions page only. Without animation the final
   * visibility and alpha are applied at once. With animation the chip fades in over 400 ms from
   * alpha 0, or fades out over 300 ms.
   */
  void updateFilterVisibility(boolean animated) {
    if (AppSettings.getCurrentPage() != AppSettings.Page.TRANSACTIONS) {
      return;
    }
    ViewPropertyAnimator animator;
    AnimatorListenerAdapter listener;
    if (BudgetCore.hasTransactionFilter()) {
      filterView.set(BudgetCore.getTransactionFilter());
      // A running fade-out is cancelled before the visibility check, so a filter set again
      // mid-hide is not left hidden by that fade.
      filterView.animate().cancel();
      if (filterView.getVisibility() == View.VISIBLE) {
        return;
      }

      if (!animated) {
        filterView.setVisibility(View.VISIBLE);
        filterView.setAlpha(1);
        return;
      }

      animator = filterView.animate().alpha(1.0F).setDuration(400).setInterpolator(new LinearOutSlowInInterpolator());
      listener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
          // Starts from alpha 0 only when the chip was not yet visible, so the fade begins from
          // transparent rather than from the last alpha.
          if (filterView.getVisibility() != View.VISIBLE) {
            filterView.setVisibility(View.VISIBLE);
            filterView.setAlpha(0);
          }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          if (filterView.getVisibility() == View.VISIBLE) {
            filterView.setAlpha(1);
          }
        }
      };
    } else {
      if (filterView.getVisibility() == View.GONE) {
        return;
      }
      if (!animated) {
        filterView.setVisibility(View.GONE);
        return;
      }
      animator = filterView.animate().alpha(0.0F).setDuration(300).setInterpolator(new androidx.interpolator.view.animation.FastOutLinearInInterpolator());
      listener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          filterView.setVisibility(View.GONE);
        }
        @Override
        public void onAnimationCancel(Animator animation) {
          // A cancelled fade-out leaves the chip INVISIBLE rather than GONE.
          filterView.setVisibility(View.INVISIBLE);
        }
      };
    }
    animator.setListener(listener).start();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated without attaching; the fragment manager adds the view to the container, which here
    // only supplies layout parameters.
    return inflater.inflate(R.layout.activity_application_iq, container, false);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void update(Observable obs, Object arg) {
    // Both casts assume the event bus is a TypefaceManager.EventBus posting an AppSettings.Event.
    // Any other observable or argument throws ClassCastException.
    TypefaceManager.EventBus o = (TypefaceManager.EventBus)obs;
    AppSettings.Event event = (AppSettings.Event)arg;
    switch (event) {
      case CONNECTION_SYNC_TIME:
      case CONNECTION_SYNCED:
        // Passes whether the sync completed, then pushes the resulting drawer list changes.
        adapter.consumeDirty(event == AppSettings.Event.CONNECTION_SYNCED);
        adapter.dispatchDiff(drawerList);
        break;
      case FLAGS:
        updateToolbar(false);
        updateNavigationMenu(false);
        break;
      case REPORT_PAGE: {
        // Cases that unbox getLastData() as a boolean need the event to have carried a Boolean; a
        // null or another type throws.
        boolean showTransactionsSelection1 = (boolean)o.getLastData();
        updateToolbar(showTransactionsSelection1);
        updateNavigationMenu(showTransactionsSelection1);
        break;
      }
      case APP_INSETS:
        applyInsets();
        break;
      case REGISTRATION_OK:
      case PROFILE:
      case PARAMS:
      case SETTINGS:
      case SECURITY_CODE_CHANGED:
      case PARAMS_ORDERS:
        noOpRefresh();
        updateDrawerAdapter();
        break;
      case PARAMS_CURRENCY_FORMAT:
      case CURRENCIES_CHANGED:
      case ACCOUNTS_ORDER:
      case ACCOUNT_CHANGED:
      case ACCOUNT_DELETED:
      case ACCOUNT_ADDED:
      case LOCK_FEATURE:
      case SALE:
      case LANGUAGE:
        updateToolbar(true);
        updateNavigationMenu(true);
        noOpRefresh();
        updateDrawerAdapter();
        break;
      case APPLICATION: {
        boolean isToolbarChanged = (boolean)o.getLastData();
        // The page fragment is switched first. Then the menu is built before updateNavigationBar
        // checks an item in it.
        updateFragment();
        updateNavigationMenu(isToolbarChanged);
        updateToolbar(isToolbarChanged);
        updateNavigationBar(isToolbarChanged);
        break;
      }
      case PALETTE:
        adapter.refreshWithoutAnimation(drawerList);
        applyPalette();
        updateNavigationMenu(false);
        updateToolbar(false);
        updateFab(false);
        noOpRefresh();
        updateDrawerAdapter();
        break;
      case REPORT_PERIOD:
        updateToolbar(false);
        updateNavigationMenu(true);
        break;
      case CURRENCY_DEFAULT:
        // The default currency is copied into the edited account only while the START_BALANCE hint
        // is active and AccountManager is editing.
        if (AppSettings.isHintActive(AppSettings.HintStage.START_BALANCE)) {
          if (AccountManager.isEditing()) {
            AccountManager.setEditedCurrency(CurrencyUtils.getSelectedCurrency());
          }
        }
        break;
      case TRANSACTION_EDIT_STARTED:
        // Opens the plain transaction sheet when isNoOriginal reports true and the actions sheet
        // otherwise. Then it falls through, so the drawer lock is refreshed for both start and
        // finish.
        showDialogFragment(DestinationSheetFragment.newInstance(TransactionEditor.isNoOriginal() ?
            DestinationSheetFragment.Mode.TRANSACTION : DestinationSheetFragment.Mode.TRANSACTION_ACTIONS,
            null));
        // fall through
      case TRANSACTION_EDIT_FINISHED:
        updateDrawerLock();
        break;
      case DESTINATIONS_BUDGET_MODE:
      case TRANSACTION_SELECTION_MODE:
      case DESTINATIONS_EDIT_MODE: {
        boolean isToolbarChanged = (boolean)o.getLastData();
        updateToolbar(isToolbarChanged);
        updateNavigationBar(isToolbarChanged);
        updateNavigationMenu(isToolbarChanged);
        updateFab(isToolbarChanged);
        break;
      }
      case TRANSACTION_SELECTION: {
        boolean isToolbarChanged = (boolean)o.getLastData();
        updateNavigationMenu(isToolbarChanged);
        updateToolbar(isToolbarChanged);
        updateNavigationBar(isToolbarChanged);
        break;
      }
      case TRANSACTIONS_DELETED:
      case TRANSACTIONS_CHANGED:
      case TRANSACTION_DELETED:
      case TRANSACTION_ADDED:
      case TRANSACTION_ADDED_BY_USER:
        updateToolbar(true);
        break;
      case CATEGORY_DELETED:
      case CATEGORY_CHANGED:
      case CATEGORY_ADDED:
        updateToolbar(true);
        break;
      case CATEGORIES_MODE: {
        boolean editorModeVisible = (boolean)o.getLastData();
        updateNavigationMenu(editorModeVisible);
        updateToolbar(editorModeVisible);
        break;
      }
      case CATEGORIES_DESTINATION_ACTIONS:
        showDialogFragment(DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.CATEGORY_DESTINATION_ACTIONS, (Account2)o.getLastData()));
        break;
      case ACCOUNT_ACTIONS:
        showDialogFragment(DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.ACCOUNT_ACTIONS, (Account2)o.getLastData()));
        break;
      case BUDGET_DESTINATION_VALUE:
        showDialogFragment(DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.BUDGET_DESTINATION_VALUE, (Account2)o.getLastData()));
        break;
      case BUDGET_DESTINATION_VALUE_CHILD:
        showDialogFragment(DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.BUDGET_DESTINATION_VALUE_CHILD, (Account2)o.getLastData()));
        break;
      case REPORT_DESTINATION_ACTIONS:
        showDialogFragment(DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.OVERVIEW_DESTINATION_ACTIONS, (Account2)o.getLastData()));
        break;
      case BUDGET_DESTINATION_ACTIONS:
        showDialogFragment(DestinationSheetFragment.newInstance(DestinationSheetFragment.Mode.BUDGET_DESTINATION_ACTIONS, (Account2)o.getLastData()));
        break;
      case OVERVIEW_BUDGET:
        updateToolbar(true);
        break;
      case FILTER_ACCOUNTS:
        updateToolbar(false);
        updateNavigationMenu(false);
        noOpRefresh();
        break;
      case TRANSACTIONS_SEARCH: {
        // Search changes are ignored off the transactions page, because the toolbar there shows no
        // search state.
        if (AppSettings.getCurrentPage() != AppSettings.Page.TRANSACTIONS) {
          break;
        }
        boolean isToolbarChanged = (boolean)o.getLastData();
        updateToolbar(isToolbarChanged);
        break;
      }
      case FILTER_HIGHLIGHT: {
        boolean isToolbarChanged = (boolean)o.getLastData();
        updateToolbar(isToolbarChanged);
        updateNavigationBar(isToolbarChanged);
        // Filter changes update the chip without animation; only other callers of
        // updateFilterVisibility pass true.
        updateFilterVisibility(false);
        break;
      }
      case FILTER_TRANSACTIONS:
        if (AppSettings.getCurrentPage() != AppSettings.Page.TRANSACTIONS) {
          break;
        }
        boolean isToolbarChanged = (boolean)o.getLastData();
        updateToolbar(isToolbarChanged);
        updateFilterVisibility(false);
        break;
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Unregisters the observer when the view goes, so events do not reach this fragment after its
    // views are released.
    TypefaceManager.removeObserver(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
