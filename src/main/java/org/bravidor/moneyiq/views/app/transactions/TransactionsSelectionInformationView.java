/*
 * Shows a clickable summary of the current transaction selection in four rows, stacked as income,
 * expense, balance and transfer. refresh() reads sums and counts from TransactionEditor and either
 * binds each row or hides it. A row is hidden when its count is zero. The balance row shows only
 * when both income and expense are present.
 */
package org.bravidor.moneyiq.views.app.transactions;

import app.account.AppSettings;
import app.account.Currency2;
import app.account.CurrencyUtils;
import app.account.Transaction;
import app.account.TransactionEditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.AppUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

import app.account.Amount;

/**
 * Rows are created once in the constructor and only bound or hidden later, so refresh() never adds
 * or removes views.
 */
public class TransactionsSelectionInformationView extends FrameLayout {
  private final InformationRow incomeRow;
  private final InformationRow expenseRow;
  private final InformationRow balanceRow;
  private final InformationRow transferRow;

  public TransactionsSelectionInformationView(@NonNull Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TransactionsSelectionInformationView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setClickable(true);

    final LinearLayout container = new LinearLayout(context);
    {
      container.setOrientation(LinearLayout.VERTICAL);
      final int p1 = LayoutHelper.dpToPx[16];
      final int p2 = LayoutHelper.dpToPx[ 8];
      container.setPadding(p1,p2,p1,p2);

      incomeRow = new InformationRow(context);
      container.addView(incomeRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      expenseRow = new InformationRow(context);
      container.addView(expenseRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      balanceRow = new InformationRow(context);
      container.addView(balanceRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      transferRow = new InformationRow(context);
      container.addView(transferRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * Content view
   */
  private static class InformationRow extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView countView;
    private final MoneyView amountView;

    /**
     * The SRC_IN colour filter draws the icon's shape in the amount colour, so icon and amount
     * always share one colour.
     */
    public void bind(@DrawableRes int iconResId, String title, @Nullable Integer count, Amount amount, Currency2 currency, int amountColor) {
      iconView.setImageDrawable(ResourceCache.getDrawable(iconResId));
      iconView.setColorFilter(amountColor, PorterDuff.Mode.SRC_IN);

      titleView.setText(title);
      titleView.setTextColor(AppSettings.Palette.dialogTitleColor);

      // A null count hides the count view; the balance row passes null because it has no count of
      // its own.
      if (count == null) {
        countView.setVisibility(View.GONE);
      } else {
        countView.setVisibility(View.VISIBLE);
        // String.format uses the default locale, so digits follow the device locale.
        countView.setText(String.format("(%d)", count));
        countView.setTextColor(AppSettings.Palette.listValueColor);
      }

      amountView.setText(
          amountColor,
          CurrencyUtils.formatPrimary(currency, amount, false),
          currency.getSymbol()
      );
    }

    public InformationRow(@NonNull Context context) {
      super(context);

      setOrientation(HORIZONTAL);
      setGravity(Gravity.CENTER_VERTICAL);
      {
        final int p = LayoutHelper.dpToPx[4];
        setPadding(0,p,0,p);
      }

      iconView = new ImageView(context);
      {
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[24]);
        params.setMarginEnd(LayoutHelper.dpToPx[8]);
        addView(iconView, params);
      }

      titleView = new TextView(context);
      {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutHelper.applyTextAppearance(titleView, Gravity.START | Gravity.TOP, AppSettings.TextStyle.LIST_TITLE1);
        addView(titleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      }

      countView = new TextView(context);
      {
        LayoutHelper.applyTextAppearance(countView, Gravity.START | Gravity.TOP, AppSettings.TextStyle.LIST_COMMENT0);
        final LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        {
          final int p = LayoutHelper.dpToPx[8];
          params.setMargins(p,0,p,0);
        }
        addView(countView, params);
      }

      amountView = new MoneyView(context, AppSettings.TextStyle.LIST_BALANCE1, AppSettings.TextStyle.LIST_BALANCE1_CURRENCY, true);
      {
        // Weight 1 with zero width lets the amount fill whatever space the icon, title and count
        // leave.
        addView(amountView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      }
    }
  }

  /**
   * Rebinds every row from the current selection and sets a ripple background.
   */
  public void refresh() {
    // With no selection it returns at once, leaving the rows and background as they were bound
    // last.
    if (!TransactionEditor.hasSelection()) {
      return;
    }

    final Currency2 primaryCurrency = CurrencyUtils.getSelectedCurrency();
    final Amount expenseAmount = TransactionEditor.sumSelected(Transaction.TransactionType.EXPENSE, false);
    final Amount incomeAmount = TransactionEditor.sumSelected(Transaction.TransactionType.INCOME, false);
    // The sum of the two selected amounts exactly as sumSelected returns them.
    final Amount balanceAmount = incomeAmount.add(expenseAmount);
    final Amount transferAmount = TransactionEditor.sumSelected(Transaction.TransactionType.TRANSFER, false);
    final int numTransfers = TransactionEditor.countOfType(Transaction.TransactionType.TRANSFER);
    final int numIncome = TransactionEditor.countOfType(Transaction.TransactionType.INCOME);
    final int numExpense = TransactionEditor.countOfType(Transaction.TransactionType.EXPENSE);

    // A zero count hides the row instead of showing a zero amount; rows are bound with the counts
    // from countOfType.
    if (numExpense == 0) {
      expenseRow.setVisibility(GONE);
    } else {
      expenseRow.setVisibility(VISIBLE);
      expenseRow.bind(
          R.drawable.toolbar_expense,
          AppUtils.getStringOrNull(R.string.toolbar_expenses),
          numExpense, expenseAmount,
          primaryCurrency,
          AppSettings.Palette.getAccountColor(expenseAmount, true)
      );
    }

    if (numIncome == 0) {
      incomeRow.setVisibility(GONE);
    } else {
      incomeRow.setVisibility(VISIBLE);
      incomeRow.bind(
          R.drawable.toolbar_income,
          AppUtils.getStringOrNull(R.string.toolbar_incomes),
          numIncome, incomeAmount,
          primaryCurrency,
          AppSettings.Palette.getAccountColor(incomeAmount, true)
      );
    }

    if (numTransfers == 0) {
      transferRow.setVisibility(GONE);
    } else {
      transferRow.setVisibility(VISIBLE);
      transferRow.bind(
          R.drawable.toolbar_transfer,
          AppUtils.getStringOrNull(R.string.toolbar_transactions_transfer),
          numTransfers, transferAmount,
          primaryCurrency,
          AppSettings.Palette.getTransactionColor(Transaction.TransactionType.TRANSFER, true)
      );
    }

    // Balance is shown only when both income and expense are selected; with only one kind it would
    // just repeat that row.
    if (numIncome == 0 || numExpense == 0) {
      balanceRow.setVisibility(GONE);
    } else {
      balanceRow.setVisibility(VISIBLE);
      balanceRow.bind(
          R.drawable.toolbar_balance,
          AppUtils.getStringOrNull(R.string.toolbar_available),
          null, balanceAmount,
          primaryCurrency,
          AppSettings.Palette.getAccountColor(balanceAmount, true)
      );
    }

    final int rippleColor = AppSettings.Palette.listSubtitleColor;
    // The ripple drawable is recreated on each refresh with the list subtitle colour.
    setBackground(ViewStyles.createRippleDrawable(rippleColor, rippleColor, Color.TRANSPARENT, Color.TRANSPARENT, LayoutHelper.dpToPx[0]));
  }
}
