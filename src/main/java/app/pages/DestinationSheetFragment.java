/*
 * Shows one bottom sheet that switches among fifteen modes for acting on an account, a category, a
 * budget node, an overview node or a transaction. onAttach reads the mode and destination from the
 * arguments that newInstance wrote. onCreateDialog builds SheetContent, whose switchMode places
 * the shared child views for the current mode, while updateBehavior sets the sheet's expansion and
 * dragging. Taps from the action menu, the picker and the panels usually pass a PremiumGate check,
 * then drive TransactionEditor, AccountManager or BudgetCore, often through dismissAfter. The mode
 * and destination fields are shared by the fragment and its inner view, and onDismiss discards
 * whatever edit the closing mode left open.
 */
package app.pages;

import app.account.AccountFilter;
import app.account.Account;
import app.account.AccountManager;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.Category;
import app.account.CategoryRegistry;
import app.account.CommonUtils;
import app.account.PremiumGate;
import app.account.RegularAccount;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.account.Account2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.dialogs.AccountCorrectionDialog;
import app.dialogs.DeleteTransactionDialog;
import app.dialogs.GenerateRecurrenceDialog;

import app.ui.AppUtils;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;
import app.ui.ViewStyles;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.ui.transaction.AccountPanel;
import app.ui.transaction.BudgetPanel;
import app.ui.transaction.TransactionGroupView;
import app.ui.transaction.TransactionPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import app.currency.picker.ActionMenu;
import app.currency.picker.AccountSummaryView;
import app.currency.picker.CategoryPickerView;
import app.currency.picker.MagicListView;

import org.bravidor.moneyiq.ActivityAccount;
import org.bravidor.moneyiq.ActivityCategory;

/**
 * Bottom sheet that hosts transaction editing and destination-specific actions.
 */
public class DestinationSheetFragment extends BasePeriodDialog {
    /**
     * Tries to apply the current transaction edit first. Only when finishEdit(APPLY) returns false
     * does it go further: it keeps the edit open while needsRefresh reports true, and otherwise
     * ends it with a second finishEdit call that discards it. onRecurrenceCheck calls this once no
     * recurrence dialog is needed.
     */
    public static void finishEditing() {
        if (!TransactionEditor.finishEdit(TransactionEditor.EditAction.APPLY)) {
            // Если транзакция надо обновить - не удаляем ее
            if (TransactionEditor.needsRefresh())
                return;
            TransactionEditor.finishEdit(TransactionEditor.EditAction.DISCARD);
        }
    }

    /**
     * newInstance stores the ordinal and onAttach reads it back through Mode.values(). Reordering or
     * inserting constants therefore changes which mode a stored argument bundle restores to. An
     * absent key reads as 0, which is ACCOUNT_ACTIONS.
     */
    public enum Mode {
        /**
         * The seven constants ending in _ACTIONS are exactly those for which switchMode adds the
         * action menu and getSheetColor returns the action background. Every other constant gets
         * the status bar tone.
         */
        ACCOUNT_ACTIONS,
        ACCOUNT_BALANCE,
        ACCOUNT_DESTINATION_CHOOSER,
        CATEGORY_DESTINATION_CHOOSER,
        CATEGORY_DESTINATION_ACTIONS,
        CATEGORY_DESTINATION_CHILD_ACTIONS,
        TRANSACTION_EDIT_ACCOUNT_CHOOSER,
        TRANSACTION_NEW,
        TRANSACTION_ACTIONS,
        TRANSACTION,
        BUDGET_DESTINATION_ACTIONS,
        BUDGET_DESTINATION_VALUE,
        BUDGET_DESTINATION_VALUE_CHILD,
        OVERVIEW_DESTINATION_ACTIONS,
        OVERVIEW_DESTINATION_CHILD_ACTIONS
    }

