/*
 * Draws one transaction as a list row. A circular category icon sits on the left. Beside it is a
 * column holding the title with the main amount, a row with the account icon and name next to an
 * optional second amount, optional recurrence and reminder lines, and an optional memo. The
 * constructor builds the whole view tree once and keeps references to every part that changes.
 * set(Transaction) binds a transaction by rewriting every text, color, icon and visibility, so a
 * reused row never keeps state from an earlier bind; getTransaction returns whatever set last
 * stored, or null before the first call.
 */
package app.ui.filters;

import app.account.AccountManager;
import app.account.AppSettings.Palette;
import app.account.AppSettings.TextStyle;
import app.account.CategoryRegistry;
import app.account.CurrencyUtils;
import app.account.Currency2;
import app.account.Account2;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.account.CommonUtils;
import app.account.Amount;
import app.ui.ColorScheme;
import app.ui.DateUtils;
import app.ui.AppUtils;
import app.ui.LayoutHelper;
import app.ui.ResourceCache;
import app.ui.ViewStyles;
import app.ui.transaction.RowView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

public class TransactionItemView extends LinearLayout {

    /**
     * Holds the transaction last passed to set and is read back by getTransaction; it stays null
     * until set has run.
     */
    private Transaction transaction;

    /**
     * Circular icon at the start of the row; set binds it to the destination category's icon and
     * icon color.
     */
    private final RowView.CircleIconView amountView;
    /**
     * Kept as a field so set can fade the whole text block for templates with a single call.
     */
    private final LinearLayout textColumn;
    private final TextView titleView;
    private final MoneyView balanceView;
    private final MoneyView secondaryBalanceView;
    private final ImageView iconView;
    private final TextView valueView;
    private final LinearLayout recurrenceRow;
    private final ImageView recurrenceIcon;
    private final TextView recurrenceText;
    private final LinearLayout reminderRow;
    private final ImageView reminderIcon;
    private final TextView reminderText;
    private final TextView commentView;

    public TransactionItemView(Context context) {
        this(context, null, 0);
    }

    public TransactionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // There is only horizontal padding, so the row's height comes from the children's vertical
        // margins.
        setPadding(LayoutHelper.dpToPx[16], 0, LayoutHelper.dpToPx[16], 0);

        amountView = new RowView.CircleIconView(context);
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(
                LayoutHelper.dpToPx[44], LayoutHelper.dpToPx[44]
        );
        amountParams.topMargin = LayoutHelper.dpToPx[8];
        amountParams.bottomMargin = LayoutHelper.dpToPx[8];
        // The end margin switches sides in right-to-left layouts, so the gap always sits between
        // the icon and the text column.
        amountParams.setMarginEnd(LayoutHelper.dpToPx[16]);
        addView(amountView, amountParams);

        textColumn = new LinearLayout(context);
        textColumn.setOrientation(VERTICAL);

        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(HORIZONTAL);
        topRow.setGravity(Gravity.BOTTOM);

