/*
 * Shows a paged picker dialog where the user chooses the account or category at the other end of a
 * transaction involving the current overview destination. newInstance packs the destination id and
 * a Type into a Bundle, and onAttach reads both back. The inner pager adapter maps that Type to an
 * ordered list of pages and builds each page as a RecyclerView backed by an account or category
 * adapter. Picking a row first passes a premium access check, then creates a new transaction or
 * edits the one in progress, depending on Type. DataObserver, registered with DM, refreshes
 * whichever lists are live or calls b() when the overview destination is gone, and h() clears
 * those lists and unregisters it.
 */
package org.bravidor.moneyiq.views.transaction.accounts;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.b.a.a.a.c.l;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.ActivityAccountEditor;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.Amounts;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.Destination;
import org.bravidor.moneyiq.data.IQAccount;
import org.bravidor.moneyiq.data.IQAccounts;
import org.bravidor.moneyiq.data.IQCategories;
import org.bravidor.moneyiq.data.IQCategory;
import org.bravidor.moneyiq.data.IQOverview;
import org.bravidor.moneyiq.data.IQPremium;
import org.bravidor.moneyiq.data.IQTransaction;
import org.bravidor.moneyiq.data.IQTransactions;
import org.bravidor.moneyiq.helpers.H;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.ViewUtils;
import org.bravidor.moneyiq.views.account.CustomPager;
import org.bravidor.moneyiq.views.accounts.AccountAdapter;
import org.bravidor.moneyiq.views.accounts.AccountsItemDecoration;
import org.bravidor.moneyiq.views.budget.BudgetItemDecoration;
import org.bravidor.moneyiq.views.transaction.TransactionAdapter;
import org.bravidor.moneyiq.views.transaction.TransactionLayout;
import org.bravidor.moneyiq.widgets.ViewPagerTabs;

public class DialogTransactionDestinations extends DialogFragment {
    /**
     * Adapter for the expense side and for the mixed CATEGORY page. It is final and reused
     * whenever its page is rebuilt; only the RecyclerView it is bound to changes.
     */
    private final TransactionAdapter toCategoriesAdapter = new TransactionAdapter();
    /**
     * Adapter used only by the CATEGORIES_FROM (income) page.
     */
    private final TransactionAdapter fromCategoriesAdapter = new TransactionAdapter();
    /**
     * Shared by both account page kinds. No Type lists ACCOUNTS_TO and ACCOUNTS_FROM together, so
     * one adapter and one view are enough.
     */
    private final AccountAdapter accountsAdapter = new AccountAdapter();
    private final DataObserver dataObserver = new DataObserver();
    /**
     * The three view fields are set when their page is built and set back to null in h(). A null
     * field tells DataObserver that there is no live list to refresh.
     */
    private RecyclerView toCategoriesView;
    private RecyclerView fromCategoriesView;
    private RecyclerView accountsView;
    private CustomPager pager;
    /**
     * Destination whose id was passed to newInstance. It is resolved in onAttach, so it is unset
     * before attachment.
     */
    private Destination overview;
    /**
     * Chooses both the set of pages and what a selection does. It must be set (in onAttach) before
     * resolvePageTypes or onCreateDialog runs.
     */
    private Type type;

    /**
     * Each constant names the pages offered, in order. For example,
     * TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY yields an accounts page, then an income categories
     * page, then an expense categories page.
     */
    public enum Type {
        TO_ACCOUNT,
        INCOME_TO_ACCOUNT,
        TO_CATEGORY,
        FROM_ACCOUNT,
        FROM_CATEGORY,
        TO_CATEGORY_FROM_CATEGORY,
        TO_CATEGORY_TO_ACCOUNT,
        TO_ACCOUNT_TO_CATEGORY,
        FROM_ACCOUNT_FROM_CATEGORY,
        FROM_CATEGORY_FROM_ACCOUNT,
        TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY,
        FROM_CATEGORY_TO_CATEGORY,
        CATEGORIES,
        CATEGORIES_TO_ACCOUNT,
    }