    /**
     * Stores only the destination's id, not the Account2 object, so the sheet can be rebuilt from
     * its bundle; onAttach resolves the id again. Example:
     * newInstance(Mode.TRANSACTION_EDIT_ACCOUNT_CHOOSER, node), as onSelect calls it, writes
     * idMode 6 and the node's id.
     */
    public static DestinationSheetFragment newInstance(Mode mode, Account2 destination) {
        Bundle args = new Bundle();
        args.putInt("idMode", mode.ordinal());
        // The destination is optional. Without it no "idDestination" key is written, and onAttach looks
        // up the default id 0.
        if (destination != null)
            args.putLong("idDestination", destination.getId());
        DestinationSheetFragment fragment = new DestinationSheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared by the fragment and SheetContent. It is set from the arguments in onAttach and
     * afterwards changed only by switchMode, and updateBehavior, onDismiss, getSheetColor,
     * updateActions and the pick handlers all branch on it.
     */
    private Mode mode;
    /**
     * Resolved from the stored id in onAttach. onTransactionClick replaces it with the clicked
     * child before switching to a child mode, and the mode branches that need it check it for null
     * first.
     */
    private Account2 destination;
    /**
     * Created in onCreateDialog and cleared in onDestroyView, so it is only usable between those
     * two calls.
     */
    private SheetContent sheetView;

    /**
     * Runs from the dialog's show listener. It makes the Material sheet container transparent and
     * turns off clipping, so children may draw past its bounds, such as the divider that
     * SheetContent pulls down with a negative bottom margin. If the container cannot be found it
     * returns without changing anything.
     */
    private static void configureBottomSheet(DialogInterface dialog) {
        FrameLayout bottomSheet = (FrameLayout) ((com.google.android.material.bottomsheet.BottomSheetDialog) dialog).findViewById(org.bravidor.moneyiq.R.id.design_bottom_sheet);
        if (bottomSheet == null) {
            return;
        }
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
        bottomSheet.setClipToPadding(false);
        bottomSheet.setClipChildren(false);
    }

    private void updateBehavior(Dialog dialog) {
        // Called with null from switchMode, in which case it falls back to getDialog(). It returns
        // quietly if there is no dialog or no sheet view.
        if (dialog == null)
            dialog = getDialog();
        if (dialog == null)
            return;
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(org.bravidor.moneyiq.R.id.design_bottom_sheet);
        if (bottomSheet == null)
            return;

        // The two groups below cover all fifteen modes, so every call sets both skipCollapsed and
        // the state; a new Mode constant must be added to one of them. Chooser modes and
        // TRANSACTION_NEW open collapsed and may rest collapsed, while action and editing modes
        // open fully expanded and skip the collapsed state.
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        switch (mode) {
            case TRANSACTION_NEW:
            case TRANSACTION_EDIT_ACCOUNT_CHOOSER:
            case CATEGORY_DESTINATION_CHOOSER:
            case ACCOUNT_DESTINATION_CHOOSER:
                behavior.setSkipCollapsed(false);
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
            case ACCOUNT_ACTIONS:
            case ACCOUNT_BALANCE:
            case CATEGORY_DESTINATION_ACTIONS:
            case CATEGORY_DESTINATION_CHILD_ACTIONS:
            case TRANSACTION_ACTIONS:
            case TRANSACTION:
            case BUDGET_DESTINATION_ACTIONS:
            case BUDGET_DESTINATION_VALUE:
            case BUDGET_DESTINATION_VALUE_CHILD:
            case OVERVIEW_DESTINATION_ACTIONS:
            case OVERVIEW_DESTINATION_CHILD_ACTIONS:
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
        }
        // setDraggable receives false only for the four editing modes (ACCOUNT_BALANCE, TRANSACTION,
        // BUDGET_DESTINATION_VALUE, BUDGET_DESTINATION_VALUE_CHILD) and true for every other mode.
        behavior.setDraggable(mode != Mode.ACCOUNT_BALANCE && mode != Mode.TRANSACTION && mode != Mode.BUDGET_DESTINATION_VALUE && mode != Mode.BUDGET_DESTINATION_VALUE_CHILD);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = (com.google.android.material.bottomsheet.BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The listener is a static method reference, so it holds no reference to this fragment.
        dialog.setOnShowListener(DestinationSheetFragment::configureBottomSheet);
        // The SheetContent constructor already runs switchMode, which reads mode. onAttach must
        // therefore have set mode before this runs.
        dialog.setContentView(sheetView = new SheetContent(getContext()));
        // switchMode in the SheetContent constructor colours the sheet through getDialog(), which
        // may not yet return the dialog being built. This call passes that dialog directly.
        sheetView.applyDialogInsets(dialog);
        if (dialog.getWindow()!= null) {
            // Keeps the soft keyboard from opening when the sheet's window takes focus.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // For the same reason, the constructor's updateBehavior(null) may have found no dialog, so
        // the sheet state is applied here to the new dialog.
        updateBehavior(dialog);
        // This registration is undone in onDestroyView, which also drops sheetView. Keep the two in step.
        TypefaceManager.addObserver(sheetView);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            // The sheet must be created through newInstance. mode is only set here, and the
            // switches on it elsewhere need a valid value, since an ordinal outside 0..14 would
            // fail the values() lookup.
            mode = Mode.values()[getArguments().getInt("idMode", 0)];
            // A missing id reads as 0, as newInstance notes; the result for that id is whatever
            // BudgetCore.findItemById returns.
            destination = BudgetCore.findItemById(getArguments().getLong("idDestination", 0));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * However the sheet closes, an edit that belongs to the closing mode is ended here. The budget
     * value modes close the budget item with false, the two transaction modes discard the
     * transaction edit, and ACCOUNT_BALANCE discards the account edit. All other modes leave the
     * editors as they are.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (mode) {
            case BUDGET_DESTINATION_VALUE:
            case BUDGET_DESTINATION_VALUE_CHILD:
                BudgetCore.closeBudgetItem(false);
                break;
            case TRANSACTION:
            case TRANSACTION_ACTIONS:
                TransactionEditor.finishEdit(TransactionEditor.EditAction.DISCARD);
                break;
            case ACCOUNT_BALANCE:
                AccountManager.performEdit(AccountManager.EditAction.DISCARD);
                break;
        }
        super.onDismiss(dialog);
    }

    /**
     * Once this runs, update is no longer delivered to the old view, and any recreated dialog
     * builds and registers a fresh SheetContent.
     */
    @Override
    public void onDestroyView() {
        TypefaceManager.removeObserver(sheetView);
        sheetView = null;
        super.onDestroyView();
    }

    /**
     * Single view that implements every callback the child widgets need, so each panel and picker
     * is built with this view as its listener. The constructor creates all child widgets once, and
     * switchMode only detaches and reattaches those same instances inside topContainer and
     * contentContainer when the mode changes.
     */
    private class SheetContent extends LinearLayout
            implements Observer,
            CategoryPickerView.SelectionListener,
            TransactionGroupView.OnTransactionClickListener,
            AccountPanel.Callback,
            BudgetPanel.BudgetListener,
            TransactionPanel.PanelListener {
        /**
         * Holds the account summary in account and chooser modes. When it is empty, switchMode
         * lets contentContainer clip to its rounded outline.
         */
        private final LinearLayout topContainer;
        private final LinearLayout contentContainer;
        /**
         * Spacer as tall as the bottom inset and painted in the sheet colour by applyDialogInsets.
         * Its negative bottom margin of the same size means it adds no net height to the layout.
         */
        private final View divider;

        private final ActionMenu actionMenu;
        private final AccountSummaryView balanceView;
        private final CategoryPickerView pickerView;
        private final TransactionGroupView destinationView;
        private final TransactionGroupView budgetDestinationView;
        private final AccountPanel accountPanel;
        private final BudgetPanel budgetPanel;
        private final TransactionPanel transactionPanel;

        public SheetContent(Context context) {
            super(context);
            setOrientation(VERTICAL);

            topContainer = new LinearLayout(context);
            topContainer.setOrientation(VERTICAL);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; most children below are added with this
            // same pair.
            addView(topContainer, -1, -2);

            contentContainer = new LinearLayout(context);
            contentContainer.setOrientation(VERTICAL);
            contentContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The same value serves as the corner radius and as the amount the rectangle
                    // extends below the view. Example: with rounding 30 and a view 400 pixels
                    // high, the rectangle spans 0 to 430, so the bottom corners fall outside the
                    // view and only the top two appear rounded.
                    int rounding = LayoutHelper.dpToPx[12];
                    outline.setRoundRect(0, 0, view.getWidth(), (int)(view.getHeight() + rounding), rounding);
                }
            });
            contentContainer.setClipToOutline(true);
            addView(contentContainer, -1, -2);

            divider = new View(context);
            int spacingHeight = ScreenUtils.getBottomInset();
            LinearLayout.LayoutParams spacingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spacingHeight);
            spacingParams.setMargins(0, 0, 0, -ScreenUtils.getBottomInset());
            addView(divider, spacingParams);

            // Widgets for every mode are created up front, even those a given mode never shows, so
            // the fields can stay final and switchMode only attaches them.
            actionMenu = new ActionMenu(context);
            balanceView = new AccountSummaryView(context);
            pickerView = new CategoryPickerView(context);
            destinationView = new TransactionGroupView(context, false);
            budgetDestinationView = new TransactionGroupView(context, true);
            accountPanel = new AccountPanel(context, this);
            budgetPanel = new BudgetPanel(context, this);
            transactionPanel = new TransactionPanel(context, this);

            // The mode argument equals the field's current value, so it is force=true that keeps
            // switchMode from returning early and makes it build the layout.
            switchMode(mode, true);
        }

        /**
         * Creates a callback that shows the transactions filtered by the given destination.
         */
        private Runnable transactionsRunnable(Account2 destination, boolean inclusive, boolean applyDate) {
            AccountFilter filter = new AccountFilter();
            // inclusive uses addItem and otherwise addDestination. Callers pass true only for the
            // child modes: CATEGORY_DESTINATION_CHILD_ACTIONS in onBudgetAction and
            // OVERVIEW_DESTINATION_CHILD_ACTIONS in onOverviewAction.
            if (inclusive) {
                filter.addItem(destination);
            } else {
                filter.addDestination(destination);
            }
            // The filter is built now, but showTransactions runs only when the returned Runnable
            // runs, which each caller hands to dismissAfter.
            return () -> showTransactions(filter, applyDate);
        }