        titleView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(titleView, Gravity.START | Gravity.TOP,
                TextStyle.LIST_TITLE1, 1, TextUtils.TruncateAt.END, Palette.textColor);
        // Width 0 with weight 1 lets the title take whatever width the wrap-content amount leaves,
        // so a long title is cut with an ellipsis instead of pushing the amount off the row.
        topRow.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        balanceView = new MoneyView(context, TextStyle.LIST_BALANCE1, TextStyle.LIST_BALANCE1_CURRENCY, true);
        LinearLayout.LayoutParams balanceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        balanceParams.setMarginStart(LayoutHelper.dpToPx[6]);
        topRow.addView(balanceView, balanceParams);
        textColumn.addView(topRow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(HORIZONTAL);
        // As in the top row, children are aligned to the bottom edge, so texts of different sizes
        // share one bottom line.
        bottomRow.setGravity(Gravity.BOTTOM);

        LinearLayout categoryRow = new LinearLayout(context);
        categoryRow.setOrientation(HORIZONTAL);
        categoryRow.setGravity(Gravity.CENTER_VERTICAL);

        iconView = new ImageView(context);
        iconView.setScaleType(ScaleType.FIT_CENTER);
        // The small icon is tinted with headerTone through SRC_IN; set supplies its drawable
        // later.
        iconView.setColorFilter(Palette.headerTone, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams categoryIconParams = new LinearLayout.LayoutParams(
                LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[16]);
        // Integer division drops the remainder, so an odd pixel count is rounded down (3 becomes
        // 1). The recurrence and reminder icons use the same margin, so all three small icons line
        // up with their text.
        categoryIconParams.topMargin = LayoutHelper.dpToPx[1] / 2;
        categoryRow.addView(iconView, categoryIconParams);

        valueView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(valueView, Gravity.START,
                TextStyle.LIST_VALUE0, 1, TextUtils.TruncateAt.END, Palette.headerTone);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        valueParams.setMarginStart(LayoutHelper.dpToPx[6]);
        categoryRow.addView(valueView, valueParams);
        // The category row takes the leftover width, which leaves the secondary amount at its
        // natural width on the end side.
        bottomRow.addView(categoryRow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        secondaryBalanceView = new MoneyView(context, TextStyle.LIST_BALANCE2, TextStyle.LIST_BALANCE2_CURRENCY, true);
        LinearLayout.LayoutParams secondaryBalanceParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        secondaryBalanceParams.setMarginStart(LayoutHelper.dpToPx[6]);
        bottomRow.addView(secondaryBalanceView, secondaryBalanceParams);
        textColumn.addView(bottomRow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        recurrenceRow = new LinearLayout(context);
        recurrenceRow.setOrientation(HORIZONTAL);
        recurrenceRow.setGravity(Gravity.CENTER_VERTICAL);

        recurrenceIcon = new ImageView(context);
        recurrenceIcon.setScaleType(ScaleType.FIT_CENTER);
        // The recurrence and reminder icons are fixed at construction; set changes only their text
        // and the visibility of their rows.
        recurrenceIcon.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_recurrence));
        recurrenceIcon.setColorFilter(Palette.headerTone, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams recurrenceIconParams = new LinearLayout.LayoutParams(
                LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[16]);
        recurrenceIconParams.topMargin = LayoutHelper.dpToPx[1] / 2;
        recurrenceRow.addView(recurrenceIcon, recurrenceIconParams);

        recurrenceText = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(recurrenceText, Gravity.START,
                TextStyle.LIST_VALUE0, 1, TextUtils.TruncateAt.END, Palette.headerTone);
        LinearLayout.LayoutParams recurrenceTextParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        recurrenceTextParams.setMarginStart(LayoutHelper.dpToPx[6]);
        recurrenceRow.addView(recurrenceText, recurrenceTextParams);
        textColumn.addView(recurrenceRow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        reminderRow = new LinearLayout(context);
        reminderRow.setOrientation(HORIZONTAL);
        reminderRow.setGravity(Gravity.CENTER_VERTICAL);

        reminderIcon = new ImageView(context);
        reminderIcon.setScaleType(ScaleType.FIT_CENTER);
        reminderIcon.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_reminder));
        reminderIcon.setColorFilter(Palette.headerTone, PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams reminderIconParams = new LinearLayout.LayoutParams(
                LayoutHelper.dpToPx[16], LayoutHelper.dpToPx[16]);
        reminderIconParams.topMargin = LayoutHelper.dpToPx[1] / 2;
        reminderRow.addView(reminderIcon, reminderIconParams);

        reminderText = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(reminderText, Gravity.START,
                TextStyle.LIST_VALUE0, 1, TextUtils.TruncateAt.END, Palette.headerTone);
        LinearLayout.LayoutParams reminderTextParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        reminderTextParams.setMarginStart(LayoutHelper.dpToPx[6]);
        reminderRow.addView(reminderText, reminderTextParams);
        textColumn.addView(reminderRow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        commentView = new TextView(context);
        LayoutHelper.applyTextAppearanceSingleLineWithColor(commentView, Gravity.START | Gravity.TOP,
                TextStyle.LIST_COMMENT1, 4, TextUtils.TruncateAt.END, Palette.secondaryTextColor);
        // The memo may take up to four lines before it ends in an ellipsis, and its wrap-content
        // width keeps it from stretching across the column.
        textColumn.addView(commentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams textColumnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        // Half-size margins above and below the text block, computed with the same integer
        // division as the icon margins.
        textColumnParams.topMargin = LayoutHelper.dpToPx[8] / 2;
        textColumnParams.bottomMargin = LayoutHelper.dpToPx[8] / 2;
        addView(textColumn, textColumnParams);

        ViewCompat.setBackground(this, ViewStyles.createRippleDrawable(Color.TRANSPARENT, Color.TRANSPARENT,
                Palette.dimmedDialog, Palette.secondaryDim, 0.0f));
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Reads the currencies and amounts first. The switch on type then picks the title, icon and
     * amount color and may flip the amounts' signs. Only after that are the views written, so what
     * is displayed always includes the switch's changes.
     */
    public void set(Transaction transaction) {
        this.transaction = transaction;
        // These give two currency and amount pairs. The transaction-side pair feeds the main
        // amount, and the source-side pair feeds the second amount, which is shown only when
        // hasSameCurrency is false.
        final Currency2 sourceAccount = TransactionEditor.getSourceCurrency(transaction);
        final Currency2 transferAccount = TransactionEditor.getTransactionCurrency(this.transaction);
        Amount sourceAmount = TransactionEditor.getAmount(this.transaction);
        Amount transferAmount = TransactionEditor.getAmountDefault(this.transaction);
        final boolean sameCurrencyAccount = TransactionEditor.hasSameCurrency(this.transaction);

        // Templates get 0.5 opacity and all other transactions full opacity; the value is applied
        // to the icon and the text column below.
        final float alpha = transaction.isTemplate() ? 0.5f : 1.0f;

        String name;
        int color = 0;
        int iconImageId = 0;
        int iconColor = 0;
        boolean custom = false;
        // TRANSFER, EXPENSE and INCOME each set a name. In the default branch, name is null, so
        // the title shows no text, and color, icon and custom keep their zero or false starting
        // values.
        switch (this.transaction.getType()) {
            case TRANSFER:
            case EXPENSE: {
                Account2 category = this.transaction.getDestCategory();
                custom = CategoryRegistry.isCategory(category);
                // A transaction with no expense category is treated as a return: it gets the
                // neutral color and its amounts keep their sign.
                final boolean isReturn = !transaction.hasExpenseCategory();
                iconImageId = category.getIconRes();
                iconColor = category.getIconColor();
                // The sign is tested before the negation below. For example, a transferAmount of
                // -25 selects expenseColor and is then shown negated, while a non-negative amount
                // selects savingsColor.
                color = isReturn ? Palette.neutralColor : CommonUtils.isNegative(transferAmount) ? Palette.expenseColor : Palette.savingsColor;
                // A subcategory with a title is shown as parent and child through
                // format_value_braces. An untitled subcategory falls back to its parent's title.
                // Its icon, icon color and custom flag were already read from the subcategory, so
                // reassigning category here changes only the name.
                if (category.getParent() != null) {
                    if (!TextUtils.isEmpty(category.getTitle())) {
                        name = AppUtils.getStringFormatted(R.string.format_value_braces,
                                category.getParent().getTitle(), category.getTitle());
                    } else {
                        category = category.getParent();
                        name = category.getTitle();
                    }
                } else {
                    name = category.getTitle();
                }
                // Both amounts are negated together, so the main and secondary figures keep
                // matching signs.
                if (!isReturn) {
                    sourceAmount = sourceAmount.negate();
                    transferAmount = transferAmount.negate();
                }
                break;
            }
            case INCOME: {
                Account2 category = this.transaction.getDestCategory();
                custom = CategoryRegistry.isCategory(category);
                iconImageId = category.getIconRes();
                iconColor = category.getIconColor();
                if (category.getParent() != null) {
                    if (!TextUtils.isEmpty(category.getTitle())) {
                        name = AppUtils.getStringFormatted(R.string.format_value_braces,
                                category.getParent().getTitle(), category.getTitle());
                    } else {
                        category = category.getParent();
                        name = category.getTitle();
                    }
                } else {
                    name = category.getTitle();
                }
                // Income reverses the color choice: a negative amount picks savingsColor, anything
                // else picks expenseColor, and the amounts keep their sign.
                color = CommonUtils.isNegative(transferAmount) ? Palette.savingsColor : Palette.expenseColor;
                break;
            }
            default:
                name = null;
                break;
        }

        // The colors are adjusted after the switch, so every branch, including the default with
        // zero values, goes through the same palette correction.
        iconColor = Palette.adjustTone(iconColor, true);
        color = Palette.toContrast(color);
        // A translucent variant of the amount color, used for the secondary amount.
        final int commentColor = ColorScheme.setAlpha(color, 156);

        amountView.bind(custom, iconImageId, iconColor, Palette.colorNone,
                0, null, false, null, null, LayoutHelper.dpToPx[6]);
        // Only the icon and the text column fade; the ripple background set on the row itself
        // stays at full opacity.
        amountView.setAlpha(alpha);
        textColumn.setAlpha(alpha);
        titleView.setText(name);

        String amountValue = CurrencyUtils.formatPrimary(transferAccount, transferAmount, false);
        String amountCurrency = transferAccount.getSymbol();
        balanceView.setText(color, amountValue, amountCurrency);
        // When both sides share a currency, the second amount is hidden. Otherwise it shows the
        // source-side amount in the translucent color.
        if (sameCurrencyAccount) {
            secondaryBalanceView.setVisibility(GONE);
        } else {
            secondaryBalanceView.setVisibility(VISIBLE);
            amountValue = CurrencyUtils.formatPrimary(sourceAccount, sourceAmount, false);
            amountCurrency = sourceAccount.getSymbol();
            secondaryBalanceView.setText(commentColor, amountValue, amountCurrency);
        }

        // The small icon and text under the title come from the transaction's category through
        // asRegular, not from the destination category that the title uses.
        Account2 sourceAccountCategory = AccountManager.asRegular(this.transaction.getCategory());
        valueView.setText(sourceAccountCategory.getTitle());
        this.iconView.setImageDrawable(ResourceCache.getDrawable(sourceAccountCategory.getIconRes()));
        // The recurrence line appears only for templates whose recurrence is not NONE; every other
        // case hides it, which clears anything left from an earlier bind.
        if (transaction.isTemplate() && transaction.getRecurrenceType() != Transaction.Recurrence.NONE) {
            recurrenceRow.setVisibility(VISIBLE);
            recurrenceText.setText(Transaction.recurrenceLabel(transaction.getRecurrenceType()));
        } else {
            recurrenceRow.setVisibility(GONE);
        }

        if (transaction.isTemplate() && transaction.getReminder() != Transaction.Reminder.NONE) {
            reminderRow.setVisibility(VISIBLE);
            // DAY_0 shows only the reminder label; every other value also shows when the reminder
            // falls.
            if (transaction.getReminder() == Transaction.Reminder.DAY_0) {
                reminderText.setText(Transaction.formatReminder(transaction.getReminder(), false));
            } else {
                // The reminder date is the transaction date minus the reminder's day count; for
                // example, a transaction on day 20 with a 3-day reminder gives day 17. If that is
                // before the start of today in local time, it counts as overdue and the lowercased
                // prefs_value_none string takes the place of the date. Otherwise the date is shown
                // without the year.
                final long reminderDate = DateUtils.addDays(transaction.getDate(), -Transaction.reminderToDays(transaction.getReminder()));
                final boolean isOverdue = reminderDate < DateUtils.startOfDayLocal(DateUtils.now());
                reminderText.setText(AppUtils.getStringFormatted(R.string.format_value_braces,
                        Transaction.formatReminder(transaction.getReminder(), false),
                        isOverdue
                                ? AppUtils.getStringOrNull(R.string.prefs_value_none).toLowerCase()
                                : DateUtils.formatDateNoYear(reminderDate, DateUtils.DateStyle.LONG)));
            }
        } else {
            reminderRow.setVisibility(GONE);
        }

        String memo = this.transaction.getMemo();
        // TextUtils.isEmpty treats null and the empty string alike, so either one hides the memo
        // line.
        if (TextUtils.isEmpty(memo)) {
            commentView.setVisibility(GONE);
        } else {
            commentView.setVisibility(VISIBLE);
            commentView.setText(memo);
        }
    }
}