    /**
     * Kinds of page. CATEGORY lists both category kinds; the FROM/TO variants list income or
     * expense categories and source or target accounts.
     */
    private enum PageType {
        CATEGORY,
        CATEGORIES_FROM,
        CATEGORIES_TO,
        ACCOUNTS_TO,
        ACCOUNTS_FROM,
    }

    /**
     * A null destination is stored as id 0. The Type is stored as its ordinal and read back with
     * Type.values(), so the constant order must not change between writing and reading.
     */
    public static DialogTransactionDestinations newInstance(Destination destination, Type type) {
        final DialogTransactionDestinations dialog = new DialogTransactionDestinations();
        final Bundle args = new Bundle();
        args.putLong("id", destination == null ? 0 : destination.getId());
        args.putInt("type", type.ordinal());
        dialog.g(args);
        return dialog;
    }

    @Override
    public void A() {
        super.A();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reads back the "id" and "type" values written by newInstance. This happens in onAttach,
        // so the fields exist before onCreateDialog and before the pager adapter asks for its
        // pages.
        overview = IQOverview.getDestinationById(j().getLong("id"));
        type = Type.values()[j().getInt("type")];
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DM.addObserver(dataObserver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog content comes from the dialog_pager layout, which must contain the pager and
        // tabs ids looked up below.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(m())
                .b(R.layout.dialog_pager, false);
        MaterialDialog dialog = builder.b();

        final View layout = dialog.i();

        // Initialize pager
        DestinationPagerAdapter adapter = new DestinationPagerAdapter();
        // The adapter is attached before the tabs are bound, because the tabs take their pages
        // from the pager.
        pager = (CustomPager) layout.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Bind UI
        ViewPagerTabs tabs = (ViewPagerTabs) layout.findViewById(R.id.tabs);
        tabs.setTabs(ResourceHelper.getColor(
                R.color.palette_accent),
                R.array.dialog_tabs);
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(pager);

        // Set proper page
        int pageIndex = 0;
        // Only the two Types that offer both income and expense category pages pick a start page;
        // every other Type opens on page 0.
        switch (type) {
            case FROM_CATEGORY_TO_CATEGORY:
            case TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY:
                PageType[] requiredPages = adapter.resolvePageTypes();
                // Starts on the income page only when the app is on the categories page showing
                // expenses; otherwise it starts on the expense page. For FROM_CATEGORY_TO_CATEGORY
                // ([CATEGORIES_FROM, CATEGORIES_TO]) that gives index 0 or 1. For
                // TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY ([ACCOUNTS_TO, CATEGORIES_FROM,
                // CATEGORIES_TO]) it gives 1 or 2.
                PageType pageTypeRequired = DM.getPage() == DM.ApplicationPage.CATEGORIES && IQOverview.getOverviewType() == IQOverview.OverviewType.EXPENSES ? PageType.CATEGORIES_FROM : PageType.CATEGORIES_TO;
                // Both Types handled here list both category pages, so the lookup always finds the
                // required page.
                pageIndex = ViewUtils.indexOf(requiredPages, pageTypeRequired);
                break;
        }
        pager.setCurrentItem(pageIndex);
        DM.addObserver(dataObserver);
        return dialog;
    }

    @Override
    public void h() {
        // Nulling the views makes any later observer callback skip its refresh. The observer is
        // removed right after this.
        toCategoriesView = fromCategoriesView = accountsView = null;
        DM.removeObserver(dataObserver);
        // Collapse the archive
        IQAccounts.setArchiveExpanded(false, false);
        super.h();
    }

    /**
     * Keeps the open lists in step with data changes reported by DM. Each notification's data must
     * be a non-null DM.UpdateType, because it is cast and switched on directly.
     */
    class DataObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            switch ((DM.UpdateType) data) {
                case CATEGORY_ADDED:
                case CATEGORY_CHANGED:
                case CATEGORY_DELETED:
                case TRANSACTION_CATEGORIES: {
                    // If the overview category was deleted or no longer exists, the dialog calls
                    // b() and refreshes nothing.
                    if (IQCategories.isCategoryDeleted(overview) || !IQCategories.existsCategory(overview)) {
                        b();
                        return;
                    }

                    TransactionAdapter adapter;
                    RecyclerView view;

                    // Only one category list is refreshed here. The expense/mixed list is
                    // preferred, and the income list is refreshed only when no expense/mixed list
                    // is live.
                    if (toCategoriesView != null) {
                        adapter = toCategoriesAdapter;
                        view = toCategoriesView;
                    } else
                    if (fromCategoriesView != null){
                        adapter = fromCategoriesAdapter;
                        view = fromCategoriesView;
                    } else {
                        return;
                    }
                    adapter.refresh(view);
                    break;
                }
                case ACCOUNT_ADDED:
                case ACCOUNT_CHANGED:
                case ACCOUNT_DELETED:
                case ACCOUNT_DEFAULT:
                case ACCOUNTS_ARCHIVE_EXPANDED: {
                    // The close path applies only to regular accounts that have vanished, so an
                    // overview that is a category does not close the dialog on account events.
                    if (IQAccounts.isRegularAccount(overview) && !IQAccounts.existsAccount(overview)) {
                        b();
                        return;
                    }

                    if (accountsView != null) {
                        // The true flag is passed here and in the LOCK_FEATURE case alike.
                        accountsAdapter.refresh(accountsView, true);
                    }
                    break;
                }
                // A change in feature locks can affect every list, so each live list is refreshed,
                // not just one kind.
                case LOCK_FEATURE: {
                    if (toCategoriesView != null) {
                        toCategoriesAdapter.refresh(toCategoriesView);
                    }
                    if (fromCategoriesView != null) {
                        fromCategoriesAdapter.refresh(fromCategoriesView);
                    }
                    if (accountsView != null) {
                        accountsAdapter.refresh(accountsView, true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds one page per entry of the cached PageType array. Every method here indexes into
     * resolvePageTypes(), so positions match the order given for each Type.
     */
    private class DestinationPagerAdapter extends PagerAdapter {
        /**
         * Starts at -1 so that the first setPrimaryItem call always reports the current view.
         */
        private int selectedPosition = -1;
        /**
         * Computes the page list once and caches it in pageTypes. Every Type has a case, so the
         * result is non-null once type is set.
         */
        private PageType[] resolvePageTypes() {
            if (pageTypes == null) {
                switch (type) {
                    case TO_ACCOUNT:
                        pageTypes = new PageType[]{PageType.ACCOUNTS_TO};
                        // TO_ACCOUNT and INCOME_TO_ACCOUNT show the same single page; they differ
                        // only in what a selection creates.
                        break;
                    case INCOME_TO_ACCOUNT:
                        pageTypes = new PageType[]{PageType.ACCOUNTS_TO};
                        break;
                    case TO_CATEGORY:
                        pageTypes = new PageType[]{PageType.CATEGORIES_TO};
                        break;
                    case FROM_ACCOUNT:
                        pageTypes = new PageType[]{PageType.ACCOUNTS_FROM};
                        break;
                    case FROM_CATEGORY:
                        pageTypes = new PageType[]{PageType.CATEGORIES_FROM};
                        break;
                    case TO_CATEGORY_FROM_CATEGORY:
                        pageTypes = new PageType[]{PageType.CATEGORIES_TO, PageType.CATEGORIES_FROM};
                        break;
                    case TO_CATEGORY_TO_ACCOUNT:
                        pageTypes = new PageType[]{PageType.CATEGORIES_TO, PageType.ACCOUNTS_TO};
                        break;
                    case TO_ACCOUNT_TO_CATEGORY:
                        pageTypes = new PageType[]{PageType.ACCOUNTS_TO, PageType.CATEGORIES_TO};
                        break;
                    case FROM_ACCOUNT_FROM_CATEGORY:
                        pageTypes = new PageType[]{PageType.ACCOUNTS_FROM, PageType.CATEGORIES_FROM};
                        break;
                    case FROM_CATEGORY_FROM_ACCOUNT:
                        pageTypes = new PageType[]{PageType.CATEGORIES_FROM, PageType.ACCOUNTS_FROM};
                        break;
                    case TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY:
                        pageTypes = new PageType[]{PageType.ACCOUNTS_TO, PageType.CATEGORIES_FROM, PageType.CATEGORIES_TO};
                        break;
                    case FROM_CATEGORY_TO_CATEGORY:
                        pageTypes = new PageType[]{PageType.CATEGORIES_FROM, PageType.CATEGORIES_TO};
                        break;
                    case CATEGORIES:
                        // CATEGORY never appears alongside CATEGORIES_TO or CATEGORIES_FROM, so
                        // sharing toCategoriesAdapter with the expense page never clashes.
                        pageTypes = new PageType[]{PageType.CATEGORY};
                        break;
                    case CATEGORIES_TO_ACCOUNT:
                        pageTypes = new PageType[]{PageType.CATEGORY, PageType.ACCOUNTS_TO};
                        break;
                }
            }
            return pageTypes;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Context context = l();
            // The page kind at this position decides which list is built. Because the adapters and
            // view fields are shared, rebuilding a page rebinds the same adapter to a new
            // RecyclerView.
            final PageType pageType = resolvePageTypes()[position];
            View view = null;

            switch (pageType) {
                case ACCOUNTS_FROM:
                case ACCOUNTS_TO: {
                    // Sets up the l helper with a shadow drawable and two flags. It wraps
                    // accountsAdapter before the list gets it and is attached to accountsView
                    // after the adapter is in place.
                    l decor = new l();
                    NinePatchDrawable shadowDrawable = (NinePatchDrawable) ContextCompat.getDrawable(H.getContext(), R.drawable.material_shadow_z3);
                    decor.a(shadowDrawable);
                    decor.a(true);
                    decor.b(false);

                    accountsView = new RecyclerView(context);
                    accountsView.setLayoutManager(new TransactionLayout.SmoothScrollLinearLayoutManager(l(), LinearLayoutManager.VERTICAL, false));
                    accountsView.a(new AccountsItemDecoration(true, false));
                    accountsView.setBackgroundColor(DM.getPalette().background);
                    accountsView.setAdapter(decor.a(accountsAdapter));
                    // When the overview is an account, the archive is expanded so that an archived
                    // overview account can still be shown and highlighted. h() collapses it again.
                    if (overview != null && overview.isAccount()) {
                        IQAccounts.setArchiveExpanded(true, false);
                    }
                    // getSelectionIndex takes these callbacks and returns the index of the
                    // highlighted row, or -1 when there is none.
                    int position2account = accountsAdapter.getSelectionIndex(new AccountAdapter.AccountsCallbacks() {
                        @Override
                        public boolean isAccountHighlighted(Destination destination) {
                            // Highlights only the row that matches the overview.
                            return destination != null && Amounts.isSameDestination(destination, overview);
                        }

                        @Override
                        public boolean isAccountCompatible(Destination destination) {
                            final IQTransaction transaction = IQTransactions.getEditTransaction();
                            // Passes when a transaction is being edited, when the row is not the
                            // overview, or for the null row. So when creating a new transaction
                            // from account A, row A is rejected and row B passes.
                            if (transaction != null || !Amounts.isSameDestination(destination, overview) || destination == null) {
                                switch (type) {
                                    case INCOME_TO_ACCOUNT:
                                    case FROM_ACCOUNT_FROM_CATEGORY:
                                    case FROM_CATEGORY_FROM_ACCOUNT:
                                        // For income and from-account flows, accounts already used
                                        // by the edited transaction are rejected.
                                        if (transaction != null && transaction.indexOfAccount(destination) != -1) {
                                            return false;
                                        }
                                        break;
                                }
                                if (destination != null) {
                                    return true;
                                }
                                // The null row is offered only while fewer than two accounts are
                                // active.
                                return IQAccounts.countActive() < 2;
                            }
                            return false;
                        }

                        @Override
                        public boolean isAccountSelectable(Destination destination) {
                            // Both flags are false, so rows are never marked selected and no
                            // multi-select mode is entered.
                            return false;
                        }

                        @Override
                        public boolean isMultiSelect() {
                            return false;
                        }

                        @Override
                        public void onSelectionCleared() {
                            // nothing
                        }

                        @Override
                        public void onSelectionFinished() {
                        }

                        @Override
                        public void onCreateAccount(IQAccount.Type accType) {
                            // The requested account type is ignored. Creating goes through
                            // onEditAccount with a null account, which later opens the editor for
                            // a REGULAR account.
                            onEditAccount(null);
                        }

                        @Override
                        public void onAccountAction(Destination destination) {
                            onEditAccount(destination);
                        }

                        @Override
                        public void onEditAccount(final Destination account) {
                            // A null account is checked against CREATE_ACCOUNT and any other
                            // account against USE_ACCOUNT. The transaction work runs only inside
                            // the Runnable handed to the check.
                            IQPremium.checkFeatureAccess(context,
                                    account == null ? IQPremium.LockFeature.CREATE_ACCOUNT : IQPremium.LockFeature.USE_ACCOUNT, account,
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            // For "to" flows the overview is the first argument
                                            // and the picked account the second. For FROM flows
                                            // and INCOME_TO_ACCOUNT the order is reversed.
                                            switch (type) {
                                                case TO_ACCOUNT:
                                                case TO_CATEGORY_TO_ACCOUNT:
                                                case TO_ACCOUNT_TO_CATEGORY:
                                                case CATEGORIES_TO_ACCOUNT:
                                                case TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY: {
                                                    if (IQTransactions.getEditTransaction() == null) {
                                                        // A null account, from the create path, is passed on
                                                        // here as is. The editor is then opened below with
                                                        // source TRANSACTION_TO.
                                                        IQTransactions.createNewTransaction(IQTransaction.Type.EXPENSE, overview, account);
                                                    } else {
                                                        if (account != null) {
                                                            // When editing, a null account leaves the
                                                            // transaction unchanged.
                                                            IQTransactions.setCategory(account);
                                                        }
                                                    }
                                                    if (account == null) {
                                                        H.startActivity(context, ActivityAccountEditor.createIntent(context, IQAccount.Type.REGULAR, IQAccounts.EditSource.TRANSACTION_TO));
                                                    }
                                                    break;
                                                }

                                                case FROM_ACCOUNT_FROM_CATEGORY:
                                                case FROM_ACCOUNT:
                                                case FROM_CATEGORY_FROM_ACCOUNT: {
                                                    if (IQTransactions.getEditTransaction() == null) {
                                                        IQTransactions.createNewTransaction(IQTransaction.Type.EXPENSE, account, overview);
                                                    } else {
                                                        if (account != null) {
                                                            IQTransactions.applyEdit(account);
                                                        }
                                                    }
                                                    if (account == null) {
                                                        H.startActivity(context, ActivityAccountEditor.createIntent(context, IQAccount.Type.REGULAR, IQAccounts.EditSource.TRANSACTION_FROM));
                                                    }
                                                    break;
                                                }

                                                case INCOME_TO_ACCOUNT: {
                                                    if (IQTransactions.getEditTransaction() == null) {
                                                        // Creates an INCOME transaction, while the other
                                                        // account flows create EXPENSE. The editor source is
                                                        // TRANSACTION_FROM, the same as the FROM flows.
                                                        IQTransactions.createNewTransaction(IQTransaction.Type.INCOME, account, overview);
                                                    } else {
                                                        if (account != null) {
                                                            IQTransactions.applyEdit(account);
                                                        }
                                                    }
                                                    if (account == null) {
                                                        H.startActivity(context, ActivityAccountEditor.createIntent(context, IQAccount.Type.REGULAR, IQAccounts.EditSource.TRANSACTION_FROM));
                                                    }
                                                    break;
                                                }

                                                // Types with no account page, such as FROM_CATEGORY,
                                                // never reach this code.
                                                default: {
                                                    // do not create new transaction
                                                    break;
                                                }
                                            }
                                        }
                                    }
                            );
                            // Called right after checkFeatureAccess returns, whether or not the
                            // Runnable has run by then.
                            DialogTransactionDestinations.this.b();
                        }
                    }, true, false, null);
                    if (position2account != -1) {
                        // -1 means no highlighted row, so only a real index is passed to
                        // accountsView.a.
                        accountsView.a(position2account);
                    }
                    decor.a(accountsView);

                    view = accountsView;
                    break;
                }

                case CATEGORY:
                case CATEGORIES_FROM:
                case CATEGORIES_TO: {
                    final RecyclerView recycler = new RecyclerView(context);
                    recycler.setLayoutManager(new TransactionLayout.SmoothScrollLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    recycler.a(new BudgetItemDecoration());
                    recycler.setBackgroundColor(DM.getPalette().background);
                    // CATEGORY maps to null (both kinds), CATEGORIES_TO to true (expense) and
                    // CATEGORIES_FROM to false (income). This value is also what getSelectionIndex
                    // receives.
                    final Boolean isExpense = pageType == PageType.CATEGORY ? null : pageType == PageType.CATEGORIES_TO;
                    final TransactionAdapter adapter;
                    // Only an explicit false goes to the income adapter. Null and true share the
                    // expense adapter and toCategoriesView.
                    if (isExpense != null && !isExpense) {
                        adapter = fromCategoriesAdapter;
                        fromCategoriesView = recycler;
                    } else {
                        adapter = toCategoriesAdapter;
                        toCategoriesView = recycler;
                    }
                    recycler.setAdapter(adapter);
                    int selection = adapter.getSelectionIndex(isExpense, null, new TransactionAdapter.TransactionCallbacks() {
                        @Override
                        public Destination getOverview() {
                            return overview;
                        }

                        @Override
                        public IQTransaction getEditTransaction() {
                            return IQTransactions.getEditTransaction();
                        }

                        @Override
                        public boolean isDestinationAllowed(Destination destination) {
                            // Both checks return false for every destination, so the adapter's
                            // allow rules alone decide what is shown.
                            return false;
                        }

                        @Override
                        public boolean isAllowAll() {
                            return false;
                        }

                        @Override
                        public void onDestinationSelected(final Destination destination) {
                            // Selection runs only inside the Runnable passed to the
                            // USE_DESTINATION access check. b() is called right after the check
                            // call returns.
                            IQPremium.checkFeatureAccess(l(), IQPremium.LockFeature.USE_DESTINATION, destination,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            switch (type) {
                                                case FROM_CATEGORY_TO_CATEGORY:
                                                case TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY:
                                                case TO_CATEGORY_FROM_CATEGORY:
                                                case TO_ACCOUNT_TO_CATEGORY:
                                                case TO_CATEGORY_TO_ACCOUNT:
                                                    if (IQTransactions.getEditTransaction() == null) {
                                                        // In multi-page flows the page decides the kind: a
                                                        // pick on CATEGORIES_FROM makes INCOME, and any
                                                        // other page makes EXPENSE. With
                                                        // TO_ACCOUNT_FROM_CATEGORY_TO_CATEGORY, a pick on
                                                        // page 1 creates INCOME and a pick on page 2 creates
                                                        // EXPENSE.
                                                        IQTransactions.createNewTransaction(pageType == PageType.CATEGORIES_FROM ? IQTransaction.Type.INCOME : IQTransaction.Type.EXPENSE, overview, destination);
                                                    } else {
                                                        // In every category flow an existing transaction is
                                                        // changed the same way, whatever the page kind.
                                                        IQTransactions.changeCategoryAndAccount(overview, destination);
                                                    }
                                                    break;
                                                case TO_CATEGORY:
                                                    if (IQTransactions.getEditTransaction() == null) {
                                                        IQTransactions.createNewTransaction(IQTransaction.Type.EXPENSE, overview, destination);
                                                    } else {
                                                        IQTransactions.changeCategoryAndAccount(overview, destination);
                                                    }
                                                    break;
                                                case FROM_ACCOUNT_FROM_CATEGORY:
                                                case FROM_CATEGORY_FROM_ACCOUNT:
                                                case FROM_CATEGORY:
                                                    if (IQTransactions.getEditTransaction() == null) {
                                                        // These flows always create INCOME with the overview
                                                        // first, unlike FROM account picks, which put the
                                                        // account first.
                                                        IQTransactions.createNewTransaction(IQTransaction.Type.INCOME, overview, destination);
                                                    } else {
                                                        IQTransactions.changeCategoryAndAccount(overview, destination);
                                                    }
                                                    break;
                                                case CATEGORIES:
                                                case CATEGORIES_TO_ACCOUNT:
                                                    // A null destination is ignored here, because its
                                                    // isExpense() decides the kind. Other flows pass
                                                    // null through.
                                                    if (destination != null) {
                                                        if (IQTransactions.getEditTransaction() == null) {
                                                            IQTransactions.createNewTransaction(destination.isExpense() ? IQTransaction.Type.EXPENSE : IQTransaction.Type.INCOME, overview, destination);
                                                        } else {
                                                            IQTransactions.changeCategoryAndAccount(overview, destination);
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                            DialogTransactionDestinations.this.b();
                        }

                        @Override
                        public void onCreateCategory(final boolean expense) {
                            IQPremium.checkFeatureAccess(l(),
                                    expense ? IQPremium.LockFeature.CREATE_CATEGORY_EXPENSE : IQPremium.LockFeature.CREATE_CATEGORY_INCOME, null,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Starts a new category of the requested kind with
                                            // source BUDGET, then marks that category as the
                                            // edited destination.
                                            IQCategories.startEdit(null, IQCategories.EditSource.BUDGET, expense ? IQCategory.Type.EXPENSE : IQCategory.Type.INCOME);
                                            IQOverview.setEditedDestination(IQCategories.getEditing());
                                        }
                                    }
                            );
                            DialogTransactionDestinations.this.b();
                        }
                    });
                    if (selection != -1) {
                        recycler.a(selection);
                    }
                    view = recycler;
                    break;
                }
            }
            // Every PageType has a case above, so view is non-null when it is added and focused.
            container.addView(view);
            view.requestFocus();
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The current view is reported only when the position changes. A null object leaves
            // selectedPosition unchanged, so the next call tries again.
            if (position != selectedPosition) {
                View view = (View) object;
                CustomPager pager = (CustomPager) container;
                if (view != null) {
                    selectedPosition = position;
                    pager.setCurrentView(view);
                }
            }
        }

        @Override
        public int getCount() {
            // Depends on type, so the count must not be asked for before onAttach has run.
            return resolvePageTypes().length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int id;
            switch (resolvePageTypes()[position]) {
                case CATEGORY:
                    id = R.string.transaction_category;
                    break;
                case CATEGORIES_FROM:
                    id = R.string.transaction_income;
                    break;
                case CATEGORIES_TO:
                    id = R.string.transaction_expense;
                    break;
                case ACCOUNTS_FROM:
                    // An account page is titled as a transfer when other pages share the dialog.
                    // TO_CATEGORY_TO_ACCOUNT (2 pages) gives transaction_transfer, while
                    // TO_ACCOUNT (1 page) gives transaction_account_to.
                    id = resolvePageTypes().length > 1 ? R.string.transaction_transfer : R.string.transaction_account_from;
                    break;
                case ACCOUNTS_TO:
                    id = resolvePageTypes().length > 1 ? R.string.transaction_transfer : R.string.transaction_account_to;
                    break;
                default:
                    // All PageType constants have cases, so this branch is reached only if a new
                    // page kind is added without a title.
                    id = 0;
                    break;
            }
            return H.getString(id);
        }
    }

    /**
     * Lazily filled cache for resolvePageTypes. It stays null until the first pager call, which
     * must come after type is set.
     */
    private PageType[] pageTypes;
}
