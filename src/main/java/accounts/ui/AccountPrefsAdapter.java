/*
 * Builds and binds the rows of an account settings list for one account. setAccount stores the
 * account, decides whether the archive and delete rows appear, and rebuilds the list.
 * computeTargetPosition lays down each row type with its data, and bindItem turns that data into
 * titles, amounts, toggles and click handlers. Text edits and switch changes go to
 * AccountManager's edited-account setters; a switch flipped with no edit in progress opens an
 * edit, applies that one change and closes it again. setAccount must run before rows are built or
 * bound, since both read the account.
 */
package accounts.ui;

import app.account.Account;
import app.account.AccountManager;
import app.account.AppSettings;
import app.account.CommonUtils;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.TransactionEditor;

import app.currency.picker.CurrencyPicker;

import app.dialogs.DeleteAccountDialog;

import app.keypad.ListHeaderView;
import app.keypad.ListItemView;

import app.pages.AccountTypeDialog;
import app.pages.CalculatorDialog;
import app.pages.CurrencyDialogFragment;

import app.ui.AnimatedAdapter;
import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.bravidor.moneyiq.R;

import app.account.Amount;

// View types: 1 = section header, 2 = editable item, 3 = balance item, 4 = archive/delete item.
public class AccountPrefsAdapter extends AnimatedAdapter implements ListItemView.ListItemListener {

    /**
     * True only while this very account is the edited one and that edit is detached; while true,
     * the archive and delete rows are left out of the list.
     */
    private boolean editable;

    enum SectionType {GENERAL, BALANCE,}

    /**
     * Data for rows of view types 2 and 4; the click handler and onSwitchChanged switch on it, and
     * isInputMode makes only DESCRIPTION an inline text field.
     */
    enum ItemType {TYPE, DESCRIPTION, CURRENCY, BALANCE_INCLUDE_IN_BALANCE, BALANCE_INCLUDE_IN_EXPENSES, SMS_PARSE, SMS_ADJUST_BALANCE, ARCHIVE, DELETE}

    /**
     * Data for rows of view type 3, each showing one amount of the account.
     */
    enum BalanceItemType {CURRENT_BALANCE, CREDIT_LIMIT, SAVINGS_GOAL, CREDIT_BALANCE,}

    private Account account;

    public void setAccount(Account account) {
        this.account = account;
        editable = CommonUtils.equalsItem(AccountManager.getEditedAccount(), account) && AccountManager.isEditedDetached();
        // Called last so that any row building it triggers sees both the new account and the new
        // editable flag.
        resetAndCount();
    }

    @Override
    protected boolean onBindItem(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns an ItemViewHolder for every view type.
        return bindItem((ItemViewHolder) holder, position);
    }

