/*
 * Hosts the main screen: a toolbar, an app bar with a balance view and income/expense tabs, a
 * bottom navigation bar, a floating add button, a navigation drawer with settings and profile
 * lists, and a container where the fragment of the current DM.ApplicationPage is shown. Setup in
 * d(Bundle) finds the views, wires their listeners and registers a DataObserver with DM. From then
 * on, each DM update type refreshes the parts it concerns: toolbar type, theme colours, bottom bar
 * selection and visibility, drawer lock and the fab. Shared state is read rather than stored: the
 * page comes from DM.getPage(), edit mode from IQOverview and selection mode from IQTransactions.
 * Tab taps only call DM.setPage; the fragment swap happens in showCurrentPage, which the
 * APPLICATION update case calls. The two bottom sheets are attached in f() and detached in g(),
 * and h() removes the observer and the drawer listeners.
 */
package org.bravidor.moneyiq.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ay;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.ActivityMoneyIQ;
import org.bravidor.moneyiq.ActivityRegistration;
import org.bravidor.moneyiq.ActivitySettings;
import org.bravidor.moneyiq.data.Amounts;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.DataExporter;
import org.bravidor.moneyiq.data.Destination;
import org.bravidor.moneyiq.data.IQ;
import org.bravidor.moneyiq.data.IQAccount;
import org.bravidor.moneyiq.data.IQAccounts;
import org.bravidor.moneyiq.data.IQCategories;
import org.bravidor.moneyiq.data.IQCurrencies;
import org.bravidor.moneyiq.data.IQOverview;
import org.bravidor.moneyiq.data.IQPremium;
import org.bravidor.moneyiq.data.IQTransactions;
import org.bravidor.moneyiq.fragments.accounts.FragmentAccounts;
import org.bravidor.moneyiq.fragments.budget.FragmentBudget;
import org.bravidor.moneyiq.helpers.DeviceUtils;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Settings;
import org.bravidor.moneyiq.helpers.ViewAnimator;
import org.bravidor.moneyiq.registration.BillingManager;
import org.bravidor.moneyiq.views.account.AppBarLayoutIQ;
import org.bravidor.moneyiq.views.account.DialogAccountAction;
import org.bravidor.moneyiq.views.account.DialogBudgetMagic;
import org.bravidor.moneyiq.views.account.DialogCategoryAction;
import org.bravidor.moneyiq.views.account.DialogOptions;
import org.bravidor.moneyiq.views.account.DialogSelectionActions;
import org.bravidor.moneyiq.views.account.DialogStartBalance;
import org.bravidor.moneyiq.views.account.ListDividerDecoration;
import org.bravidor.moneyiq.views.account.SettingsAdapter;
import org.bravidor.moneyiq.views.account.SimpleCalculator;
import org.bravidor.moneyiq.views.budget.BudgetItemBudgetView;
import org.bravidor.moneyiq.views.budget.DragDropController;
import org.bravidor.moneyiq.views.budget.DragDropHost;
import org.bravidor.moneyiq.views.transaction.DialogTransactionDate;
import org.bravidor.moneyiq.views.transaction.FabController;
import org.bravidor.moneyiq.views.transaction.TransactionLayout;
import org.bravidor.moneyiq.views.transaction.accounts.DialogMoveTransactions;
import org.bravidor.moneyiq.widgets.NavigationHeaderUser;
import org.bravidor.moneyiq.widgets.ToolBarBalanceView;
import org.bravidor.moneyiq.widgets.ToolBarIQ;
import org.bravidor.moneyiq.widgets.ToolBarRemoveView;
import org.bravidor.moneyiq.widgets.ViewButtonsTabs;

/**
 * Back presses reach this fragment through BackHandler, and drag events from the budget views
 * through DragDropController.Listener; DragDropHost lets a page hand over its controller so the
 * remove view can follow drags.
 */