        /**
         * Chooses the action list and the tap handler for the current mode. When the mode has no
         * list or its subject is missing, items stays null and the menu is hidden. switchMode
         * calls this only for the seven _ACTIONS modes.
         */
        private void updateActions() {
            Account2 targetNode = destination;
            ActionMenu.ActionItem[] items = null;
            ActionMenu.ActionHandler handler = null;
            switch (mode) {
                case ACCOUNT_ACTIONS: {
                    // If destination does not come back as an Account from asRegular, no list is
                    // set and the menu is hidden.
                    Account account = AccountManager.asRegular(targetNode);
                    if (account == null) {
                        break;
                    }
                    if (account.isArchived()) {
                        items = ActionMenu.ARCHIVED_ACCOUNT_ACTIONS;
                    } else {
                        // default matters only for account types other than SAVINGS and DEBT.
                        switch (account.getType()) {
                            default:
                                items = ActionMenu.ACCOUNT_ACTIONS;
                                break;
                            case SAVINGS:
                                items = ActionMenu.SAVINGS_ACCOUNT_ACTIONS;
                                break;
                            case DEBT:
                                // Debt accounts choose by the balance's sign: zero gives
                                // DEBT_POSITIVE_ACTIONS, negative gives DEBT_NEGATIVE_ACTIONS and
                                // positive gives DEBT_ACTIONS. Example: a balance of -50 gives
                                // DEBT_NEGATIVE_ACTIONS.
                                if (CommonUtils.isZero(account.getBalance())) {
                                    items = ActionMenu.DEBT_POSITIVE_ACTIONS;
                                } else {
                                    items = CommonUtils.isNegative(account.getBalance())
                                            ? ActionMenu.DEBT_NEGATIVE_ACTIONS
                                            : ActionMenu.DEBT_ACTIONS;
                                }
                                break;
                        }
                    }
                    // targetNode is reassigned in the TRANSACTION_ACTIONS branch, so it is not
                    // effectively final and cannot be captured by a lambda; the copy can.
                    Account2 finalTargetNode = targetNode;
                    handler = (item) -> checkAccountAction(account, finalTargetNode, item);
                    break;
                }
                case CATEGORY_DESTINATION_ACTIONS:
                case CATEGORY_DESTINATION_CHILD_ACTIONS: {
                    if (targetNode == null)
                        break;
                    int page = BudgetCore.getBudgetPageIndex();
                    // For a child node the budget check uses its top-level parent. The two
                    // getAmount calls differ only in their last flag. A child gets
                    // CATEGORY_BUDGET_ACTIONS only when the two results differ; a top-level node
                    // gets them whenever the budget is displayed.
                    Account2 category = targetNode.isTopLevel() ? targetNode : targetNode.getParent();
                    boolean hasSubcategories = BudgetCore.isBudgetDisplayed()
                            && (mode == Mode.CATEGORY_DESTINATION_ACTIONS
                            || BudgetCore.getAmount(page, category, category.getCurrency(), true)
                            != BudgetCore.getAmount(page, category, category.getCurrency(), false));

                    final Context context = getContext();
                    items = hasSubcategories
                            ? ActionMenu.CATEGORY_BUDGET_ACTIONS
                            : ActionMenu.CATEGORY_ACTIONS;
                    Account2 finalCategory = category;
                    Account2 finalTargetNode = targetNode;
                    // onBudgetAction receives the top-level category, which EDIT opens, and the
                    // tapped node, which TRANSACTIONS filters on.
                    handler = (item) -> onBudgetAction(finalCategory, context, finalTargetNode, item);
                    break;
                }
                case TRANSACTION_ACTIONS: {
                    // This mode works from the editor's selected transaction, not from
                    // destination. The menu's target becomes that transaction's destination
                    // category, and templates get their own list.
                    Transaction transaction = TransactionEditor.getSelected();
                    if (transaction == null)
                        break;
                    items = transaction.isTemplate() ? ActionMenu.TRANSACTION_TEMPLATE_ACTIONS : ActionMenu.TRANSACTION_ACTIONS;
                    targetNode = transaction.getDestCategory();
                    handler = this::onTransactionAction;
                    break;
                }
                case BUDGET_DESTINATION_ACTIONS: {
                    if (targetNode == null)
                        break;
                    // hasValue is true when the report page's amount for this node, read with the
                    // last flag true, is not zero.
                    final boolean hasValue = !CommonUtils.isZero(BudgetCore.getAmount(BudgetCore.getReportPage(), targetNode, targetNode.getCurrency(), true));
                    final androidx.fragment.app.FragmentManager fragmentManager = ViewStyles.unwrapFragmentActivity(getContext()).getSupportFragmentManager();
                    // When the assistant has items for the node with its children, no value gives
                    // BUDGET_PARENT_EMPTY_ACTIONS and a value gives BUDGET_EMPTY_ACTIONS. Without
                    // items, a value gives BUDGET_FILLED_ACTIONS and no value gives
                    // BUDGET_EMPTY_ACTIONS.
                    if (MagicListView.hasItems(new MagicListView.MagicTarget(MagicListView.TargetType.DESTINATION_WITH_CHILDREN, targetNode))) {
                        items = !hasValue ? ActionMenu.BUDGET_PARENT_EMPTY_ACTIONS : ActionMenu.BUDGET_EMPTY_ACTIONS;
                    } else {
                        items = hasValue ? ActionMenu.BUDGET_FILLED_ACTIONS : ActionMenu.BUDGET_EMPTY_ACTIONS;
                    }
                    Account2 finalTargetNode = targetNode;
                    handler = (item) -> onDestinationAction(finalTargetNode, fragmentManager, item);
                    break;
                }
                case OVERVIEW_DESTINATION_ACTIONS:
                case OVERVIEW_DESTINATION_CHILD_ACTIONS: {
                    if (targetNode == null) {
                        break;
                    }
                    items = ActionMenu.OVERVIEW_ACTIONS;
                    Account2 finalTargetNode = targetNode;
                    handler = (item) -> onOverviewAction(finalTargetNode, item);
                    break;
                }
            }
            // In TRANSACTION_ACTIONS the node passed to setActions is the transaction's
            // destination category, not the sheet's destination.
            if (items != null) {
                actionMenu.setVisibility(VISIBLE);
                actionMenu.setActions(items, targetNode, handler);
            } else {
                actionMenu.setVisibility(GONE);
            }
        }

        /**
         * Moves the app to the transactions page and installs the filter. With applyDate, the
         * current period and budget page are set to the report period and report page, so the list
         * opens on the report's period. Only onDestinationAction passes applyDate as true.
         */
        private static void showTransactions(AccountFilter filter, boolean applyDate) {
            AppSettings.setCurrentPage(AppSettings.Page.TRANSACTIONS, true);
            BudgetCore.setTransactionFilter(filter, false);
            if (applyDate) {
                BudgetCore.setPeriod(BudgetCore.getReportPeriod(), 0);
                BudgetCore.setBudgetPageIndex(BudgetCore.getReportPage(), false);
            }
            BudgetCore.setTransactionFilter(filter, false);
            AppSettings.setCurrentPage(AppSettings.Page.TRANSACTIONS, true);
        }

        /**
         * Opens the account editor for an existing account, tagged with the ACCOUNTS source,
         * through AppUtils.startActivitySafely.
         */
        private static void openAccount(Context context, Account account) {
            AppUtils.startActivitySafely(context,
                    ActivityAccount.newIntentForId(context, account, AccountManager.EditSource.ACCOUNTS));
        }

        /**
         * The amounts are cleared only inside the USE_DESTINATION callback, so
         * PremiumGate.checkFeature decides whether the clear happens.
         */
        private void clearBudget(Account2 destination) {
            PremiumGate.checkFeature(getContext(), PremiumGate.Feature.USE_DESTINATION, destination, () -> clearBudgetAmounts(destination));
        }

        /**
         * The target type follows whether the registry reports children for the node when asked
         * with true. The assistant dialog opens only when it has items for that target; otherwise
         * nothing is shown.
         */
        private static void showBudgetAssistant(Account2 destination, androidx.fragment.app.FragmentManager fragmentManager) {
            MagicListView.MagicTarget target = new MagicListView.MagicTarget(
                    CategoryRegistry.hasChildren(destination, true) ? MagicListView.TargetType.DESTINATION_WITH_CHILDREN : MagicListView.TargetType.DESTINATION,
                    destination);
            if (MagicListView.hasItems(target)) {
                BudgetAssistantDialog
                        .newInstance(target)
                        .show(fragmentManager, null);
            }
        }

        /**
         * Handler for the budget action menu. Each recognised item becomes a Runnable that is
         * passed to dismissAfter with a delay of 0L, and any other item does nothing. TRANSACTIONS
         * filters with addDestination and also applies the report period.
         */
        private void onDestinationAction(Account2 destination, androidx.fragment.app.FragmentManager fragmentManager, ActionMenu.ActionItem item) {
            Runnable action = null;
            switch (item) {
                case TRANSACTIONS:
                    action = transactionsRunnable(destination, false, true);
                    break;
                case BUDGET_MAGIC:
                    action = () -> showBudgetAssistant(destination, fragmentManager);
                    break;
                case DELETE:
                    action = () -> clearBudget(destination);
                    break;
            }
            if (action != null)
                dismissAfter(action, 0L);
        }

