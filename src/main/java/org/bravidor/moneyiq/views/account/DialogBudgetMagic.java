/*
 * Builds a dialog of one-tap suggested values for a budget, a credit limit, a simple limit or a
 * goal, chosen by the calculator type it is created with. newInstance packs the type and an
 * optional destination id into arguments. a(Context) reads them back into a MagicState. c(Bundle)
 * runs fillItems to resolve any missing context and build the suggestion rows, then shows them
 * through MagicAdapter in a single-choice list. A click derives a base amount, replaces it with
 * the row's value or combines the two, and saves the result through IQOverview or IQAccounts.
 * hasItems runs the same fillItems on a throwaway state and reports whether any row was produced.
 */
package org.bravidor.moneyiq.views.account;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.data.Amounts;
import org.bravidor.moneyiq.data.DM;
import org.bravidor.moneyiq.data.Destination;
import org.bravidor.moneyiq.data.Filter;
import org.bravidor.moneyiq.data.IQAccounts;
import org.bravidor.moneyiq.data.IQCurrencies;
import org.bravidor.moneyiq.data.IQCurrency;
import org.bravidor.moneyiq.data.IQOverview;
import org.bravidor.moneyiq.data.IQTransactions;
import org.bravidor.moneyiq.helpers.LayoutHelper;
import org.bravidor.moneyiq.helpers.ResourceHelper;
import org.bravidor.moneyiq.helpers.Strings;
import org.bravidor.moneyiq.widgets.MoneyView;
import b.a.a.b_2;

public class DialogBudgetMagic extends android.support.v4.app.i {

    /**
     * Selects which suggestions fillItems builds and how a click is saved; set in a(Context) from
     * the arguments.
     */
    private SimpleCalculator.Type type;

    /**
     * REPLACE makes the row's value the new amount outright; INCREMENT combines the row's value
     * with a base amount that the click handler derives for the current type.
     */
    private enum MagicType {
        REPLACE,
        INCREMENT
    }

    /**
     * One suggestion row. REPLACE rows carry the format "= %s" and text from formatAmount, while
     * INCREMENT rows carry a null format and text from formatDelta.
     */
    private static class MagicItem {
        MagicType kind;
        CharSequence title;
        int icon;
        int color;
        b_2 value;
        String amountText;
        String format;

        MagicItem(MagicType kind, CharSequence title, int icon, int color, b_2 value, String amountText, String format) {
            this.kind = kind;
            this.title = title;
            this.value = value;
            this.icon = icon;
            this.color = color;
            this.amountText = amountText;
            this.format = format;
        }
    }

    /**
     * Context shared between fillItems and the click handler; a null field means it is not yet
     * resolved, and fillItems fills it in.
     */
    private static class MagicState {
        private Destination account;
        private IQOverview.OverviewType overviewType;
        private IQCurrency currency;
        public MagicState() {}
        /**
         * A null account leaves all three fields null, so the BUDGET branch of fillItems resolves
         * them from the overview's current state.
         */
        public MagicState(Destination account) {
            if (account != null) {
                this.account = account;
                this.currency = account.getCurrency();
                this.overviewType = IQOverview.getDestinationType(account);
            }
        }
    }

    /**
     * fillItems mutates this object during c(), so the click handler sees the destination resolved
     * there, and the adapter reads its currency symbol for every row.
     */
    private DialogBudgetMagic.MagicState state;

    /**
     * BUDGET gets its own string; every other type takes SimpleCalculator's title for the
     * fragment's type field.
     */
    private String getTitle(SimpleCalculator.Type type) {
        if (type == SimpleCalculator.Type.BUDGET) {
            return Strings.get(R.string.magic_dlg_budget);
        } else {
            return SimpleCalculator.getTitle(this.type);
        }
    }

    /**
     * The type is stored by ordinal, so reading it back depends on SimpleCalculator.Type keeping
     * its order. "dst" is written only for a non-null account; otherwise a(Context) falls back to
     * id 0.
     */
    public static DialogBudgetMagic newInstance(SimpleCalculator.Type type, Destination account) {
        DialogBudgetMagic frag = new DialogBudgetMagic();
        Bundle args = new Bundle();
        args.putInt("type", type.ordinal());
        if (account != null) {
            args.putLong("dst", account.getId());
        }
        frag.g(args);
        return frag;
    }

