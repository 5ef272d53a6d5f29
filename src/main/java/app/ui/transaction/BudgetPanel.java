/*
 * Shows the current budget draft in a header row above a budget keypad, on the status-bar
 * background. refresh, onMagic and onApply each first check that BudgetCore has a budget item.
 * When it has none, the listener's onEmpty fires and nothing else happens. Otherwise the keypad's
 * magic action becomes onAddClick and its apply action becomes onSettingsClick.
 */
package app.ui.transaction;

import android.content.Context;
import android.widget.LinearLayout;

import app.account.AppSettings;
import app.account.BudgetCore;
import app.keypad.KeypadView;
import app.keypad.KeypadView.KeypadListener;
import app.keypad.KeypadView.KeypadMode;
import app.ui.LayoutHelper;

public class BudgetPanel extends LinearLayout implements KeypadListener {

    public interface BudgetListener {
        void onEmpty();

        void onAddClick();

        void onSettingsClick();
    }

    private final BudgetListener listener;
    private final ExpressionRowView headerView;
    private final KeypadView listView;

    public BudgetPanel(Context context, BudgetListener budgetListener) {
        super(context);
        listener = budgetListener;

        setOrientation(VERTICAL);
        setBackgroundColor(AppSettings.Palette.statusBarTone);
        final int top = LayoutHelper.dpToPx[8];
        final int side = LayoutHelper.dpToPx[12];
        setPadding(side, top, side, side);

        headerView = new ExpressionRowView(context);
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, LayoutHelper.dpToPx[8]);
        addView(headerView, layoutParams);

        listView = new KeypadView(context, KeypadMode.BUDGET, this);
        addView(listView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private void onNoAccounts() {
        listener.onEmpty();
    }

    // Notifies the listener when there is no budget item to work on.
    private boolean hasAccounts() {
        // The check runs on every call, so onEmpty fires each time one of the three entry points
        // finds the item missing.
        if (BudgetCore.getBudgetItem() == null) {
            onNoAccounts();
            return false;
        }
        return true;
    }

    @Override
    public void onMagic() {
        if (!hasAccounts()) {
            return;
        }
        listener.onAddClick();
    }

    public void refresh() {
        if (!hasAccounts()) {
            return;
        }

        // The header shows the report period's name, the draft's display text, the budget currency
        // symbol and the budget icon colour after adjustTone.
        headerView.bind(BudgetCore.getPeriodName(true, BudgetCore.getReportPeriod()), BudgetCore.getBudgetDraft().getDisplayText(), BudgetCore.getBudgetCurrency().getSymbol(), AppSettings.Palette.adjustTone(BudgetCore.getBudgetIconColor(), false));
        listView.refresh();
    }

    @Override
    public void onApply() {
        if (!hasAccounts()) {
            return;
        }
        listener.onSettingsClick();
    }
}