        /**
         * Unlike the other menu handlers, this one never uses dismissAfter. DUPLICATE and DATE
         * keep the sheet and move it to TRANSACTION through switchMode's fast path from
         * TRANSACTION_ACTIONS, DELETE shows DeleteTransactionDialog, and NOW and SKIP end the edit
         * before generating repeats.
         */
        private void onTransactionAction(ActionMenu.ActionItem item) {
            switch (item) {
                case DUPLICATE:
                    TransactionEditor.finishEdit(TransactionEditor.EditAction.DUPLICATE);
                    switchMode(Mode.TRANSACTION, false);
                    break;
                case DATE:
                    TransactionTimeDialog.newInstance().show(ViewStyles.unwrapFragmentActivity(getContext()).getSupportFragmentManager(), null);
                    switchMode(Mode.TRANSACTION, false);
                    break;
                case DELETE:
                    new DeleteTransactionDialog().show(ViewStyles.getFragmentManager(getContext()), null);
                    break;
                case NOW: {
                    // The template is fetched before finishEdit(DISCARD) ends the edit and is then
                    // passed on explicitly. NOW calls generateRepeatsNow and SKIP calls
                    // generateRepeats, and both do nothing without an original.
                    Transaction template = TransactionEditor.getOriginal();
                    if (template != null) {
                        TransactionEditor.finishEdit(TransactionEditor.EditAction.DISCARD);
                        TransactionEditor.generateRepeatsNow(template);
                    }
                    break;
                }
                case SKIP: {
                    Transaction template = TransactionEditor.getOriginal();
                    if (template != null) {
                        TransactionEditor.finishEdit(TransactionEditor.EditAction.DISCARD);
                        TransactionEditor.generateRepeats(template);
                    }
                    break;
                }
            }
        }

        /**
         * performEdit takes no account, so the beginEdit call just before it is what opens the
         * edit that RESTORE acts on.
         */
        private static void restoreAccount(Account account) {
            AccountManager.beginEdit(account, AccountManager.EditSource.ACCOUNTS, null);
            AccountManager.performEdit(AccountManager.EditAction.RESTORE);
        }

        /**
         * TRANSACTIONS, EDIT and RESTORE_FROM_ARCHIVE go through dismissAfter. The balance and
         * transfer items stay in the sheet by switching mode, and each picker item calls setup
         * before switchMode. When TransactionEditor.hasSelection() is true, switchMode replaces
         * that setup with FROM_ACCOUNT.
         */
        private void onAccountAction(ActionMenu.ActionItem item, Account account, Account2 topNode) {
            final Context context = getContext();
            Runnable action = null;
            switch (item) {
                case TRANSACTIONS:
                    action = transactionsRunnable(account, false, false);
                    break;
                case EDIT:
                    action = () -> openAccount(context, account);
                    break;
                case ADJUST_BALANCE:
                    // The balance edit starts before the switch, because ACCOUNT_BALANCE's panel
                    // and onChanged work with the account that AccountManager is editing.
                    AccountManager.beginEdit(account, AccountManager.EditSource.EDITOR, null);
                    AccountManager.setCalculatorMode(AccountManager.CalculatorMode.BALANCE);
                    switchMode(Mode.ACCOUNT_BALANCE, false);
                    break;
                case EXPENSE:
                    pickerView.setup(CategoryPickerView.TransferMode.TO_CATEGORY, topNode, this);
                    switchMode(Mode.ACCOUNT_DESTINATION_CHOOSER, false);
                    break;
                case LEND:
                case REPAY_FROM_ME:
                case RECHARGE:
                    // Non-debt accounts get FROM_CATEGORY_FROM_ACCOUNT and debt accounts get
                    // FROM_ACCOUNT. WITHDRAW below makes the same choice with
                    // TO_CATEGORY_TO_ACCOUNT and TO_ACCOUNT.
                    pickerView.setup(account.getType() != Account.AccountType.DEBT
                                    ? CategoryPickerView.TransferMode.FROM_CATEGORY_FROM_ACCOUNT
                                    : CategoryPickerView.TransferMode.FROM_ACCOUNT,
                            topNode, this);
                    switchMode(Mode.ACCOUNT_DESTINATION_CHOOSER, false);
                    break;
                case INCOME:
                    pickerView.setup(CategoryPickerView.TransferMode.FROM_CATEGORY, topNode, this);
                    switchMode(Mode.ACCOUNT_DESTINATION_CHOOSER, false);
                    break;
                case WITHDRAW:
                    pickerView.setup(account.getType() != Account.AccountType.DEBT
                                    ? CategoryPickerView.TransferMode.TO_CATEGORY_TO_ACCOUNT
                                    : CategoryPickerView.TransferMode.TO_ACCOUNT,
                            topNode, this);
                    switchMode(Mode.ACCOUNT_DESTINATION_CHOOSER, false);
                    break;
                case BORROW:
                case REPAY_TO_ME:
                case TRANSFER:
                case TRANSFER_TO:
                    pickerView.setup(CategoryPickerView.TransferMode.TO_ACCOUNT,
                            topNode, this);
                    switchMode(Mode.ACCOUNT_DESTINATION_CHOOSER, false);
                    break;
                case RESTORE_FROM_ARCHIVE:
                    action = () -> restoreAccount(account);
                    break;
            }
            if (action != null)
                dismissAfter(action, 0L);
        }

        /**
         * EDIT is gated on ALLOW_ALL and every other item on USE_ACCOUNT for this account. The
         * action itself runs only in checkFeature's callback.
         */
        private void checkAccountAction(Account account, Account2 topNode, ActionMenu.ActionItem item) {
            final Context context = getContext();
            final PremiumGate.Feature feature;
            feature = item == ActionMenu.ActionItem.EDIT ? PremiumGate.Feature.ALLOW_ALL : PremiumGate.Feature.USE_ACCOUNT;
            PremiumGate.checkFeature(context, feature, account, () -> onAccountAction(item, account, topNode));
        }

        /**
         * Managed nodes open the account editor and all others open the category editor, both with
         * an EDITOR source.
         */
        private static void openEditor(Account2 destination, Context context) {
            AppUtils.startActivitySafely(context,
                    AccountManager.isManaged(destination)
                            ? ActivityAccount.newIntentForId(context, destination, AccountManager.EditSource.EDITOR)
                            : ActivityCategory.newIntentForId(context, destination, CategoryRegistry.EditSource.EDITOR));
        }

        /**
         * TRANSACTIONS is inclusive only in the child mode. BUDGET switches in place to
         * BUDGET_DESTINATION_VALUE from the top-level mode and to BUDGET_DESTINATION_VALUE_CHILD
         * otherwise. BUDGET is the last case and has no break, so a case added after it would also
         * run for BUDGET.
         */
        private void onBudgetAction(Account2 category, Context context, Account2 destination, ActionMenu.ActionItem item) {
            Runnable action = null;
            switch (item) {
                case TRANSACTIONS:
                    action = transactionsRunnable(destination, mode == Mode.CATEGORY_DESTINATION_CHILD_ACTIONS, false);
                    break;
                case EDIT:
                    action = () -> openEditor(category, context);
                    break;
                case BUDGET:
                    switchMode(mode == Mode.CATEGORY_DESTINATION_ACTIONS ? Mode.BUDGET_DESTINATION_VALUE : Mode.BUDGET_DESTINATION_VALUE_CHILD, false);
            }
            if (action != null)
                dismissAfter(action, 0L);
        }

        /**
         * Expense nodes start an EXPENSE and all other nodes an INCOME, with null as the second
         * argument and the node as the third.
         */
        private static void startNewTransaction(Account2 destination) {
            TransactionEditor.createTransaction(
                    destination.isExpense() ? Transaction.TransactionType.EXPENSE : Transaction.TransactionType.INCOME,
                    null,
                    destination, 0L);
        }