    /**
     * Appends the suggestions for the given type to items and may write account, overview type and
     * currency into s. Types not handled by the switch add nothing.
     */
    static void fillItems(SimpleCalculator.Type type, MagicState s, ArrayList<MagicItem> items) {
        MagicItem item;
        switch (type) {
            case BUDGET:
                // Resolution order is the filter destination, then the edited destination with the
                // edited overview type and current currency, and otherwise no account, using the
                // global overview type and the default currency.
                if (s.account == null) {
                    IQCurrency currency;
                    if (IQOverview.getFilterDestination() != null) {
                        s.account = IQOverview.getFilterDestination();
                        s.overviewType = IQOverview.getDestinationType(s.account);
                        currency = s.account.getCurrency();
                    } else if(IQOverview.getEditedDestination()!= null) {
                        s.overviewType = IQOverview.getEditedOverviewType();
                        s.account = IQOverview.getEditedDestination();
                        currency = IQOverview.getCurrentCurrency();
                    } else {
                        s.overviewType = IQOverview.getOverviewType();
                        s.account = null;
                        currency = IQCurrencies.getDefaultCurrency();
                    }
                    s.currency = currency;
                }

                // Add item to set budget from previous period
                b_2 prevValue = Amounts.ZERO;
                item = new MagicItem(MagicType.REPLACE, Strings.get(R.string.magic_prev_period), R.drawable.ic_restore, ResourceHelper.getColor(s.overviewType == IQOverview.OverviewType.EXPENSES ?
                        R.color.transaction_expense : R.color.transaction_income), prevValue, IQCurrencies.formatAmount(s.currency, prevValue, false), "= %s");
                if(!Amounts.isZero(item.value)) items.add(item);

                // Add item to set budget against future periods
                b_2 futureValue = Amounts.ZERO;
                item = new MagicItem(MagicType.INCREMENT, Strings.get(R.string.magic_future_transactions), R.drawable.ic_calendar_plus,
                        ResourceHelper.getColor(R.color.transaction_income), futureValue, IQCurrencies.formatDelta(s.currency, futureValue, false), null);
                if(!Amounts.isZero(item.value)) items.add(item);

                // Add item to make budget equal to difference (result of past transactions differs from current)
                b_2 diffAmount;
                // Without an account, the sum is the expense or income of the page at the current
                // offset, chosen by overview type, and the budget is the matching budget
                // remainder. With an account, both come from that destination.
                int offset = IQOverview.getPageOffset();
                b_2 sumAmount;
                b_2 budgetAmount;
                if (s.account == null) {
                    if(s.overviewType == IQOverview.OverviewType.EXPENSES) {
                        sumAmount = IQOverview.getPage(offset).getExpense((Filter) null);
                    }else{
                        sumAmount = IQOverview.getPage(offset).getIncome(null);
                    }
                    budgetAmount = IQOverview.getBudgetRemainder(s.overviewType == IQOverview.OverviewType.EXPENSES);
                } else {
                    sumAmount = IQOverview.getCurrentPage().getSum(null, s.account);
                    // When a transaction is being edited, its amount for this destination is
                    // folded into the sum if non-zero, so the suggestion reflects the pending
                    // edit.
                    b_2 editedAmount = (IQTransactions.getEditedTransaction()) == null ? null : IQTransactions.getAmountFor(IQTransactions.getEditedTransaction(), s.account, false);
                    if (!Amounts.isZero(editedAmount)) {
                        sumAmount = sumAmount.a(editedAmount);
                    }
                    budgetAmount = IQOverview.calcBudgetValue(null, s.account, s.account.getCurrency());
                }
                diffAmount = sumAmount.b(budgetAmount);
                // The title follows the overview type. The colour follows the sign: a negative
                // difference uses the expense colour, anything else the income colour. A zero
                // difference is dropped below.
                item = new MagicItem(MagicType.INCREMENT, Strings.get(s.overviewType == IQOverview.OverviewType.EXPENSES ?
                        R.string.magic_difference_expense : R.string.magic_difference_income), R.drawable.ic_check_circle,
                        ResourceHelper.getColor(Amounts.isNegative(diffAmount) ? R.color.transaction_expense : R.color.transaction_income), diffAmount,
                        IQCurrencies.formatDelta(s.currency, diffAmount, false), null);
                if(!Amounts.isZero(item.value)) items.add(item);
            break;

            // The balance's sign picks the title and colour. A negative balance is passed through
            // c() before it is compared with the credit limit. The row is offered only when the
            // two differ, and it stores the raw balance, not the c() result.
            case ACCOUNT_CREDIT_LIMIT:
                s.currency = IQAccounts.getEditedAccount().getCurrency();
                b_2 creditAmount = IQAccounts.getEditedAccount().getBalance();

                if (!Amounts.isEqual(Amounts.isNegative(creditAmount) ? creditAmount.c() : creditAmount, IQAccounts.getEditedAccount().getCreditLimit())) {
                    item = new MagicItem(MagicType.REPLACE, Strings.get(Amounts.isNegative(creditAmount) ?
                            R.string.account_prefs_item_credit_my : R.string.account_prefs_item_credit_to_me), R.drawable.ic_check_circle,
                            ResourceHelper.getColor(Amounts.isNegative(creditAmount) ? R.color.transaction_expense : R.color.transaction_income),
                            creditAmount, IQCurrencies.formatAmount(s.currency, creditAmount, false), "= %s");
                    items.add(item);
                }
            break;

            // Always adds exactly one row holding the edited account's balance, titled like the
            // simple-balance calculator and drawn in the expense colour.
            case ACCOUNT_SIMPLE_LIMIT:
                s.currency = IQAccounts.getEditedAccount().getCurrency();
                b_2 simpleAmount = IQAccounts.getEditedAccount().getBalance();

                item = new MagicItem(MagicType.REPLACE, SimpleCalculator.getTitle(SimpleCalculator.Type.ACCOUNT_SIMPLE_BALANCE),
                        R.drawable.ic_check_circle, ResourceHelper.getColor(R.color.transaction_expense),
                        simpleAmount, IQCurrencies.formatAmount(s.currency, simpleAmount, false), "= %s");
                items.add(item);
            break;

            // Same shape as the simple-limit row, but drawn in the income colour.
            case ACCOUNT_GOAL:
                s.currency = IQAccounts.getEditedAccount().getCurrency();
                b_2 goalAmount = IQAccounts.getEditedAccount().getBalance();
                item = new MagicItem(MagicType.REPLACE, SimpleCalculator.getTitle(SimpleCalculator.Type.ACCOUNT_SIMPLE_BALANCE),
                        R.drawable.ic_check_circle, ResourceHelper.getColor(R.color.transaction_income),
                        goalAmount, IQCurrencies.formatAmount(s.currency, goalAmount, false), "= %s");
                items.add(item);
            break;
        }
    }