@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class FragmentMain extends Fragment implements BackHandler, DragDropController.Listener, DragDropHost {

    // Tab kinds of the bottom navigation bar; every kind except EMPTY maps to a DM.ApplicationPage
    // in toApplicationPage, and EMPTY is in neither page array used here.
    public enum PageType {
        ACCOUNTS,
        CATEGORIES,
        HISTORY,
        EMPTY,
        REPORTS,
        BUDGET
    }

    private ToolBarIQ toolBar;
    private ToolBarBalanceView balanceView;
    private ToolBarRemoveView removeView;
    private ViewButtonsTabs tabsBar;
    private OptionsPopupMenu optionsMenu;
    private CoordinatorLayout bottomBar;
    private AHBottomNavigation bottomNavigation;
    private DrawerLayout drawerLayout;
    private android.support.v7.app.b_2 drawerToggle;
    private AppBarLayoutIQ appBar;
    private RecyclerView settingsList;
    private RecyclerView profileList;
    private ListDividerDecoration listDecoration;
    private LinearLayout navLayout;
    private NavigationHeaderUser navHeader;
    private FabController fabController;
    private FloatingActionButton fab;
    // Resource id of the icon now on the fab; it starts at 0, so the first updateFab call always
    // builds a drawable, and later calls rebuild only when the wanted icon changes.
    private int fabIconRes;
    // True while the drawer shows the profile list instead of the settings list; flipped by the
    // header click and reset by back handling, then applied by toggleProfile.
    private boolean profileShown;
    private DrawerLayout.c drawerListener;
    // Final sheets created with the fragment; they are attached to the host's views in f() and
    // detached in g(), so they only act between those two calls.
    private final BottomSheetActions bottomSheet = new BottomSheetActions();
    private final TransactionSheet transactionSheet = new TransactionSheet();
    private DragDropController dragDropController;
    private SettingsAdapter settingsAdapter = new SettingsAdapter(true);
    private SettingsAdapter profileAdapter = new SettingsAdapter(true);
    // The only MaterialDialog tracked here; showDialog replaces it and dismissDialog closes it, so
    // at most one such dialog is kept open.
    private MaterialDialog dialog;

    // Cached page fragments, filled lazily by getPageFragment either from the child fragment
    // manager by tag or by creating a new instance.
    private Fragment accountsFragment;
    private Fragment categoriesFragment;
    private Fragment historyFragment;
    private Fragment budgetFragment;
    private Fragment reportsFragment;

    private com.a.a.c backHandler;
    // Set in a(Context) only when the context implements PageFragmentListener; d(Bundle) calls it
    // once setup is done.
    private PageFragmentListener pageListener;
    private boolean closeDrawerOnResume;

    // Receives this fragment once its views, listeners and first page are set up, so the listener
    // can rely on a fully built screen.
    public interface PageFragmentListener {
        void onPageReady(Fragment fragment);
    }

    // Registered with DM in d(Bundle) and removed in h(); all reactions to data changes go through
    // its update method.
    private final DataObserver dataObserver = new DataObserver();

    @NonNull
    public static FragmentMain newInstance() {
        return new FragmentMain();
    }

    // bottom sheet callback bound to a destination, or to the highlighted one when none is given
    private class DestinationActions implements BottomSheetActions.Callback {

        /**
         * Explicit target of the sheet; null means the sheet works on whatever IQOverview reports
         * as the actions destination at the time of each call.
         */
        private Destination destination;

        DestinationActions(@Nullable Destination dest) {
            destination = dest;
        }

        @Override
        public boolean isActive() {
            // Active while either an explicit destination is bound or IQOverview still has an
            // actions destination; when both are null the sheet has nothing to act on.
            return destination != null || IQOverview.getActionsDestination() != null;
        }

        @Nullable
        @Override
        public Destination getDestination() {
            // The bound destination wins over the highlighted one; e.g. a callback built with
            // account A returns A even if another destination is highlighted.
            return destination != null ? destination : IQOverview.getActionsDestination();
        }

        @Nullable
        @Override
        public SimpleCalculator.Listener getCalculatorListener() {
            return null;
        }

        @Override
        public void onShow() {}

        /**
         * When active, clears the binding, leaves actions mode and hides the sheet, returning true
         * so the caller treats the cancel as handled; an inactive callback returns false and
         * leaves the sheet alone.
         */
        @Override
        public boolean onCancel(BottomSheetActions sheet) {
            if(isActive()) {
                destination = null;
                IQOverview.setActionsMode(false);
                sheet.hide();
                return true;
            }
            return false;
        }
    }

    // Popup anchored at the toolbar's options button; updateToolBar builds a new one each time the
    // toolbar changes and registers the menu as its own item listener.
    private class OptionsPopupMenu extends ay implements ay.b_2 {
        OptionsPopupMenu(Context context, @NonNull View anchor) {
            super(context, anchor, Gravity.START);
        }

        /**
         * Dispatches by item id: 1 and 2 return true with no action, 3 and 4 open a dialog for the
         * selected destination, 5 opens DialogOptions, and 8 and 9 enter edit mode; any dialog
         * built here is handed to the child fragment manager and false is returned.
         */
        @Override
        public boolean a(MenuItem item) {
            android.support.v4.app.i dialogFragment;
            Destination destination;
            switch (item.getItemId()) {
                case 1:
                case 2:
                    return true;
                case 3:
                    destination = IQOverview.getSelectedDestination();
                    // Without a selected destination there is nothing to delete, so the item is
                    // left unhandled and no dialog is built.
                    if (destination == null) return false;
                    if (IQCategories.isCategory(destination))
                        dialogFragment = DialogCategoryAction.newInstance(destination,
                                IQCategories.FinishEditType.DELETE);
                    else
                        dialogFragment = DialogAccountAction.newInstance(destination,
                                IQAccounts.FinishEditType.DELETE);
                    break;
                case 4:
                    destination = IQOverview.getSelectedDestination();
                    if (destination == null) return false;
                    // Categories and accounts use separate dialogs and separate FinishEditType
                    // enums, so the destination kind picks both; an archived destination gets
                    // RESTORE, any other gets ARCHIVE.
                    if (IQCategories.isCategory(destination))
                        dialogFragment = DialogCategoryAction.newInstance(destination,
                                destination.isArchived()
                                        ? IQCategories.FinishEditType.RESTORE
                                        : IQCategories.FinishEditType.ARCHIVE);
                    else
                        dialogFragment = DialogAccountAction.newInstance(destination,
                                destination.isArchived()
                                        ? IQAccounts.FinishEditType.RESTORE
                                        : IQAccounts.FinishEditType.ARCHIVE);
                    break;
                case 5:
                    dialogFragment = new DialogOptions();
                    break;
                case 8:
                case 9:
                    // Both edit items enter the same IQOverview edit mode; the page decides
                    // whether categories or budget are edited.
                    IQOverview.setEditMode(true, true);
                    return false;
                default:
                    return false;
            }
            dialogFragment.a(childFragmentManager(), null);
            return false;
        }

        @Override
        public void c() {
            // The menu is cleared before each rebuild, so repeated opening never stacks duplicate
            // items; only CATEGORIES and BUDGET get an entry, other pages open an empty menu.
            Menu menu = b();
            menu.clear();
            switch (DM.getPage()) {
                case CATEGORIES:
                    menu.add(0, 9, 0, H.getString(org.bravidor.moneyiq.R.string.category_edit_categories));
                    break;
                case BUDGET:
                    menu.add(0, 8, 0, H.getString(org.bravidor.moneyiq.R.string.budget_edit_budget));
                    break;
                default:
                    break;
            }
            super.c();
        }
    }

    // Routes toolbar button clicks by view id; several ids act only on the HISTORY page or only in
    // selection mode and are ignored elsewhere.
    private class ToolBarClickListener implements ToolBarIQ.ButtonClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case 15:
                    switch (DM.getPage()) {
                    case HISTORY:
                        if (IQTransactions.isSelectionMode()) {
                            new DialogSelectionActions().a(childFragmentManager(), null);
                        }
                        break;
                    }
                    break;
                case 27:
                    // Opens settings on page 0, using RESULT_OK_ACTIONS as the request code.
                    Intent intent = new Intent(l(), ActivitySettings.class);
                    intent.putExtra("page", 0);
                    H.startActivityForResult(m(), intent, RESULT_OK_ACTIONS);
                    break;
                case 11:
                    IQOverview.setEditMode(true, true);
                    break;
                case 12:
                    m().finish();
                    break;
                case 17:
                    DialogBudgetMagic.newInstance(SimpleCalculator.Type.BUDGET, null).a(childFragmentManager(), null);
                    break;
                case 18:
                    IQOverview.addDestination(IQOverview.getSelectedDestination());
                    break;
                case 19:
                    // Resets the period shift to 0; refreshTheme then shows the app bar in the
                    // undimmed primary colour, since only shift 0 gets it.
                    IQOverview.setPeriodShift(0, true);
                    break;
                case 20:
                    // Builds a transaction filter from the period at the current shift combined
                    // with the current overview filter and shows transactions matching it.
                    IQTransactions.showFiltered(IQOverview.getPeriod(Integer.valueOf(IQOverview.getPeriodShift()))
                            .createFilter(IQOverview.getFilter()));
                    break;
                case 21:
                    switch (DM.getPage()) {
                    case HISTORY:
                        if (IQTransactions.isSelectionMode())
                            DialogTransactionDate.newInstance().a(childFragmentManager(), null);
                        break;
                    }
                    break;
                case 22:
                    IQTransactions.editSelection();
                    break;
                case 23:
                    switch (DM.getPage()) {
                    case HISTORY:
                        // Moves the current selection; the EditSource tells the dialog the
                        // transactions come from the selection.
                        DialogMoveTransactions.newInstance(
                                IQAccounts.EditSource.TRANSACTIONS_FROM_SELECTION,
                                IQTransactions.getSelection()).a(childFragmentManager(), null);
                        break;
                    }
                    break;
            }
        }

        @Override
        public boolean isButtonEnabled(int v) {
            // Only button 17 can be disabled; it depends on DialogBudgetMagic having something to
            // offer for the budget type.
            if (v != 17) {
                return true;
            }
            return DialogBudgetMagic.isAvailable(SimpleCalculator.Type.BUDGET, null);
        }
    }

    // Any dialog already showing is dismissed first, and the dialog returned by the builder's c()
    // is stored so dismissDialog can close it later.
    private void showDialog(MaterialDialog.a_2 builder) {
        dismissDialog();
        dialog = builder.c();
    }

    public void showOptionsMenu() {
        // optionsMenu is null when the current toolbar type has no options button, and then this
        // call does nothing.
        if (optionsMenu != null) optionsMenu.c();
    }

    // Applies the primary colour to app bar, fab, bottom bar and recents entry, and rebuilds the
    // bottom bar items when the page set has changed.
    private void refreshTheme(boolean withAnimation) {
        int color = ActivityMoneyIQ.getPrimaryColor();
        // Dimmed colour marks a past or future period: shift 0 gets the plain primary colour, any
        // other shift the dimmed one.
        appBar.setColor(IQOverview.getPeriodShift() == 0 ? color : LayoutHelper.dimColor(color), withAnimation);
        // With at least one transaction selected the fab takes the colour of
        // IQTransactions.getSelected(); otherwise it uses the primary colour.
        fab.setBackgroundTintList(ColorStateList.valueOf(IQTransactions.getSelectionCount() != 0
                ? IQTransactions.getSelected().getColor() : color));
        // The default theme reuses the primary colour as accent; other themes supply their own
        // accentColor.
        bottomNavigation.setAccentColor(DM.getThemeId() == DM.THEME_DEFAULT
                ? color : DM.getTheme().accentColor);
        // task color in the recents screen
        if (H.isLollipop()) {
            //noinspection deprecation
            ActivityManager.TaskDescription description = new ActivityManager.TaskDescription(
                    null,
                    null,
                    color);
            m().setTaskDescription(description);
        }
        PageType[] pages = getPageTypes();
        // Items are rebuilt only when their count no longer matches the page list, e.g. turning
        // the budget on gives 5 pages against 4 items; after b() the loop adds one item per page
        // in array order, so positions match getPageTypes indexes.
        if (pages.length != bottomNavigation.getItemsCount()) {
            int checkColor = ActivityMoneyIQ.getPrimaryColor();
            bottomNavigation.b();
            for (PageType page : pages) {
                int stringId;
                // Budget icon is the default because BUDGET and EMPTY set only a title below.
                int imageId = org.bravidor.moneyiq.R.drawable.ic_budget2;
                switch (page) {
                    case ACCOUNTS:
                        stringId = org.bravidor.moneyiq.R.string.account_header_regular;
                        imageId = org.bravidor.moneyiq.R.drawable.ic_acc_card;
                        break;
                    case CATEGORIES:
                        stringId = org.bravidor.moneyiq.R.string.transaction_categories;
                        imageId = org.bravidor.moneyiq.R.drawable.ic_overview2;
                        break;
                    case HISTORY:
                        stringId = org.bravidor.moneyiq.R.string.ui_page_history;
                        imageId = org.bravidor.moneyiq.R.drawable.ic_history2;
                        break;
                    case REPORTS:
                        stringId = org.bravidor.moneyiq.R.string.ui_page_overview;
                        imageId = org.bravidor.moneyiq.R.drawable.ic_overview;
                        break;
                    case BUDGET:
                        stringId = org.bravidor.moneyiq.R.string.wizard_page_budget;
                        break;
                    case EMPTY:
                        stringId = org.bravidor.moneyiq.R.string.toolbar_budget;
                        break;
                    default:
                        stringId = 0;
                        imageId = 0;
                        break;
                }
                String title = H.getString(stringId);
                bottomNavigation.a(new com.aurelhubert.ahbottomnavigation.a_2(
                        title, ResourceHelper.getDrawable(imageId), checkColor));
            }
            // Four items always show titles; five show only the active title, which leaves room
            // for the extra budget tab.
            bottomNavigation.setTitleState(pages.length == 4
                    ? AHBottomNavigation.TitleState.ALWAYS_SHOW
                    : AHBottomNavigation.TitleState.SHOW_WHEN_ACTIVE);
            // After a rebuild the selection is lost, so the current page's index is selected again
            // without animation.
            updateBottomBar(false);
        }
    }

    private void dismissDialog() {
        // The field is cleared only when the dialog was still showing; one closed by the user
        // stays referenced until the next showDialog replaces it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    // Shown by y() at most once per flag; the callback opens ActivityRegistration and ignores
    // which DialogAction it receives.
    private void showPremiumDialog() {
        showDialog(new MaterialDialog.a_2(l())
                .a(H.getString(org.bravidor.moneyiq.R.string.prefs_premium))
                .b(H.getText(org.bravidor.moneyiq.R.string.prefs_premium_activate))
                .a(StackingBehavior.ADAPTIVE)
                .c(org.bravidor.moneyiq.R.string.welcome_btn_sign_in)
                .g(org.bravidor.moneyiq.R.string.dlg_btn_later)
                .d(ActivityMoneyIQ.getPrimaryColor())
                .a(new MaterialDialog.h() {
                    @Override
                    public void a(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(l(), ActivityRegistration.class);
                        H.startActivity(l(), intent);
                    }
                }));
    }

    @Override
    public View a(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the main layout without attaching it to the container.
        return inflater.inflate(org.bravidor.moneyiq.R.layout.activity_main, container, false);
    }

    // All page fragments and dialogs of this screen go through this manager, so tag lookups in
    // getPageFragment find fragments added by showCurrentPage.
    private android.support.v4.app.n childFragmentManager() {
        return p();
    }

    // Array order is the tab order: index i here is bottom bar position i, both when items are
    // built in refreshTheme and when a tap is resolved.
    private static PageType[] pagesNoBudget = new PageType[] {
            PageType.ACCOUNTS,
            PageType.CATEGORIES,
            PageType.HISTORY,
            PageType.REPORTS};

    // BUDGET sits at index 3, pushing REPORTS to index 4 compared with pagesNoBudget.
    private static PageType[] pagesWithBudget = new PageType[] {
            PageType.ACCOUNTS,
            PageType.CATEGORIES,
            PageType.HISTORY,
            PageType.BUDGET,
            PageType.REPORTS};

    private static PageType[] getPageTypes() {
        return DM.isBudgetEnabled() ? pagesWithBudget : pagesNoBudget;
    }

    // EMPTY and any other unmapped kind return null, which never equals DM.getPage(), so such a
    // tab can never be selected by updateBottomBar.
    private static DM.ApplicationPage toApplicationPage(@NonNull PageType type) {
        switch (type) {
            case ACCOUNTS:
                return DM.ApplicationPage.ACCOUNTS;
            case CATEGORIES:
                return DM.ApplicationPage.CATEGORIES;
            case HISTORY:
                return DM.ApplicationPage.HISTORY;
            case REPORTS:
                return DM.ApplicationPage.REPORTS;
            case BUDGET:
                return DM.ApplicationPage.BUDGET;
        }
        return null;
    }

    // Each case first looks the fragment up by the page's toString tag, which finds one restored
    // by the fragment manager after recreation, and only creates a new instance when create is
    // true and nothing was found; with create false it may return null.
    public Fragment getPageFragment(DM.ApplicationPage page, boolean create) {
        switch (page) {
            case CATEGORIES:
                if (categoriesFragment == null) {
                    categoriesFragment = childFragmentManager().a(page.toString());
                }
                if (create && categoriesFragment == null) {
                    categoriesFragment = FragmentCategories.newInstance();
                }
                return categoriesFragment;
            case HISTORY:
                if (historyFragment == null) {
                    historyFragment = childFragmentManager().a(page.toString());
                }
                if (create && historyFragment == null) {
                    historyFragment = FragmentHistory.newInstance();
                }
                return historyFragment;
            case BUDGET:
                if (budgetFragment == null) {
                    budgetFragment = childFragmentManager().a(page.toString());
                }
                if (create && budgetFragment == null) {
                    budgetFragment = FragmentBudget.newInstance();
                }
                return budgetFragment;
            case REPORTS:
                if (reportsFragment == null) {
                    reportsFragment = childFragmentManager().a(page.toString());
                }
                if (create && reportsFragment == null) {
                    reportsFragment = FragmentReports.newInstance();
                }
                return reportsFragment;
            case ACCOUNTS:
                if (accountsFragment == null) {
                    accountsFragment = childFragmentManager().a(page.toString());
                }
                if (create && accountsFragment == null) {
                    accountsFragment = FragmentAccounts.newInstance();
                }
                return accountsFragment;
            default:
                return null;
        }
    }

    // Toolbar type follows page and mode; REPORTS is HOME_SCREEN even in edit mode, and a page
    // without a case yields null.
    ToolBarIQ.Type getToolBarType() {
        switch (DM.getPage()) {
            case CATEGORIES:
                return IQOverview.isEditMode()
                        ? ToolBarIQ.Type.CATEGORIES_EDIT_MODE : ToolBarIQ.Type.CATEGORIES;
            case HISTORY:
                return IQTransactions.isSelectionMode()
                        ? ToolBarIQ.Type.HISTORY_SELECTION : ToolBarIQ.Type.HISTORY;
            case BUDGET:
                return IQOverview.isEditMode()
                        ? ToolBarIQ.Type.BUDGET_EDIT_MODE : ToolBarIQ.Type.BUDGET;
            case REPORTS:
                return ToolBarIQ.Type.HOME_SCREEN;
            case ACCOUNTS:
                return ToolBarIQ.Type.ACCOUNTS;
            default:
                return null;
        }
    }

    private boolean isCategoriesEditMode() {
        return DM.getPage() == DM.ApplicationPage.CATEGORIES
                && IQOverview.isEditMode();
    }

    private void refreshNavHeader() {
        navHeader.update();
    }

    // Refreshes the settings and profile adapters against their lists; called after any update
    // that can change profile, settings or account data.
    private void refreshNavLists() {
        settingsAdapter.refresh(settingsList);
        profileAdapter.refresh(profileList);
    }

    // Bottom bar colours come from resources, while drawer and list backgrounds follow the current
    // theme.
    private void applyColors() {
        bottomNavigation.setInactiveColor(
                ResourceHelper.getColor(org.bravidor.moneyiq.R.color.bottom_nav_content));
        bottomNavigation.setDefaultBackgroundColor(
                ResourceHelper.getColor(org.bravidor.moneyiq.R.color.bottom_nav_back));
        navLayout.setBackgroundColor(
                DM.getTheme().backgroundColor);
        settingsList.setBackgroundColor(
                DM.getTheme().backgroundColor);
        profileList.setBackgroundColor(
                DM.getTheme().backgroundColor);
    }

    private boolean isDrawerLockable() {
        // unlocked only if no transaction is edited and no subpage is open
        return IQTransactions.getEditedTransaction() == null && !isSubPageOpen();
    }

    /* edit or selection mode of the current page */
    private boolean isSubPageOpen() {
        switch (DM.getPage()) {
        case CATEGORIES:    return IQOverview.isEditMode();
        case REPORTS:       return IQOverview.isEditMode();
        case HISTORY:       return IQTransactions.isSelectionMode();
        case BUDGET:        return IQOverview.isEditMode();
        }
        return false;
    }
    // Puts every other page's fragment through b() and the current one through c(), adding it when
    // it does not exist yet; the tag page.toString() must match the lookup in getPageFragment,
    // otherwise a second copy would be created later. The early return skips everything when the
    // current fragment exists and its v() is false.
    private void showCurrentPage() {
        Fragment currentFragment = getPageFragment(DM.getPage(), false);
        if (currentFragment != null && !currentFragment.v()) return;
        android.support.v4.app.s transaction = childFragmentManager().a();
        for (DM.ApplicationPage page : DM.ApplicationPage.values()) {
            if (DM.getPage() != page) {
                Fragment fragment = getPageFragment(page, false);
                if (fragment != null && !fragment.v()) transaction.b(fragment);
            }
        }
        if (currentFragment == null) {
            transaction
                    .a(org.bravidor.moneyiq.R.id.container_main,
                            getPageFragment(DM.getPage(), true),
                            DM.getPage().toString());
        } else {
            transaction
                    .c(currentFragment);
        }
        transaction
                .d();
    }

    // Builds the whole screen; the order matters because refreshTheme, updateToolBar and
    // updateBottomBar read the view fields assigned here.
    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        // When IQ.isInitialized() is false the method stops right after super: no observer is
        // registered, no view is bound and pageListener is not notified, and h() copes with this
        // through its null check.
        if (!IQ.isInitialized()) return;

        DM.addObserver(dataObserver);

        final View rootView = x();
        appBar = (AppBarLayoutIQ) rootView.findViewById(org.bravidor.moneyiq.R.id.appbar);
        balanceView = (ToolBarBalanceView) rootView.findViewById(org.bravidor.moneyiq.R.id.appbar_balance);
        removeView = (ToolBarRemoveView) rootView.findViewById(org.bravidor.moneyiq.R.id.appbar_remove);
        bottomBar = (CoordinatorLayout) rootView.findViewById(org.bravidor.moneyiq.R.id.bottom_bar);
        tabsBar = (ViewButtonsTabs) rootView.findViewById(org.bravidor.moneyiq.R.id.appbar_tabs);
        // Tabs start hidden; updateDrawer cross-fades them with the balance view when categories
        // edit mode starts or ends.
        tabsBar.setVisibility(View.GONE);

        bottomNavigation =(AHBottomNavigation)bottomBar.findViewById(org.bravidor.moneyiq.R.id.bottom_navigator);
        bottomNavigation.setColored(false);
        bottomNavigation.setSelectedBackgroundVisible(false);

        bottomNavigation.setUseElevation(false);
        // Active and inactive title sizes come from BOTTOM_BAR_1 and BOTTOM_BAR_0, and the
        // typeface from BOTTOM_BAR_1's family.
        bottomNavigation.setTitleTypeface(
                DM.getTypeface(DM.getFont(DM.Font.BOTTOM_BAR_1).getFamily()));
        bottomNavigation.a(
                DM.getFont(DM.Font.BOTTOM_BAR_1).getSize(),
                DM.getFont(DM.Font.BOTTOM_BAR_0).getSize());
        bottomNavigation.setTranslucentNavigationEnabled(true);
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.b_2() {

            @Override
            public boolean a(int position, boolean wasSelected) {
                if (position == -1) return false;
                PageType page = getPageTypes()[position];
                DM.ApplicationPage applicationPage = null;
                switch (page) {
                case ACCOUNTS: applicationPage = DM.ApplicationPage.ACCOUNTS; break;
                case CATEGORIES: applicationPage = DM.ApplicationPage.CATEGORIES; break;
                case HISTORY: applicationPage = DM.ApplicationPage.HISTORY; break;
                case REPORTS: applicationPage = DM.ApplicationPage.REPORTS; break;
                case BUDGET: applicationPage = DM.ApplicationPage.BUDGET; break;
                }
                DM.setPage(applicationPage, true);
                return true;
            }
        });
        bottomNavigation.setOnNavigationPositionListener(new AHBottomNavigation.a_2() {
            @Override
            public void a(int y) {

            }
        });

        tabsBar.setTabs(
                ResourceHelper.getColor(org.bravidor.moneyiq.R.color.toolbar_content),
                org.bravidor.moneyiq.R.array.toolbar_tabs);
        tabsBar.setDistributeEvenly(true);
        tabsBar.setOnPageChangeListener(new ViewButtonsTabs.PageChangeListener() {

            @Override
            public int getTabCount() {
                return 2;
            }

            @Override
            public int getSelectedTab() {
                // Any overview type other than INCOMES shows as tab 1.
                return IQOverview.getOverviewType() == IQOverview.OverviewType.INCOMES ? 0 : 1;
            }

            /* tab 0 : Incomes
             * tab 1 : Expenses */
            @Override
            public int getTabIcon(int tab) {
                return 0;
            }

            @Override
            public String getTabTitle(int tab) {
                return H.getString(tab == 0
                        ? org.bravidor.moneyiq.R.string.ui_page_incomes
                        : org.bravidor.moneyiq.R.string.ui_page_expenses);
            }

            @Override
            public String getTabSubtitle(int tab) {
                return null;
            }

            @Override
            public void onTabSelected(int tab) {
                // Tab 0 switches the overview to incomes and tab 1 to expenses, with notification
                // enabled.
                IQOverview.setOverviewType(tab == 0
                        ? IQOverview.OverviewType.INCOMES : IQOverview.OverviewType.EXPENSES, true);
            }
        });

        ImageView bottomShadow = (ImageView)rootView.findViewById(org.bravidor.moneyiq.R.id.bottom_bar_shadow);
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams)bottomShadow.getLayoutParams();
        // Bottom margin equal to the navigation height keeps the shadow just above the bottom bar.
        layoutParams.setMargins(
                0,
                0,
                0,
                (int)H.getResources().getDimension(org.bravidor.moneyiq.R.dimen.bottom_navigation_height));

        android.support.v7.app.e parent = (android.support.v7.app.e)m();
        toolBar = (ToolBarIQ)rootView.findViewById(org.bravidor.moneyiq.R.id.toolbar);
        toolBar.setButtonClickListener(new ToolBarClickListener());
        parent.a(toolBar);
        parent.h().c(false);
        parent.h().a(false);
        parent.h().b(false);

        drawerLayout = (DrawerLayout) rootView.findViewById(org.bravidor.moneyiq.R.id.drawer_layout);
        drawerToggle = new android.support.v7.app.b_2(
                m(), drawerLayout, toolBar,
                org.bravidor.moneyiq.R.string.prefs_settings,
                org.bravidor.moneyiq.R.string.prefs_settings);
        drawerLayout.a(drawerToggle);
        drawerToggle.a();

        fab = (FloatingActionButton) rootView.findViewById(org.bravidor.moneyiq.R.id.fab);

        // The controller owns showing and hiding the fab; updateFab goes through it instead of
        // changing visibility directly.
        fabController = new FabController(parent, fab, null);
        fab.setPadding(0, LayoutHelper.dp[48], 0, 0);

        layoutParams = (ViewGroup.MarginLayoutParams)fab.getLayoutParams();

        // Clicks resolve in priority order: a single selected transaction is edited; on HISTORY
        // with a filter destination a transaction is added at once; otherwise the
        // income/expense/transfer sheet opens. E.g. HISTORY filtered to destination X and account
        // A calls addTransaction(null, A, X).
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // single selected transaction
                if (IQTransactions.isSelectionMode() && IQTransactions.getSelectionCount() == 1) {
                    IQTransactions.editSelection();
                    return;
                }

                // history filtered by destination: add transaction directly
                Destination destination = IQOverview.getFilter().getDestination();
                if (destination != null && DM.getPage() == DM.ApplicationPage.HISTORY) {
                    IQTransactions.addTransaction(
                            null, IQOverview.getFilter().getAccount(), destination);
                    return;
                }

                // otherwise show bottom sheet with variants
                IQAccount account = IQOverview.getFilter().getAccount();
                // Without a filter account the sheet is bound to the default account, so
                // DestinationActions always gets an explicit destination here.
                IQAccount destinationAccount = account != null ? account : IQAccounts.getDefaultAccount();
                bottomSheet.show(
                    BottomSheetActions.Mode.TRANSACTION_INCOME_EXPENSE_TRANSFER,
                    new DestinationActions(destinationAccount));
            }
        });

        navLayout = (LinearLayout) rootView.findViewById(org.bravidor.moneyiq.R.id.nav_layout);

        settingsList = (RecyclerView) rootView.findViewById(org.bravidor.moneyiq.R.id.nav_list_settings);
        settingsList.setLayoutManager(new TransactionLayout.SmoothScrollLinearLayoutManager(
                l(), LinearLayoutManager.VERTICAL, false));

        profileList = (RecyclerView) rootView.findViewById(org.bravidor.moneyiq.R.id.nav_list_profile);
        profileList.setLayoutManager(new TransactionLayout.SmoothScrollLinearLayoutManager(
                l(), LinearLayoutManager.VERTICAL, false));

        navHeader = (NavigationHeaderUser) rootView.findViewById(org.bravidor.moneyiq.R.id.nav_profile);
        navHeader.setListener(new NavigationHeaderUser.Listener() {
            @Override
            public void onHeaderClick() {
                // Anonymous users are sent to registration instead of seeing the profile list;
                // others flip between profile and settings with animation.
                if (BillingManager.isAnonymous()) {
                    Intent intent = new Intent(l(), ActivityRegistration.class);
                    H.startActivity(l(), intent);
                } else {
                    profileShown = !profileShown;
                    toggleProfile(true);
                }
            }

            @Override
            public void onAvatarClick() {
                onHeaderClick();
            }
        });
        navHeader.update();

        settingsList.setAdapter(settingsAdapter);
        // Only the settings list's decoration is kept in a field; the profile list gets its own
        // instance.
        settingsList.a(listDecoration = new ListDividerDecoration(true));
        settingsAdapter.setType(SettingsAdapter.Type.SETTINGS);

        profileList.setAdapter(profileAdapter);
        profileList.a(new ListDividerDecoration(true));
        profileAdapter.setType(SettingsAdapter.Type.PROFILE);

        // Sets the first visibility without animation: profileShown starts false, so settings are
        // visible and profile is invisible.
        toggleProfile(false);

        // limit drawer width
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the width is computed once, after
                        // the first layout, when the screen width is known.
                        drawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Width is the smaller of LayoutHelper.dp[320] and the screen width minus
                        // LayoutHelper.dp[56]; on a narrow screen the difference wins and a strip
                        // of content stays visible beside the drawer.
                        navLayout.getLayoutParams().width = Math.min(LayoutHelper.dp[320],
                                DeviceUtils.getScreenWidth() - LayoutHelper.dp[56]);
                        navLayout.requestLayout();
                    }
                });

        if (savedInstanceState == null) {
            showCurrentPage();
        }

        // The override a(View) reapplies the theme with the primary colour; the override b(View)
        // resets both adapters when the view is navLayout, so the lists start fresh next time.
        drawerLayout.a(drawerListener = new DrawerLayout.f() {
                    @Override
                    public void a(View drawerView) {
                        super.a(drawerView);
                        DM.getTheme().applyColor(ActivityMoneyIQ.getPrimaryColor());
                    }

                    @Override
                    public void b(View drawerView) {
                        if (drawerView == navLayout) {
                            settingsAdapter.reset(settingsList);
                            profileAdapter.reset(profileList);
                        }
                    }
                }
        );

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an edit or selection mode is open the toolbar shows a back arrow (see
                // updateDrawer), so the button acts as back via m().onBackPressed(); otherwise it
                // calls drawerLayout.e with START.
                if (isSubPageOpen()) {
                    m().onBackPressed();
                } else {
                    drawerLayout.e(Gravity.START);
                }
            }
        });

        // Final steps run in order: colours, toolbar and drawer state, theme and bottom bar items,
        // the page fragment, bottom bar selection, and only then the listener.
        applyColors();

        updateToolBar(false);
        refreshTheme(false);

        showCurrentPage();
        updateBottomBar(false);
        pageListener.onPageReady(this);
    }

    @Override
    public void a(Context context) {
        super.a(context);
        if(context instanceof PageFragmentListener)
            pageListener = (PageFragmentListener)context;
    }

    // Request code passed with the settings intent in the toolbar click handler.
    private static final int RESULT_OK_ACTIONS = 982;
    // Matched in the permission result callback to resume exportData.
    private static final int REQUEST_PERMISSION_STORAGE = 1;

    public boolean hasStoragePermission() {
        return android.support.v4.app.a_2.a(
                m(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        requestPermissions(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_STORAGE);
    }

    // Without write permission the request is made and nothing is exported now; the result
    // callback calls exportData again once it is granted. The pair spans Long.MIN_VALUE to
    // Long.MAX_VALUE, so no bound applies on either end.
    public void exportData() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
            return;
        }
        DataExporter.export(
                m(),
                H.getString(org.bravidor.moneyiq.R.string.app_name),
                H.getString(org.bravidor.moneyiq.R.string.prefs_personal_export_desc),
                Pair.create(Long.MIN_VALUE, Long.MAX_VALUE));
    }

    @Override
    public void a(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE: {
                // An empty result array, as on a cancelled request, and a denial both leave the
                // export undone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportData();
                }
            }
            break;
        }
    }

    @Override
    public void onDragStarted(int section, int position, BudgetItemBudgetView view) {
        // && binds tighter than ||, so the remove view appears when a non-section category is
        // edited or when any account is edited; dragging a section header shows nothing.
        if (IQCategories.isEditing() && !IQCategories.getEditedCategory().isSection()
                || IQAccounts.isEditing()) {
            removeView.refresh();
            ViewAnimator.crossFade(removeView, tabsBar, ViewAnimator.DURATION);
        }
    }

    @Override
    public void onDragCancelled(BudgetItemBudgetView view) {}

    // Moves this fragment's listener from the old controller to the new one; passing the same
    // controller does nothing, and null just unregisters. The remove view follows the same
    // controller.
    @Override
    public void setDragDropController(DragDropController controller) {
        if (dragDropController != controller) {
            if (dragDropController != null) {
                dragDropController.removeListener(this);
            }
            dragDropController = controller;
            if (dragDropController != null) {
                dragDropController.addListener(this);
            }
            removeView.setDragDropController(dragDropController);
        }
    }

    @Override
    public void onDragDropEnabled() {}

    @Override
    public void onDragDropDisabled() {}

    @Override
    public void onDragFinished(int section, int position) {
        // Refreshed first so its state is current; the cross-fade back to the tabs runs only if a
        // drag had made it visible.
        removeView.refresh();
        if (removeView.getVisibility() == View.VISIBLE) {
            ViewAnimator.crossFade(tabsBar, removeView, ViewAnimator.DURATION);
        }
    }

    @Override
    public void onDragMoved(int section, int position, BudgetItemBudgetView view) {}

    @Override
    public void e() {
        super.e();
    }

    // Both sheets are attached to the host's views under their layout ids before super; g()
    // detaches them, so sheet calls must happen between these two.
    @Override
    public void f() {
        bottomSheet.attach((android.support.v7.app.e) m(), org.bravidor.moneyiq.R.id.bottom_sheet);
        transactionSheet.attach((android.support.v7.app.e) m(), org.bravidor.moneyiq.R.id.transaction_sheet);
        super.f();
    }

    @Override
    public void g() {
        bottomSheet.detach();
        transactionSheet.detach();
        // A pending request closes the drawer once and then clears itself.
        if(closeDrawerOnResume) {
            closeDrawerOnResume = false;
            drawerLayout.f(Gravity.START);
        }
        super.g();
    }


    @Override
    public void h() {
        super.h();
        // Unregisters the observer added in d(Bundle); drawerLayout is null-checked because
        // d(Bundle) may have stopped before binding views.
        DM.deleteObserver(dataObserver);
        if (drawerLayout != null) {
            drawerLayout.b(drawerToggle);
            drawerLayout.b(drawerListener);
        }
        dismissDialog();
    }

    @Override
    public void y() {
        super.y();
        // Both are updated before the sign-in check, so registration and premium state are current
        // when read.
        IQ.update();
        IQOverview.update();

        if (!IQ.isRegistered()) {
            if (IQPremium.isPremium()) {
                // anonymous user should be asked for sign in (once)
                if (!DM.isFlagSet(DM.Flag.USER_SUGGEST_ANONYM_TO_SIGN_IN)) {
                    DM.setFlag(DM.Flag.USER_SUGGEST_ANONYM_TO_SIGN_IN, true);
                    showPremiumDialog();
                }
            }
        }
    }

    @Override
    public void z() {
        super.z();
        // When backHandler is null or its b() is false nothing happens; otherwise b(false) is
        // called.
        if (backHandler == null || !backHandler.b())
            return;
        backHandler.b(false);
    }

    /**
     * Return true, if action applied
     */
    @Override
    public boolean onBackPressed() {
        // Checks run in priority order and stop at the first that handles the press: backHandler,
        // then an open drawer, then the action sheet, then the transaction sheet. False leaves the
        // press to the caller.
        if (backHandler != null && backHandler.b()) {
            DM.skipHint();
            backHandler.b(false);
            return true;
        }
        if (drawerLayout != null && drawerLayout.g(Gravity.START)) {
            // if profile shown, do not close drawer, show settings instead
            if (profileShown) {
                profileShown = false;
                toggleProfile(true);
                return true;
            }
            drawerLayout.f(Gravity.START);
            return true;
        }
        if(bottomSheet.onBackPressed()) return true;
        if(transactionSheet.onBackPressed()) return true;
        return false;
    }

    private void updateFab(boolean animate) {
        final int checkColor = DM.getTheme().iconColor;
        int resultId = org.bravidor.moneyiq.R.drawable.fab_ic_add;

        // On HISTORY the fab hides with zero or one selected transaction and shows from two
        // upward. E.g. three selected gives a visible fab with the filter icon; ACCOUNTS with none
        // gives the add icon.
        boolean hideFab = DM.getPage() == DM.ApplicationPage.HISTORY
                && IQTransactions.getSelectionCount() <= 1;
        int filterId = org.bravidor.moneyiq.R.drawable.ic_toolbar_filter;
        if (IQTransactions.getSelectionCount() != 0) resultId = filterId;

        fabController.setHidden(hideFab, animate);

        if (fabIconRes != resultId) {
            fabIconRes = resultId;
            // A new drawable from the constant state, then mutate(), so the colour filter applies
            // to this copy only and not to other users of the same resource.
            Drawable add =
                    ResourceHelper.getDrawable(fabIconRes).getConstantState().newDrawable();
            add.mutate().setColorFilter(checkColor, PorterDuff.Mode.SRC_ATOP);
            fab.setImageDrawable(add);
        }
    }

    /* Toggle profile list */
    private void toggleProfile(boolean withAnimation) {
        // crossFade brings its first view in and sends its second out, so profileShown decides
        // which list fades in.
        if (withAnimation) {
            ViewAnimator.crossFade(
                    profileShown ? profileList : settingsList,
                    profileShown ? settingsList : profileList,
                    ViewAnimator.DURATION_PROFILE);
        } else {
            settingsList.setVisibility(profileShown ?
                    View.INVISIBLE : View.VISIBLE);
            profileList.setVisibility(!profileShown ?
                    View.INVISIBLE : View.VISIBLE);
            // Alpha is reset to 1 because the lists are otherwise faded through crossFade, and a
            // list made visible here must be fully opaque.
            settingsList.setAlpha(1.0f);
            profileList.setAlpha(1.0f);
        }
        navHeader.setProfileShown(profileShown, withAnimation);
    }

    /* locks or unlocks the drawer and switches the toolbar icon between hamburger and back arrow */
    private void updateDrawer(boolean animated) {
        boolean drawerWasUnlocked = drawerLayout.a(Gravity.LEFT)
                == DrawerLayout.LOCK_MODE_UNLOCKED;
        boolean drawerShouldUnlocked = isDrawerLockable();
        // All work happens only when the wanted lock state differs from the current one, so
        // repeated calls in the same mode change nothing.
        if (drawerShouldUnlocked != drawerWasUnlocked) {
            if (drawerShouldUnlocked) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                // the drawer becomes locked and is forced to close
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
            // In categories edit mode the tabs come in and the balance goes out; leaving the mode
            // reverses it.
            ViewGroup in = isCategoriesEditMode() ? tabsBar : balanceView;
            ViewGroup out = isCategoriesEditMode() ? balanceView : tabsBar;
            ViewAnimator.crossFade(in, out, ViewAnimator.DURATION);
            boolean showHamburgerIcon = !isSubPageOpen();
            int startIndex = showHamburgerIcon ? 1 : 0;
            // Toggle offset 0 draws the hamburger and 1 the back arrow; the animation runs from
            // the opposite end to the target, e.g. entering edit mode runs 0 to 1.
            float newValue = showHamburgerIcon ? 0 : 1;
            // Compared with drawerToggle.c().a() so an icon already at its target is not animated
            // again.
            if (newValue != drawerToggle.c().a()) {
                if(animated) {
                    ValueAnimator anim = ValueAnimator.ofFloat(startIndex, newValue);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float slideOffset = (Float) valueAnimator.getAnimatedValue();
                            drawerToggle.a(drawerLayout, slideOffset);
                        }
                    });
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setDuration(ViewAnimator.DURATION);
                    anim.start();
                } else {
                    drawerToggle.a(drawerLayout, newValue);
                }
            }
        }
    }

    /* refreshes toolbar type, options menu, drawer state and fab */
    private void updateToolBar(boolean animated) {
        // Type is set before the buttons update, and both before the options button is read,
        // because the type decides whether that button exists.
        toolBar.setType(getToolBarType(), null, animated);
        toolBar.updateButtons(animated);

        // Cleared first, so a toolbar without an options button leaves optionsMenu null and
        // showOptionsMenu does nothing.
        optionsMenu = null;
        View optionsMenuButton = toolBar.getOptionsMenuButton();
        if (optionsMenuButton != null) {
            optionsMenu = new OptionsPopupMenu(l(), optionsMenuButton);
            optionsMenu.a(optionsMenu);
            optionsMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsMenu.c();
                }
            });
            optionsMenuButton.setOnTouchListener(optionsMenu.a());

        }

        if (isCategoriesEditMode()) {
            // The remove view is refreshed only while it is visible, i.e. during a drag.
            if (removeView.getVisibility() == View.VISIBLE) removeView.refresh();
            tabsBar.update();
        } else {
            balanceView.update(null, null);
        }
        // Drawer and fab come last because both read the same edit and selection modes the toolbar
        // type was built from.
        updateDrawer(animated);
        updateFab(animated);
    }

    private void updateBottomBar(boolean withAnimation) {

        PageType[] pages = getPageTypes();
        boolean action = false;
        // Finds the current page's index in the active page array, which is also its bottom bar
        // position.
        for (int i = 0; i < pages.length; i++)
            if (DM.getPage() == toApplicationPage(pages[i])) {
                bottomNavigation.setCurrentItem(i);
                action = true;
                break;
            }
        // current page is not in the bottom bar: switch to history
        if (!action) {
            DM.setPage(DM.ApplicationPage.HISTORY, withAnimation);
            return;
        }

        boolean show;
        // The bar hides while categories or budget are in edit mode or history is in selection
        // mode, and is shown on every other page.
        switch (DM.getPage()) {
        case CATEGORIES:
        case BUDGET:
            show = !IQOverview.isEditMode();
            break;
        case HISTORY:
            show = !IQTransactions.isSelectionMode();
            break;
        default:
            show = true;
            break;
        }

        final int finalShow = LayoutHelper.dp[72];
        final boolean hide = !show;
        // Nothing to do when visibility already matches, which also prevents restarting an
        // animation on repeated updates.
        if (show == (bottomBar.getVisibility() == View.VISIBLE))
            return;

        if (!withAnimation) {
            // Without animation the hidden bar is moved down by LayoutHelper.dp[72] and made
            // invisible and transparent in one step.
            bottomBar.setTranslationY(hide ? finalShow : 0);
            bottomBar.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
            bottomBar.setAlpha(hide ? 0f : 1f);
            return;
        }
        (hide ? bottomBar.animate()
                .translationY(finalShow * 2)
                .alpha(0.0f)
                .setDuration(ViewAnimator.DURATION)
                .setInterpolator(new android.support.v4.view.b.a_2())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        bottomBar.setVisibility(View.INVISIBLE);
                    }
                })
                :
                bottomBar.animate()
                        .translationY(0.0f)
                        .alpha(1.0f)
                        .setDuration(ViewAnimator.DURATION)
                        .setInterpolator(new android.support.v4.view.b.c())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                bottomBar.setVisibility(View.VISIBLE);
                                bottomBar.setTranslationY(finalShow * 2);
                                bottomBar.setAlpha(0f);
                            }
                        })
        ).start();
    }

    private void onTransactionAdded() {
    }

    // Every notification from DM lands here; the observable must be a Settings.SettingsNotifier
    // and the data a DM.UpdateType, or the casts throw.
    private final class DataObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {

            Settings.SettingsNotifier notifier = (Settings.SettingsNotifier) observable;
            DM.UpdateType type = (DM.UpdateType) data;

            // Several cases read notifier.getCurrentValue() as a Boolean animation flag or as the
            // destination for an action sheet, so the notifier must carry a value of that type for
            // those update types.
            switch (type) {
                // A new default account can change colours and profile data, but not the toolbar
                // type.
                case ACCOUNT_DEFAULT: {
                    refreshTheme(false);
                    refreshNavHeader();
                    refreshNavLists();
                    break;
                }
                case LANGUAGE:
                case SALE:
                case LOCK_FEATURE:
                case ACCOUNT_ADDED:
                case ACCOUNT_DELETED:
                case ACCOUNT_CHANGED:
                case ACCOUNTS_ORDER:
                case CURRENCIES_CHANGED:
                // Data shown in the toolbar, balance, theme and drawer can all change here, so
                // every one of them is refreshed.
                case PARAMS_CURRENCY_FORMAT: {
                    updateToolBar(true);
                    refreshTheme(true);
                    refreshNavHeader();
                    refreshNavLists();
                    break;
                }
                case REGISTRATION_OK:
                case PROFILE:
                case PARAMS:
                case SETTINGS:
                case SECURITY_CODE_CHANGED:
                case PARAMS_ORDERS: {
                    refreshNavHeader();
                    refreshNavLists();
                    break;
                }
                // Page change: the fragment is swapped first, then colours, toolbar and bottom bar
                // follow the new page.
                case APPLICATION: {     // animated
                    boolean animate = (Boolean) notifier.getCurrentValue();
                    showCurrentPage();
                    refreshTheme(animate);
                    updateToolBar(animate);
                    updateBottomBar(animate);
                    break;
                }
                case REPORT_PAGE: {
                    boolean animate = (Boolean) notifier.getCurrentValue();
                    updateToolBar(animate);
                    refreshTheme(animate);
                    break;
                }
                // The toolbar updates instantly while the colour change to or from the dimmed
                // past/future shade animates.
                case REPORT_PERIOD: {
                    updateToolBar(false);
                    refreshTheme(true);
                    break;
                }
                case CATEGORY_ADDED:
                case CATEGORY_CHANGED:
                case CATEGORY_DELETED:
                case TRANSACTION_DELETED:
                case TRANSACTIONS_CHANGED:
                case TRANSACTIONS_DELETED:
                case TRANSACTION_EDIT_FINISHED:
                case OVERVIEW_BUDGET: {
                    updateToolBar(true);
                    break;
                }
                case TRANSACTION_ADDED: {
                    onTransactionAdded();
                    updateToolBar(true);
                    break;
                }
                case TRANSACTION_EDIT_STARTED: {
                    updateDrawer(false);
                    break;
                }
                // Only the toolbar and fab reflect the new selection count; the bottom bar does
                // not change within selection mode.
                case TRANSACTION_SELECTION: {
                    updateToolBar(false);
                    updateFab(true);
                    break;
                }
                case FLAGS: {
                    updateToolBar(false);
                    refreshTheme(false);
                    break;
                }
                case FILTER_ACCOUNT: {
                    updateToolBar(false);
                    refreshTheme(false);
                    refreshNavHeader();
                    drawerLayout.b();
                    break;
                }
                // Entering or leaving a mode changes toolbar type, bottom bar visibility, colours
                // and fab at once, all with the same animation flag.
                case DESTINATIONS_EDIT_MODE:
                case TRANSACTION_SELECTION_MODE: {
                    boolean animate = (Boolean) notifier.getCurrentValue();
                    updateToolBar(animate);
                    updateBottomBar(animate);
                    refreshTheme(animate);
                    updateFab(animate);
                    break;
                }
                case OVERVIEW_MODE: {
                    boolean animated = (Boolean) notifier.getCurrentValue();
                    refreshTheme(animated);
                    updateToolBar(animated);
                    break;
                }
                case FILTER_HIGHLIGHT: {
                    boolean animated = (Boolean) notifier.getCurrentValue();
                    updateToolBar(animated);
                    updateBottomBar(animated);
                    break;
                }
                case ACTION_EXPORT_DATA: {
                    exportData();
                    break;
                }
                // The calculator sheet opens only when an account field is being edited, and stays
                // active only while that edit lasts.
                case ACCOUNT_CALCULATOR: {
                    if(IQAccounts.getEditField() != null)
                        bottomSheet.show(BottomSheetActions.Mode.ACCOUNT_FIELDS,
                                new BottomSheetActions.Callback() {

                            @Override
                            public boolean isActive() {
                                return IQAccounts.isEditing()
                                        && IQAccounts.getEditField() != null;
                            }

                            @Nullable
                            @Override
                            public Destination getDestination() {
                                return IQAccounts.getEditedAccount();
                            }

                            @Nullable
                            @Override
                            public SimpleCalculator.Listener getCalculatorListener() {
                                return new SimpleCalculator.Listener() {

                                    @Override
                                    public void onApply() {
                                        // Applying a non-zero balance to a REGULAR account with
                                        // more than 10 transactions asks about the start balance
                                        // first; e.g. balance 50 with 11 transactions shows
                                        // DialogStartBalance, while 10 transactions or a zero
                                        // balance applies the edit directly.
                                        if (!Amounts.isZero(IQAccounts.getEditedBalance())
                                                && IQAccounts.getEditedAccount().getType() == IQAccount.Type.REGULAR
                                                && IQTransactions.getTransactionsCount(IQAccounts.getEditedAccount()) > 10)
                                            new DialogStartBalance().a(m().f(), null);
                                        else
                                            IQAccounts.finishEdit(IQAccounts.FinishEditType.APPLY);
                                    }
                                };
                            }

                            @Override
                            public void onShow() {

                            }

                            @Override
                            public boolean onCancel(BottomSheetActions sheet) {
                                // Cancelling discards the edit, and finishEdit's result tells the
                                // sheet whether the cancel was handled.
                                return IQAccounts.finishEdit(IQAccounts.FinishEditType.DISCARD);
                            }
                        });
                    break;
                }
                // These cases bind the sheet to the destination or account carried by the
                // notification.
                case BUDGET_DESTINATION_ACTIONS: {
                    bottomSheet.show(BottomSheetActions.Mode.DESTINATION_BUDGET_ACTIONS,
                            new DestinationActions((Destination) notifier.getCurrentValue()));
                    break;
                }
                case CATEGORIES_DESTINATION_ACTIONS: {
                    bottomSheet.show(BottomSheetActions.Mode.DESTINATION_CATEGORIES_ACTIONS,
                            new DestinationActions((Destination) notifier.getCurrentValue()));
                    break;
                }
                case REPORT_DESTINATION_ACTIONS: {
                    bottomSheet.show(BottomSheetActions.Mode.DESTINATION_REPORT_ACTIONS,
                            new DestinationActions((Destination) notifier.getCurrentValue()));
                    break;
                }
                case ACCOUNT_ACTIONS: {
                    bottomSheet.show(BottomSheetActions.Mode.ACCOUNT_ACTIONS,
                            new DestinationActions((IQAccount) notifier.getCurrentValue()));
                    break;
                }
                case BUDGET_DESTINATION_START: {
                    // No explicit destination here, so the sheet works on IQOverview's current
                    // actions destination.
                    bottomSheet.show(BottomSheetActions.Mode.DESTINATION_BUDGET_VALUE,
                            new DestinationActions(null));
                    break;
                }
                case CURRENCY_DEFAULT: {
                    // During the start-balance hint, a new default currency is copied onto the
                    // account being edited.
                    if (DM.isHintStage(DM.HintStage.START_BALANCE)
                            && IQAccounts.isEditing()) {
                        IQAccounts.setCurrency(IQCurrencies.getDefault());
                    }
                    break;
                }
                default:
                    break;
            }
            // Both sheets see every update type, including ones with no case above, after this
            // fragment has reacted.
            bottomSheet.onUpdate(type);
            transactionSheet.onUpdate(type);
        }
    }

}