        /**
         * Same pattern as onBudgetAction, without an in-place mode change: TRANSACTIONS is
         * inclusive only in OVERVIEW_DESTINATION_CHILD_ACTIONS, and TRANSACTION_NEW starts a
         * transaction for the node after the sheet is handed to dismissAfter.
         */
        private void onOverviewAction(Account2 topNode, ActionMenu.ActionItem actionItem) {
            Runnable action = null;
            switch (actionItem) {
                case TRANSACTIONS:
                    action = transactionsRunnable(topNode, mode == Mode.OVERVIEW_DESTINATION_CHILD_ACTIONS, false);
                    break;
                case TRANSACTION_NEW:
                    action = () -> startNewTransaction(topNode);
                    break;
            }
            if (action != null) {
                dismissAfter(action, 0L);
            }
        }

        /**
         * Maps every node returned by getChildren(destination, false), plus the node itself, to
         * ZERO and writes the whole map on the report page in one applyBudgetAmounts call.
         * Example: a node with two children produces a three-entry map.
         */
        private static void clearBudgetAmounts(Account2 destination) {
            HashMap amounts = new HashMap<>();

            ArrayList<Account2> children = CategoryRegistry.getChildren(destination, false);
            children.add(destination);
            for (Account2 node : children) {
                amounts.put(node, CommonUtils.ZERO);
            }
            BudgetCore.applyBudgetAmounts(BudgetCore.getReportPage(), amounts, true);
        }

        /**
         * Runs through dismissAfter from onAddClick. In BUDGET_DESTINATION_VALUE the assistant
         * targets the node with its children, and in any other mode the node without them; if the
         * assistant has no items, nothing opens.
         */
        private void showDestinationDialog() {
            MagicListView.MagicTarget target = new MagicListView.MagicTarget(
                    mode == Mode.BUDGET_DESTINATION_VALUE ? MagicListView.TargetType.DESTINATION_WITH_CHILDREN : MagicListView.TargetType.DESTINATION_WITHOUT_CHILDREN,
                    destination);

            if (MagicListView.hasItems(target)) {
                BudgetAssistantDialog
                        .newInstance(target)
                        .show(ViewStyles.getFragmentManager(getContext()), null);
            }
        }

        /**
         * Handles an account picked in ACCOUNT_DESTINATION_CHOOSER. A picked account goes to the
         * selected transaction first, then, for the FROM directions only, to a multi-selection,
         * and otherwise becomes a new TRANSFER when the sheet's node is registered. A null account
         * opens the editor for a new REGULAR account, tagged TRANSACTION_FROM or TRANSACTION_TO by
         * direction. Any other mode returns.
         */
        private void onAccountPicked(CategoryPickerView.TransferMode mode, Account account, Context context) {
            Account.AccountType newAccountType;
            AccountManager.EditSource newAccountSource;
            switch (mode) {
                case FROM_ACCOUNT:
                case FROM_CATEGORY_FROM_ACCOUNT:
                    if (account != null) {
                        if (TransactionEditor.getSelected() != null) {
                            TransactionEditor.applyAccountChanges(account);
                            return;
                        }
                        if (TransactionEditor.hasSelection()) {
                            TransactionEditor.applyAccountToSelection(account);
                            return;
                        }
                        // In the FROM direction the picked account is the first party and the
                        // sheet's node the second; the TO branch below reverses them.
                        if (AccountManager.isRegistered(destination)) {
                            TransactionEditor.createTransaction(
                                    Transaction.TransactionType.TRANSFER,
                                    account,
                                    destination,
                                    0L);
                        }
                        return;
                    }
                    newAccountType = Account.AccountType.REGULAR;
                    newAccountSource = AccountManager.EditSource.TRANSACTION_FROM;
                    break;

                case TO_CATEGORY_TO_ACCOUNT:
                case TO_ACCOUNT:
                case TO_ACCOUNT_TO_CATEGORY:
                    if (account != null) {
                        if (TransactionEditor.getSelected() != null) {
                            TransactionEditor.applyCategoryChanges(account);
                            return;
                        }
                        if (AccountManager.isRegistered(destination)) {
                            TransactionEditor.createTransaction(
                                    Transaction.TransactionType.TRANSFER,
                                    destination,
                                    account,
                                    0L);
                        }
                        return;
                    }
                    newAccountType = Account.AccountType.REGULAR;
                    newAccountSource = AccountManager.EditSource.TRANSACTION_TO;
                    break;
                default:
                    return;
            }
            AppUtils.startActivitySafely(context, ActivityAccount.newIntentForType(context, newAccountType, newAccountSource));
        }

        /**
         * Only FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT creates anything here, a TRANSFER from topNode
         * into the picked account. That mode is the one switchMode sets for TRANSACTION_NEW when
         * more than one account is active.
         */
        private static void createTransferFromCategory(CategoryPickerView.TransferMode mode, Account2 topNode, Account account) {
            switch (mode) {
                case FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT:
                    TransactionEditor.createTransaction(
                            Transaction.TransactionType.TRANSFER,
                            topNode,
                            account,
                            0L);
                    break;
            }
        }

        /**
         * Picks the side of the selected transaction to change by matching destination against its
         * category first and its destination category second. If neither matches, the transaction
         * is left unchanged.
         */
        private static void applyAccountForTransaction(Transaction transaction, Account2 destination, Account account) {
            if (CommonUtils.equalsItem(transaction.getCategory(), destination)) {
                TransactionEditor.applyAccountChanges(account);
            } else if (CommonUtils.equalsItem(transaction.getDestCategory(), destination)) {
                TransactionEditor.applyCategoryChanges(account);
            }
        }

        /**
         * The TransferMode parameter shadows the field, hence the qualified
         * DestinationSheetFragment.this.mode. TRANSACTION changes the panel at once and keeps the
         * sheet open. The chooser modes defer their work to dismissAfter with null. In the edit
         * chooser and TRANSACTION_NEW, a null account opens the new-account editor and leaves the
         * sheet open.
         */
        private void onTransferTargetPicked(CategoryPickerView.TransferMode mode, Account account, Context context, Account2 topNode) {
            Runnable action = null;
            switch (DestinationSheetFragment.this.mode) {
                case TRANSACTION: {
                    if (account == null) {
                        return;
                    }
                    transactionPanel.applyTransactionChange(topNode, account);
                    break;
                }
                case ACCOUNT_DESTINATION_CHOOSER: {
                    action = () -> onAccountPicked(mode, account, context);
                    break;
                }
                case TRANSACTION_EDIT_ACCOUNT_CHOOSER: {
                    Transaction transaction = TransactionEditor.getSelected();
                    if (transaction == null)
                        return;
                    if (account == null) {
                        AppUtils.startActivitySafely(context, ActivityAccount.newIntentForType(context, Account.AccountType.REGULAR, AccountManager.EditSource.ACCOUNTS));
                        return;
                    }
                    action = () -> applyAccountForTransaction(transaction, topNode, account);
                    break;
                }
                case TRANSACTION_NEW: {
                    // Uses the sheet's destination when there is one, and otherwise whatever
                    // BudgetCore.findItemForScreen returns for the picked account.
                    Account2 destination = DestinationSheetFragment.this.destination != null ? DestinationSheetFragment.this.destination
                            : BudgetCore.findItemForScreen(account, null);
                    if (account != null) {
                        action = () -> createTransferFromCategory(mode, destination, account);
                    } else {
                        AppUtils.startActivitySafely(context, ActivityAccount.newIntentForType(context, Account.AccountType.REGULAR, AccountManager.EditSource.TRANSACTION_TO));
                        return;
                    }
                    break;
                }
            }
            if (action != null)
                dismissAfter(action, null);
        }