    /**
     * Uses a fresh MagicState, so no dialog's state changes. fillItems still reads the global
     * IQOverview and IQAccounts data.
     */
    public static boolean hasItems(SimpleCalculator.Type type, Destination account) {
        ArrayList<MagicItem> items = new ArrayList<>();
        MagicState s = new MagicState(account);
        fillItems(type, s, items);
        return !items.isEmpty();
    }

    @Override
    public void a(Context activity) {
        super.a(activity);
        // A missing "type" argument defaults to BUDGET. The destination is looked up by id, with 0
        // when no "dst" was stored.
        type = SimpleCalculator.Type.values()[j().getInt("type", SimpleCalculator.Type.BUDGET.ordinal())];
        state = new MagicState(IQOverview.getDestinationById(j().getLong("dst", 0)));
    }


    @Override
    public Dialog c(Bundle savedInstanceState) {
        // fillItems must run before the listener can fire, because it resolves state.account. The
        // same final list backs the adapter and the listener, so pos indexes the row that was
        // shown.
        final ArrayList<MagicItem> items = new ArrayList<>();
        fillItems(type, state, items);

        MaterialDialog.a_2 builder = new MaterialDialog.a_2(m());
        builder.b(R.layout.dialog_list, false);
        builder.a(getTitle(type));
        final MaterialDialog dialog = builder.b();

        View v = dialog.i();
        MagicAdapter adapter = new MagicAdapter(m(), R.layout.item_title_money, items);
        ListView l = v.findViewById(R.id.list);
        l.setAdapter(adapter);
        l.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        l.setDivider(ResourceHelper.getDrawable(R.drawable.list_separator));
        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The base amount is calcBudgetValue for period 0 when BUDGET has an account, the
                // edited account's balance for the three account types, and ZERO otherwise.
                b_2 amount = Amounts.ZERO;
                IQOverview.getPageOffset();
                switch (type) {
                    case BUDGET:
                        if (state.account != null) {
                            amount = IQOverview.calcBudgetValue(0, state.account, state.account.getCurrency());
                        }
                        break;
                    case ACCOUNT_CREDIT_LIMIT:
                    case ACCOUNT_SIMPLE_LIMIT:
                    case ACCOUNT_GOAL:
                        amount = IQAccounts.getEditedAccount().getBalance();
                        break;
                }
                // For example, clicking a REPLACE row worth 500 yields 500 whatever the base was,
                // while an INCREMENT row yields base.a(value).
                MagicItem item = items.get(pos);
                switch (item.kind) {
                    case REPLACE:
                        amount = item.value;
                        break;
                    case INCREMENT:
                        amount = amount.a(item.value);
                        break;
                }
                // BUDGET without a resolved account saves nothing. Credit and simple limits both
                // go through copyAccount, and goals through setGoal.
                switch (type) {
                    case BUDGET:
                        if (state.account != null) {
                            IQOverview.saveBudget(0, state.account, amount, true);
                        }
                        break;
                    case ACCOUNT_CREDIT_LIMIT:
                    case ACCOUNT_SIMPLE_LIMIT:
                        IQAccounts.copyAccount(amount);
                        break;
                    case ACCOUNT_GOAL:
                        IQAccounts.setGoal(amount);
                        break;
                }
                b();
            }
        });
        return dialog;
    }

    /**
     * A non-static inner class, because rows need m() and the dialog's state for the currency
     * symbol.
     */
    private class MagicAdapter extends ArrayAdapter<MagicItem> {

        class ViewHolder {
            ImageView icon;
            TextView title;
            MoneyView money;
        }

        private ArrayList<MagicItem> items;

        MagicAdapter(Context context, int textViewResourceId, ArrayList<MagicItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Inflation, view lookup, the icon tint and font setup happen only for new views.
            // Recycled views reuse the holder stored in their tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) m().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_title_money, null);
                ViewHolder holder = new ViewHolder();
                holder.icon = v.findViewById(R.id.icon);
                holder.icon.setColorFilter(DM.getTheme().iconColor, PorterDuff.Mode.SRC_IN);
                holder.title = v.findViewById(R.id.title);
                LayoutHelper.setupTextView(holder.title, Gravity.TOP | Gravity.LEFT, DM.Font.LIST_TITLE, ResourceHelper.getArray(R.array.list_title));
                holder.money = v.findViewById(R.id.money);
                holder.money.setFonts(DM.Font.HISTORY_LIST_DATE_BALANCE, DM.Font.HISTORY_LIST_DATE_BALANCE_CURRENCY, DM.Font.HISTORY_LIST_DATE_BALANCE);
                v.setTag(holder);
            }
            MagicItem item = items.get(position);
            if (item != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.icon.setImageDrawable(ResourceHelper.getDrawable(item.icon));
                holder.title.setText(item.title);
                holder.money.setFormat(item.format);
                // The symbol comes from state.currency, the same currency fillItems used to format
                // amountText, so one symbol serves every row.
                holder.money.setMoney(item.color, item.amountText, state.currency.getSymbol());
            }
            return v;
        }
    }
}