    protected boolean bindItem(ItemViewHolder holder, final int position) {
        final View view = holder.itemView;
        // Type numbers match those added in computeTargetPosition: 1 header, 2 editable item, 3
        // balance item, 4 archive or delete item.
        switch (getItemViewType(position)) {
            case 1: {
                ListHeaderView header = (ListHeaderView) view;
                //noinspection SwitchStatementWithTooFewBranches,ConstantConditions
                switch ((SectionType) getItemData(position)) {
                    case GENERAL:
                        header.set(ResourceCache.getString2(R.string.account_prefs_header_general));
                        break;
                    case BALANCE:
                        header.set(ResourceCache.getString2(R.string.account_prefs_header_balance));
                        break;
                }
                // Headers dim together with the rows of an archived account.
                header.setEnabled(!account.isArchived());
                break;
            }

            case 3: {
                AccountItemView itemView = (AccountItemView) view;
                boolean enabled = !account.isArchived();
                int title = 0;
                // A null mode means a tap on the row opens no calculator, as for CREDIT_BALANCE.
                AccountManager.CalculatorMode mode = null;
                Amount amount = null;

                //noinspection SwitchStatementWithTooFewBranches,ConstantConditions
                switch ((BalanceItemType) getItemData(position)) {
                    case CURRENT_BALANCE:
                        amount = account.getBalance();
                        mode = AccountManager.CalculatorMode.BALANCE;
                        if (account.getType() == Account.AccountType.DEBT) {
                            // For a debt account the sign of the balance picks the wording: a
                            // negative balance gets the credit_my title, anything else the
                            // credit_to_me title.
                            title = CommonUtils.isNegative(amount) ? R.string.account_prefs_item_credit_my : R.string.account_prefs_item_credit_to_me;
                        } else {
                            title = R.string.account_prefs_item_regular_balance;
                        }
                        break;
                    case SAVINGS_GOAL:
                        amount = account.getTarget();
                        mode = AccountManager.CalculatorMode.GOAL;
                        title = R.string.account_prefs_item_savings_summary;
                        break;
                    case CREDIT_LIMIT:
                        amount = account.getLimit();
                        mode = AccountManager.CalculatorMode.CREDIT_LIMIT;
                        if (account.getType() == Account.AccountType.DEBT) {
                            // The limit is shown negated when the debt balance is negative.
                            if (CommonUtils.isNegative(account.getBalance())) {
                                amount = amount.negate();
                            }
                            title = R.string.account_prefs_item_credit_summary;
                        } else {
                            // Non-debt limits are always negated, so a stored limit of 500 is
                            // shown from -500; debt limits flip only while the balance is
                            // negative.
                            amount = amount.negate();
                            title = R.string.account_prefs_item_regular_limit;
                        }
                        break;
                    case CREDIT_BALANCE:
                        mode = null;
                        // The combined figure is read-only: the row is disabled and has no
                        // calculator mode.
                        enabled = false;
                        amount = account.getSurplus();
                        title = R.string.toolbar_balance_and_credit_limit;
                        break;
                }

                // Format the amount and bind data.
                Currency2 currency = CurrencyUtils.getCurrencyById(account.getCurrencyId());
                // Only the magnitude is formatted, so -250 shows as 250 with the symbol; the sign
                // survives only through the colour picked from the signed amount on the next line.
                String summary = CurrencyUtils.formatSymbolAmount(currency, CommonUtils.isNegative(amount) ? amount.negate() : amount, false);
                itemView.bind(AppUtils.getStringOrNull(title), summary, currency, AppSettings.Palette.getAccountColor(amount, true));
                itemView.setEnabled(enabled);
                // Copied into a final local so the anonymous listener can capture the mode chosen
                // for this row.
                final AccountManager.CalculatorMode clickModeTarget = mode;
                itemView.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Rows with a null mode ignore taps; the others show the calculator
                        // through the hosting activity's fragment manager.
                        if (clickModeTarget != null) { CalculatorDialog.newInstance(clickModeTarget).show(ViewStyles.unwrapFragmentActivity(v.getContext()).getSupportFragmentManager(), null); }
                    }
                });
                break;
            }

            case 2:
            case 4: {
                final ListItemView item = (ListItemView) view;
                String summary = null;
                String title;
                int icon = 0;
                int color = 0;
                Boolean toggleState = null;
                // Rows are disabled for archived accounts, except ARCHIVE and DELETE, which force
                // enabled so the account can still be unarchived or deleted.
                boolean enabled = !account.isArchived();
                //noinspection ConstantConditions
                final ItemType itemType = (ItemType) getItemData(position);
                switch (itemType) {
                    case TYPE:
                        if (account.getType() == Account.AccountType.SAVINGS) {
                            icon = R.drawable.toolbar_account_saving;
                        } else if (account.getType() == Account.AccountType.DEBT) {
                            icon = R.drawable.toolbar_account_debt;
                        } else {
                            icon = R.drawable.toolbar_account_regular;
                        }
                        summary = AccountManager.getTypeTitle(account.getType(), false).toString();
                        title = AppUtils.getStringOrNull(R.string.account_prefs_item_type);
                        break;
                    case CURRENCY:
                        Currency2 curr = account.getCurrency();
                        summary = AppUtils.getStringFormatted(R.string.prefs_general_currency_default_value, CurrencyUtils.getLocalizedName(curr), curr.getSymbol());
                        title = AppUtils.getStringOrNull(R.string.account_prefs_currency);
                        icon = R.drawable.toolbar_currency;
                        // Something is attached to account, don't allow currency change
                        enabled = TransactionEditor.countForAccount(account) == 0;
                        break;
                    case DESCRIPTION:
                        summary = account.getName();
                        title = AppUtils.getStringOrNull(R.string.account_prefs_desc);
                        icon = R.drawable.toolbar_description;
                        break;

                    case ARCHIVE:
                        // Only the three on/off rows set toggleState; TYPE, CURRENCY, DESCRIPTION
                        // and DELETE pass null.
                        toggleState = account.isArchived();
                        title = AppUtils.getStringOrNull(R.string.account_prefs_item_archive_account);
                        icon = R.drawable.toolbar_archive;
                        color = 0;
                        enabled = true;
                        break;
                    case BALANCE_INCLUDE_IN_BALANCE:
                        toggleState = account.isIncluded();
                        title = AppUtils.getStringOrNull(R.string.account_prefs_item_include_in_balance);
                        color = 0;
                        break;
                    case BALANCE_INCLUDE_IN_EXPENSES:
                        toggleState = account.isDebtActive();
                        title = AppUtils.getStringOrNull(R.string.account_prefs_item_include_in_expenses);
                        color = 0;
                        break;
                    case DELETE:
                        title = AppUtils.getStringOrNull(R.string.account_btn_delete);
                        icon = R.drawable.toolbar_delete;
                        color = AppSettings.Palette.overspentColor;
                        enabled = true;
                        break;
                    default:
                        title = AppUtils.getStringOrNull(0);
                        break;
                }
                item.bind(this, itemType, null, toggleState, icon, null, title, summary, null, 2, color, false, false, enabled, enabled);
                item.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        DialogFragment dialog = null;
                        switch (itemType) {
                            case ARCHIVE:
                            case BALANCE_INCLUDE_IN_BALANCE:
                            case BALANCE_INCLUDE_IN_EXPENSES: {
                                // On/off rows flip their switch instead of opening a dialog.
                                item.toggleSwitch();
                                return;
                            }
                            case TYPE:
                                dialog = AccountTypeDialog.newInstance(account);
                                break;
                            case CURRENCY:
                                // The picked currency goes straight to
                                // AccountManager.setEditedCurrency.
                                dialog = CurrencyDialogFragment.newInstance(CurrencyPicker.Scope.ACCOUNT, account.getCurrency(), AccountManager::setEditedCurrency);
                                break;
                            case DELETE:
                                dialog = new DeleteAccountDialog();
                                break;
                            default:
                                // DESCRIPTION opens nothing here; it is edited inline through
                                // isInputMode and onTextChanged2.
                                return;
                        }
                        // Reached only with a dialog set, since every case that leaves it null
                        // returns first.
                        dialog.show(ViewStyles.unwrapFragmentActivity(item.getContext()).getSupportFragmentManager(), null);
                    }
                });
                break;
            }
        }
        return true;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only types 1 to 4 get a view; any other type would leave view null.
        View view = null;
        switch (viewType) {
            case 1: {
                view = new ListHeaderView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                view.setPadding(LayoutHelper.dpToPx[20], LayoutHelper.dpToPx[8], LayoutHelper.dpToPx[20], LayoutHelper.dpToPx[8]);
                break;
            }

            case 3: {
                view = new AccountItemView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                break;
            }

            case 2:
            case 4: {
                view = new ListItemView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                break;
            }
        }
        return new ItemViewHolder(view);
    }

    @Override
    public void onMenuClick(ListItemView item, View anchor) {
    }

    @Override
    public boolean isInputMode(ListItemView item) {
        // Only the DESCRIPTION row takes inline text entry.
        switch ((ItemType) item.getType()) {
            case DESCRIPTION:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onTextChanged2(ListItemView item, String string) {
        // Each text change goes straight to the edited account's title, with no length or
        // emptiness check here.
        AccountManager.setEditedTitle(string);
    }

    @Override
    protected int computeTargetPosition(ItemList items) {
        // Rows come in this order: general header, type, currency, description, balance header,
        // balance rows, toggles, then archive and delete. For example, a regular account with a
        // limit of 100 gets CURRENT_BALANCE, CREDIT_LIMIT and CREDIT_BALANCE, while a savings
        // account gets CURRENT_BALANCE and SAVINGS_GOAL.
        items.addItemWithData(1, SectionType.GENERAL);
        items.addItemWithData(2, ItemType.TYPE);
        items.addItemWithData(2, ItemType.CURRENCY);
        items.addItemWithData(2, ItemType.DESCRIPTION);
        items.addItemWithData(1, SectionType.BALANCE);
        items.addItemWithData(3, BalanceItemType.CURRENT_BALANCE);
        if (account.getType() == Account.AccountType.SAVINGS) {
            items.addItemWithData(3, BalanceItemType.SAVINGS_GOAL);
        } else {
            items.addItemWithData(3, BalanceItemType.CREDIT_LIMIT);
            // Debt accounts show a limit row but never the combined balance row; regular accounts
            // show it only for a non-zero limit.
            if (account.getType() == Account.AccountType.REGULAR && !CommonUtils.isZero(account.getLimit())) {
                items.addItemWithData(3, BalanceItemType.CREDIT_BALANCE);
            }
        }
        items.addItemWithData(2, ItemType.BALANCE_INCLUDE_IN_BALANCE);
        if (account.getType() == Account.AccountType.DEBT) {
            // The include-in-expenses toggle exists only for debt accounts.
            items.addItemWithData(2, ItemType.BALANCE_INCLUDE_IN_EXPENSES);
        }

        // Archive and delete are hidden while this account's detached edit is open.
        if (!editable) {
            items.addItemWithData(4, ItemType.ARCHIVE);
            if (!editable) { items.addItemWithData(4, ItemType.DELETE); }
        }
        return -1;
    }

    @Override
    public void onSwitchChanged(ListItemView view, boolean value) {
        // The cast assumes switch changes come only from rows whose data is an ItemType.
        ItemType type = (ItemType) view.getType();
        switch (type) {
            case ARCHIVE: {
                // A value that already matches the account returns early, so no edit is begun for
                // it.
                if (account.isArchived() == value) { return; }
                break;
            }
            case BALANCE_INCLUDE_IN_BALANCE: {
                if (account.isIncluded() == value) { return; }
                break;
            }
            case BALANCE_INCLUDE_IN_EXPENSES: {
                if (account.isDebtActive() == value) { return; }
                break;
            }
        }

        // If an edit is already in progress, the change joins it and is left for that edit to
        // apply; otherwise a short edit is opened here.
        boolean needBeginEdit = AccountManager.getEditedAccount() == null;
        if (needBeginEdit) { AccountManager.beginEdit(account, AccountManager.EditSource.EDITOR, null); }

        switch (type) {
            case ARCHIVE: {
                AccountManager.setEditedArchived(value);
                break;
            }
            case BALANCE_INCLUDE_IN_BALANCE: {
                AccountManager.setEditedIncluded(value);
                break;
            }
            case BALANCE_INCLUDE_IN_EXPENSES: {
                AccountManager.setEditedDebtActive(value);
                break;
            }
        }

        if (needBeginEdit) {
            boolean actionApply = AccountManager.isEditChanged();
            // The short edit is applied only if the setter changed something, and discarded
            // otherwise.
            AccountManager.performEdit(actionApply ? AccountManager.EditAction.APPLY : AccountManager.EditAction.DISCARD);
        }
    }
}