        /**
         * Acts only on a multi-selection; when there is none, a pick in
         * CATEGORY_DESTINATION_CHOOSER changes nothing here.
         */
        private static void applyCategoryIfSelected(Account2 destination) {
            if (TransactionEditor.hasSelection()) {
                TransactionEditor.applyCategoryToSelection(destination);
            }
        }

        /**
         * FROM modes create an INCOME and TO modes an EXPENSE, with the sheet's account as the
         * first party and topNode as the category. When a transaction is already selected, both
         * call changeCategory instead. Any other mode does nothing.
         */
        private static void assignCategory(CategoryPickerView.TransferMode mode, Account account, Account2 topNode) {
            Transaction.TransactionType type;
            switch (mode) {
                case FROM_CATEGORY:
                case FROM_CATEGORY_FROM_ACCOUNT:
                    if (TransactionEditor.getSelected() != null) {
                        TransactionEditor.changeCategory(account, topNode);
                    } else {
                        type = Transaction.TransactionType.INCOME;
                        TransactionEditor.createTransaction(
                                type,
                                account,
                                topNode,
                                0L);
                    }
                    return;
                case TO_CATEGORY:
                case TO_CATEGORY_TO_ACCOUNT:
                    if (TransactionEditor.getSelected() != null) {
                        TransactionEditor.changeCategory(account, topNode);
                    } else {
                        type = Transaction.TransactionType.EXPENSE;
                        TransactionEditor.createTransaction(
                                type,
                                account,
                                topNode,
                                0L);
                    }
                    break;
            }
        }

        /**
         * The type follows top, the picked category: an expense category gives EXPENSE and
         * anything else INCOME. The fallback destination is passed before top.
         */
        private static void createCategoryTransaction(CategoryPickerView.TransferMode mode, Account2 top, Account2 destination) {
            switch (mode) {
                case FROM_CATEGORY_TO_CATEGORY:
                case FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT: {
                    Transaction.TransactionType type;
                    type = top.isExpense() ? Transaction.TransactionType.EXPENSE : Transaction.TransactionType.INCOME;
                    TransactionEditor.createTransaction(type, destination, top, 0L);
                    break;
                }
            }
        }

        /**
         * Category counterpart of onTransferTargetPicked, reached from onMove after the
         * USE_DESTINATION check on topNode. ACCOUNT_DESTINATION_CHOOSER needs the sheet's
         * destination to resolve through asRegular and returns, leaving the sheet open, when it
         * does not.
         */
        private void onCategoryPicked(Account2 topNode, CategoryPickerView.TransferMode mode, Account2 destination2) {
            Runnable action = null;
            switch (DestinationSheetFragment.this.mode) {
                case TRANSACTION: {
                    transactionPanel.applyTransactionChange(destination2, topNode);
                    break;
                }
                case ACCOUNT_DESTINATION_CHOOSER: {
                    final Account account = AccountManager.asRegular(DestinationSheetFragment.this.destination);
                    if (account == null) {
                        return;
                    }
                    action = () -> assignCategory(mode, account, topNode);
                    break;
                }
                case CATEGORY_DESTINATION_CHOOSER: {
                    action = () -> applyCategoryIfSelected(topNode);
                    break;
                }
                case TRANSACTION_NEW: {
                    Account2 destination = DestinationSheetFragment.this.destination != null ? DestinationSheetFragment.this.destination
                            : BudgetCore.findItemForScreen(topNode, null);
                    action = () -> createCategoryTransaction(mode, topNode, destination);
                    break;
                }
            }
            if (action != null)
                dismissAfter(action, null);
        }

        /**
         * Opens the category editor for a new EXPENSE or INCOME category, passing null as the
         * third argument.
         */
        private static void openCategoryEditor(Context context, boolean expense) {
            AppUtils.startActivitySafely(context, ActivityCategory.newIntentForType(context, expense ? Category.CategoryType.EXPENSE : Category.CategoryType.INCOME, null));
        }

        /**
         * The launch is routed through AppUtils.runOnUiThread rather than made directly from the
         * PremiumGate callback.
         */
        private static void createCategory(Context context, boolean expense) {
            AppUtils.runOnUiThread(() -> openCategoryEditor(context, expense));
        }

        /**
         * A transaction with a pending category change, a recurrence other than NONE and more than
         * one repeat hands over to GenerateRecurrenceDialog, and finishEditing is not called here.
         * Example: a recurring transaction with three repeats and a changed category shows the
         * dialog, while one repeat or no category change finishes the edit at once.
         */
        private void onRecurrenceCheck(Transaction transaction) {
            if (transaction.hasPendingCategoryChange() && transaction.getRecurrenceType() != Transaction.Recurrence.NONE) {
                if (TransactionEditor.countRepeats() > 1) {
                    new GenerateRecurrenceDialog().show(ViewStyles.getFragmentManager(getContext()), null);
                    return;
                }
            }
            finishEditing();
        }

        /**
         * Second gate in the chain that onPrevious starts: USE_ACCOUNT on the account, then
         * USE_DESTINATION on the destination category, then onRecurrenceCheck.
         */
        private void checkTransactionDestination(Context context, Transaction transaction) {
            PremiumGate.checkFeature(context, PremiumGate.Feature.USE_DESTINATION, transaction.getDestCategory(), () -> {
                onRecurrenceCheck(transaction);
            });
        }

        /**
         * Paints the mode's colour on the dialog's rounded background and on the divider.
         * switchMode calls it after every change, so the colour follows the mode.
         */
        private void applyDialogInsets(Dialog dialog) {
            int targetColor = getSheetColor();
            applyRoundedBackground(dialog, targetColor);
            divider.setBackgroundColor(targetColor);
        }

        /**
         * Unlisted modes, which are the editing and chooser modes, return statusBarTone, the same
         * colour ACCOUNT_BALANCE paints on accountPanel.
         */
        public int getSheetColor() {
            switch (mode) {
                case ACCOUNT_ACTIONS:
                case CATEGORY_DESTINATION_ACTIONS:
                case CATEGORY_DESTINATION_CHILD_ACTIONS:
                case TRANSACTION_ACTIONS:
                case BUDGET_DESTINATION_ACTIONS:
                case OVERVIEW_DESTINATION_ACTIONS:
                case OVERVIEW_DESTINATION_CHILD_ACTIONS:
                    return AppSettings.Palette.actionBackground;
            }
            return AppSettings.Palette.statusBarTone;
        }

        @Override
        public void onMove(CategoryPickerView.TransferMode mode, Account2 secondaryNode, Account2 primaryNode) {
            // The callback takes (secondary, primary), but onCategoryPicked takes the primary node
            // first; the USE_DESTINATION gate checks the primary node.
            PremiumGate.checkFeatureFull(getContext(), PremiumGate.Feature.USE_DESTINATION, primaryNode, () -> onCategoryPicked(primaryNode, mode, secondaryNode), null, null);
        }

        @Override
        public void onPrevious() {
            // Without a selected transaction, nothing happens. Otherwise finishEditing is reached
            // only through both feature checks and onRecurrenceCheck, each in turn running inside
            // the previous checkFeature callback.
            Transaction transaction = TransactionEditor.getSelected();
            if (transaction == null)
                return;
            final Context context = getContext();
            PremiumGate.checkFeature(context, PremiumGate.Feature.USE_ACCOUNT, transaction.getAccount(), () -> checkTransactionDestination(context, transaction));
        }

        @Override
        public void onEditModeChanged(boolean action) {
            // The flag becomes switchMode's force: true rebuilds the layout in TRANSACTION mode,
            // and false switches only when the mode differs, using the fast path from
            // TRANSACTION_ACTIONS where it applies.
            switchMode(Mode.TRANSACTION, action);
        }

        @Override
        public void onAddClick() {
            // Without a destination there is no node for the assistant, so the tap is ignored.
            if (destination == null) {
                return;
            }
            dismissAfter(this::showDestinationDialog, null);
        }

        @Override
        public void onTransfer(CategoryPickerView.TransferMode mode, Account2 topNode, Account account) {
            final Context context = getContext();
            // A null account asks for a new account, so CREATE_ACCOUNT is checked instead of
            // USE_ACCOUNT, and there is no account for the check.
            final PremiumGate.Feature feature = account == null ? PremiumGate.Feature.CREATE_ACCOUNT : PremiumGate.Feature.USE_ACCOUNT;
            PremiumGate.checkFeature(context, feature, account, () -> onTransferTargetPicked(mode, account, context, topNode));
        }

        @Override
        public void onSelectAll(CategoryPickerView.TransferMode mode, boolean isExpense) {
            final Context context = getContext();
            // The feature checked follows isExpense, and the new category's type follows the same
            // flag.
            PremiumGate.checkFeatureFull(context, isExpense ? PremiumGate.Feature.CREATE_CATEGORY_EXPENSE : PremiumGate.Feature.CREATE_CATEGORY_INCOME,
                    null, () -> createCategory(context, isExpense), null, null);
        }

        @Override
        public void onTransactionClick(Account2 transactionId) {
            Mode newMode;
            // In the three top-level list modes, the clicked node replaces destination before
            // switchMode, because the rebuild binds the list to it. Category and overview lists go
            // to their child action modes, while the budget list goes straight to
            // BUDGET_DESTINATION_VALUE_CHILD. In any other mode the click is ignored.
            switch (mode) {
                case CATEGORY_DESTINATION_ACTIONS:
                    destination = transactionId;
                    newMode = Mode.CATEGORY_DESTINATION_CHILD_ACTIONS;
                    break;
                case BUDGET_DESTINATION_ACTIONS:
                    destination = transactionId;
                    newMode = Mode.BUDGET_DESTINATION_VALUE_CHILD;
                    break;
                case OVERVIEW_DESTINATION_ACTIONS:
                    destination = transactionId;
                    newMode = Mode.OVERVIEW_DESTINATION_CHILD_ACTIONS;
                    break;
                default:
                    return;
            }
            switchMode(newMode, false);
        }

        @Override
        public void onEmpty() {
            dismiss();
        }

        @Override
        public void onSettingsClick() {
            // Closes the budget item with true, whereas onDismiss passes false.
            BudgetCore.closeBudgetItem(true);
        }

        /**
         * Ends a balance edit. No edited account or a zero difference discards it. Otherwise an
         * account that already has transactions gets AccountCorrectionDialog, and one without any
         * applies directly. Example: difference 0 gives DISCARD, difference 25 with four
         * transactions shows the dialog, and difference 25 with no transactions gives APPLY.
         */
        @Override
        public void onChanged() {
            RegularAccount account = AccountManager.getEditedAccount();
            boolean applyChanges = account != null && !CommonUtils.isZero(AccountManager.getEditedDifference());
            if (!applyChanges) {
                AccountManager.performEdit(AccountManager.EditAction.DISCARD);
                return;
            }
            int transactions = TransactionEditor.countForAccount(account);
            if (transactions > 0) {
                new AccountCorrectionDialog().show(ViewStyles.getFragmentManager(getContext()), null);
            } else {
                AccountManager.performEdit(AccountManager.EditAction.APPLY);
            }
        }

        @Override
        public void onSelect(Account2 transactionId, boolean isExpense) {
            androidx.fragment.app.DialogFragment dialog;
            androidx.fragment.app.FragmentManager manager;
            // A null node opens AccountTypeDialog. An unregistered node opens SelectionDialog with
            // FROM_CATEGORY for expenses and TO_CATEGORY otherwise. A registered node opens a
            // second sheet of this class in TRANSACTION_EDIT_ACCOUNT_CHOOSER. The type dialog and
            // the nested sheet use the activity's support fragment manager.
            if (transactionId == null) {
                dialog = AccountTypeDialog.newInstance(null);
                manager = ViewStyles.unwrapFragmentActivity(getContext()).getSupportFragmentManager();
            } else if (!AccountManager.isRegistered(transactionId)) {
                dialog = SelectionDialog.newInstance(isExpense ? CategoryPickerView.TransferMode.FROM_CATEGORY : CategoryPickerView.TransferMode.TO_CATEGORY, transactionId, this);
                manager = ViewStyles.getFragmentManager(getContext());
            } else {
                dialog = DestinationSheetFragment.newInstance(Mode.TRANSACTION_EDIT_ACCOUNT_CHOOSER, transactionId);
                manager = ViewStyles.unwrapFragmentActivity(getContext()).getSupportFragmentManager();
            }
            dialog.show(manager, null);
        }

        @Override
        public void onClose() {
            // Posts the dismiss to the UI thread instead of dismissing during the callback.
            AppUtils.postOnUiThread(DestinationSheetFragment.this::dismiss);
        }

        /**
         * With force the whole layout is rebuilt. Without it, an unchanged mode returns early,
         * TRANSACTION_ACTIONS to TRANSACTION only changes the panel, and any other change calls
         * itself with force. The new mode is stored first, because updateBehavior, updateActions
         * and getSheetColor read the field rather than the argument.
         */
        void switchMode(Mode mode, boolean force) {

            if (!force && DestinationSheetFragment.this.mode == mode)
                return;
            Mode prevMode = DestinationSheetFragment.this.mode;
            DestinationSheetFragment.this.mode = mode;

            if (force) {
                // Called with null, so it uses getDialog(), which may find no dialog while the
                // constructor runs inside onCreateDialog; onCreateDialog then applies the behavior
                // itself.
                updateBehavior(null);
                topContainer.removeAllViews();
                contentContainer.removeAllViews();

                // First pass fills the header. These five modes show the account summary only when
                // destination is an Account.
                switch (mode) {
                    case ACCOUNT_BALANCE:
                    case ACCOUNT_ACTIONS:
                    case ACCOUNT_DESTINATION_CHOOSER:
                    case TRANSACTION_NEW:
                    case TRANSACTION_EDIT_ACCOUNT_CHOOSER:
                        if (DestinationSheetFragment.this.destination instanceof Account) {
                            Account account = (Account) DestinationSheetFragment.this.destination;
                            topContainer.addView(balanceView, -1, -2);
                            balanceView.setAccount(account);
                        }
                        break;
                }
                switch (mode) {
                    case ACCOUNT_BALANCE: {
                        contentContainer.addView(accountPanel, -1, -2);
                        accountPanel.setBackgroundColor(AppSettings.Palette.statusBarTone);
                        accountPanel.set(AccountManager.CalculatorMode.BALANCE);
                        break;
                    }
                    case ACCOUNT_DESTINATION_CHOOSER:
                    case CATEGORY_DESTINATION_CHOOSER:
                    case TRANSACTION_EDIT_ACCOUNT_CHOOSER:
                        contentContainer.addView(pickerView, -1, -2);
                        // For the edit chooser, the reference node is the first destination
                        // category of an INCOME and the category of any other type. If the sheet's
                        // destination equals it, the picker offers FROM_ACCOUNT, and otherwise
                        // TO_ACCOUNT. Example: an INCOME whose first destination category is the
                        // destination gives FROM_ACCOUNT.
                        if (mode == Mode.TRANSACTION_EDIT_ACCOUNT_CHOOSER && (TransactionEditor.getSelected()) != null) {
                            Transaction transaction = (Transaction) TransactionEditor.getSelected();
                            Account2 reference = transaction.getType() == Transaction.TransactionType.INCOME
                                    ? transaction.getDestCategoryAt(0)
                                    : transaction.getCategory();
                            pickerView.setup(CommonUtils.equalsItem(reference, destination) ? CategoryPickerView.TransferMode.FROM_ACCOUNT
                                    : CategoryPickerView.TransferMode.TO_ACCOUNT, destination, this);
                        } else if (TransactionEditor.hasSelection()) {
                            pickerView.setup(mode == Mode.ACCOUNT_DESTINATION_CHOOSER
                                            ? CategoryPickerView.TransferMode.FROM_ACCOUNT
                                            : CategoryPickerView.TransferMode.FROM_CATEGORY_TO_CATEGORY,
                                    destination, this);
                        }
                        break;
                    case TRANSACTION_NEW:
                        contentContainer.addView(pickerView, -1, -2);
                        // countActive of 2 or more gives FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT,
                        // which createTransferFromCategory handles; 1 or fewer gives
                        // FROM_CATEGORY_TO_CATEGORY.
                        pickerView.setup(AccountManager.countActive() > 1
                                        ? CategoryPickerView.TransferMode.FROM_CATEGORY_TO_CATEGORY_TO_ACCOUNT
                                        : CategoryPickerView.TransferMode.FROM_CATEGORY_TO_CATEGORY,
                                destination, this);
                        break;
                    case CATEGORY_DESTINATION_CHILD_ACTIONS:
                    case CATEGORY_DESTINATION_ACTIONS:
                        if (destination == null)
                            break;
                        // Height 0 with weight 1 lets the list take the space left in
                        // contentContainer. The first flag is true only in the top-level mode and
                        // the second only in the actions mode, so the two flags always match for
                        // category and overview.
                        contentContainer.addView(destinationView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                        destinationView.bind(
                                destination,
                                mode != Mode.CATEGORY_DESTINATION_CHILD_ACTIONS,
                                mode == Mode.CATEGORY_DESTINATION_ACTIONS,
                                this);
                        break;
                    case OVERVIEW_DESTINATION_CHILD_ACTIONS:
                    case OVERVIEW_DESTINATION_ACTIONS:
                        if (destination == null)
                            break;
                        contentContainer.addView(destinationView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                        destinationView.bind(
                                destination,
                                mode != Mode.OVERVIEW_DESTINATION_CHILD_ACTIONS,
                                mode == Mode.OVERVIEW_DESTINATION_ACTIONS,
                                this);
                        break;
                    case BUDGET_DESTINATION_ACTIONS:
                    case BUDGET_DESTINATION_VALUE:
                    case BUDGET_DESTINATION_VALUE_CHILD: {
                        if (destination == null)
                            break;

                        contentContainer.addView(budgetDestinationView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
                        // The first flag is false only for BUDGET_DESTINATION_VALUE_CHILD and the
                        // second is true only for BUDGET_DESTINATION_ACTIONS. Example:
                        // BUDGET_DESTINATION_VALUE binds with (true, false).
                        budgetDestinationView.bind(
                                destination,
                                mode != Mode.BUDGET_DESTINATION_VALUE_CHILD,
                                mode == Mode.BUDGET_DESTINATION_ACTIONS,
                                this);

                        if (mode == Mode.BUDGET_DESTINATION_VALUE || mode == Mode.BUDGET_DESTINATION_VALUE_CHILD) {
                            // selectBudget runs before refresh, so the panel refreshes against the
                            // newly selected node; onDismiss later closes it with
                            // closeBudgetItem(false).
                            BudgetCore.selectBudget(destination);
                            contentContainer.addView(budgetPanel);
                            budgetPanel.refresh();
                        }
                        break;
                    }
                    case TRANSACTION_ACTIONS:
                    case TRANSACTION:
                        contentContainer.addView(transactionPanel, -1, -2);
                        // TRANSACTION_ACTIONS sets the panel to false and also gets the action
                        // menu in the next switch.
                        transactionPanel.set(mode == Mode.TRANSACTION);
                        break;
                }

                switch (mode) {
                    case ACCOUNT_ACTIONS:
                    case OVERVIEW_DESTINATION_ACTIONS:
                    case OVERVIEW_DESTINATION_CHILD_ACTIONS:
                    case CATEGORY_DESTINATION_ACTIONS:
                    case CATEGORY_DESTINATION_CHILD_ACTIONS:
                    case TRANSACTION_ACTIONS:
                    case BUDGET_DESTINATION_ACTIONS:
                        contentContainer.addView(actionMenu, -1, -2);
                        updateActions();
                        break;
                }
                contentContainer.setClipToOutline(topContainer.getChildCount() == 0);
            } else {
                if (prevMode == Mode.TRANSACTION_ACTIONS && mode == Mode.TRANSACTION) {
                    // Keeps the panel built for TRANSACTION_ACTIONS, switches it to editing and
                    // removes the menu instead of rebuilding the containers.
                    transactionPanel.set(true);
                    contentContainer.removeView(actionMenu);
                } else {
                    switchMode(mode, true);
                }
            }
            // Runs on every path that changes the mode. When it runs from the constructor,
            // getDialog() may still be empty, which is why onCreateDialog repeats it with the new
            // dialog.
            applyDialogInsets(getDialog());
        }


        /**
         * Receives notifications through the TypefaceManager registration and casts each arg to
         * AppSettings.Event, so every notification must carry one. Transaction events refresh
         * parts of transactionPanel only in the transaction modes, expression events refresh the
         * account or budget panel, and finish events dismiss the sheet in the modes that own that
         * edit. Other events and modes are ignored.
         */
        @Override
        public void update(Observable o, Object arg) {
            switch ((AppSettings.Event) arg) {
                case TRANSACTION_TYPE:
                case TRANSACTION_ACCOUNTS:
                case TRANSACTION_CATEGORIES:
                    switch (mode) {
                        case TRANSACTION_NEW:
                        case TRANSACTION_ACTIONS:
                        case TRANSACTION:
                            transactionPanel.refreshHeader();
                            transactionPanel.refreshViews();
                            break;
                    }
                    break;
                case TRANSACTION_EXPRESSION:
                case TRANSACTION_FOCUS:
                case TRANSACTION_CURRENCY:
                    switch (mode) {
                        // TRANSACTION_ACTIONS is left out here, so expression, focus and currency
                        // changes refresh the panel only in TRANSACTION_NEW and TRANSACTION.
                        case TRANSACTION_NEW:
                        case TRANSACTION:
                            transactionPanel.refreshViews();
                            break;
                    }
                    break;
                case TRANSACTION_DATE:
                    switch (mode) {
                        case TRANSACTION_NEW:
                        case TRANSACTION_ACTIONS:
                        case TRANSACTION:
                            transactionPanel.refreshFooter();
                            break;
                    }
                    break;

                case TRANSACTION_EDIT_FINISHED:
                    switch (mode) {
                        case TRANSACTION_NEW:
                        case TRANSACTION_ACTIONS:
                        case TRANSACTION:
                            // Dismissing here also runs onDismiss, which for TRANSACTION and
                            // TRANSACTION_ACTIONS calls finishEdit(DISCARD) after the edit has
                            // already finished.
                            dismiss();
                            break;
                    }
                    break;

                case ACCOUNT_EDIT_FINISHED:
                    if (mode == Mode.ACCOUNT_BALANCE) {
                        dismiss();
                    }
                    break;

                case ACCOUNT_EXPRESSION:
                    switch (mode) {
                        case ACCOUNT_BALANCE:
                            accountPanel.refresh();
                            break;
                        case BUDGET_DESTINATION_VALUE:
                        case BUDGET_DESTINATION_VALUE_CHILD:
                            budgetPanel.refresh();
                            break;
                    }
                    break;

                case CATEGORY_EXPRESSION:
                    switch (mode) {
                        case BUDGET_DESTINATION_VALUE:
                        case BUDGET_DESTINATION_VALUE_CHILD:
                            budgetPanel.refresh();
                            break;
                    }
                    break;

                case BUDGET_DESTINATION_FINISH:
                    switch (mode) {
                        case BUDGET_DESTINATION_VALUE:
                        case BUDGET_DESTINATION_VALUE_CHILD:
                            // Only the budget value modes close on this event;
                            // BUDGET_DESTINATION_ACTIONS stays open.
                            dismiss();
                            break;
                    }
                    break;
            }
        }
    }
}
