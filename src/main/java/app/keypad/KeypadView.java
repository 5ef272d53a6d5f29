/*
 * Builds a three-column calculator keypad and routes each tap: operators on the left, a digit grid
 * in the middle, and Clear, an optional extra key and Apply/Result on the right. Calculator keys
 * go to the CalcEntry held by the budget, account or transaction editor chosen by mode, while
 * Date, Magic, Apply and Currency open a dialog or call the listener instead. Every button is
 * registered in a map by key ordinal, so refresh() can find Apply and Result and recolor all
 * buttons. The view does not watch the calculator: Apply/Result visibility, the currency symbol
 * and the colors change only when refresh() runs.
 */
package app.keypad;

import app.account.AccountManager;
import app.account.AppSettings;
import app.account.BudgetCore;
import app.account.CalcEntry;
import app.account.CurrencyUtils;
import app.account.TransactionEditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.account.Amount;
import app.currency.picker.CurrencyPicker;
import app.pages.CurrencyDialogFragment;
import app.pages.TransactionTimeDialog;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.MaterialShapeDrawable;
import app.ui.ColorScheme;
import app.ui.ResourceCache;
import app.ui.ScreenUtils;
import app.ui.LayoutHelper;
import app.ui.LayoutHelper.DebouncedClickListener;
import app.ui.ViewStyles;
import app.ui.AppUtils;

import java.util.Collection;
import java.util.HashMap;

import org.bravidor.moneyiq.R;

/**
 * Custom view that provides a calculator-style keypad.
 * Key presses are applied to the calculator of the transaction, budget or account editor,
 * depending on the selected mode.
 *
 * Only the TRANSACTION mode shows the currency and date keys; only the BUDGET mode shows the magic key.
 */
@SuppressLint("ViewConstructor")
public class KeypadView extends LinearLayout {
    /**
     * Calculator context type. Need to know on which set of editor variables to keep calculator state.
     */
    public enum KeypadMode {
        ACCOUNT, // Account editor.
        BUDGET, // Budget editor.
        TRANSACTION, // Transaction editor.
    }

    /**
     * Raw map from each CalcEntry.Key ordinal to its KeyButton, filled by addKey; a second button
     * for the same key would replace the first. findKey and refresh cast the values back to
     * KeyButton.
     */
    private final HashMap buttons = new HashMap<>();
    private final KeypadMode mode;
    /**
     * Receives Magic and Apply taps. It is called without a null check, and an Apply key is always
     * added, so it must be non-null for taps not to fail.
     */
    private final KeypadListener listener;

    /**
     * Builds the keypad; the set of keys depends on the mode.
     */
    public KeypadView(@NonNull final Context context, final KeypadMode mode, final KeypadListener listener) {
        super(context);

        this.mode = mode;
        this.listener = listener;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.TOP);
        // Forced left-to-right so the operator column stays on the left and the action column on
        // the right in every locale; each digit row repeats this so the digits keep their order.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);

        // Setup basic height according to the screen available space.
        int buttonHeight = LayoutHelper.dpToPx[96];
        // The four 6 dp gaps across a row: the two margins around the digit column and the two
        // between the three digit keys.
        int s = LayoutHelper.dpToPx[6] * 4;
        // Caps the key height at one fifth of the available width after subtracting 24 dp and the
        // gaps, less 6 dp on small screens. For example, with 1080 px available, 72 px for the 24
        // dp and s at 72 px, (1080 - 72 - 72) / 5 = 187, which is used when it is below the 96 dp
        // cap.
        buttonHeight = Math.min(buttonHeight, (ScreenUtils.getAvailableWidth(ViewStyles.unwrapFragmentActivity(context)) - LayoutHelper.dpToPx[24] - s) / 5 - LayoutHelper.dpToPx[ScreenUtils.isSmallScreen() ? 6 : 0]);

        // Operations column.
        final LinearLayout operations = new LinearLayout(context);
        operations.setOrientation(VERTICAL);
        addKey(operations, CalcEntry.Key.MATH_DIV, null, buttonHeight);
        addKey(operations, CalcEntry.Key.MATH_MUL, null, buttonHeight);
        addKey(operations, CalcEntry.Key.MATH_SUB, null, buttonHeight);
        addKey(operations, CalcEntry.Key.MATH_ADD, null, buttonHeight);
        // Zero width with weight 0.2. Together with the digit column's 3/5 and the action column's
        // 0.2, the three columns split the width 1:3:1.
        addView(operations, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));

        // Numbers:
        final LinearLayout numbers = new LinearLayout(context);
        numbers.setOrientation(VERTICAL);

        // 789 Row.
        LinearLayout buttonsRow = new LinearLayout(context);
        buttonsRow.setOrientation(HORIZONTAL);
        buttonsRow.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        addKey(buttonsRow, CalcEntry.Key.MATH_7, 1f / 3f, buttonHeight);
        addKey(buttonsRow, CalcEntry.Key.MATH_8, 1f / 3f, buttonHeight);
        addKey(buttonsRow, CalcEntry.Key.MATH_9, 1f / 3f, buttonHeight);
        numbers.addView(buttonsRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // 456 Row.
        buttonsRow = new LinearLayout(context);
        buttonsRow.setOrientation(HORIZONTAL);
        buttonsRow.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        addKey(buttonsRow, CalcEntry.Key.MATH_4, 1f / 3f, buttonHeight);
        addKey(buttonsRow, CalcEntry.Key.MATH_5, 1f / 3f, buttonHeight);
        addKey(buttonsRow, CalcEntry.Key.MATH_6, 1f / 3f, buttonHeight);
        ViewGroup.MarginLayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Rows after the first get a 6 dp top margin, matching the gap addKey puts between keys in
        // the vertical side columns, so the grid and the side columns line up.
        lp.setMargins(0, LayoutHelper.dpToPx[6], 0, 0);
        numbers.addView(buttonsRow, lp);

        // 123 Row.
        buttonsRow = new LinearLayout(context);
        buttonsRow.setOrientation(HORIZONTAL);
        buttonsRow.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        addKey(buttonsRow, CalcEntry.Key.MATH_1, 1f / 3f, buttonHeight);
        addKey(buttonsRow, CalcEntry.Key.MATH_2, 1f / 3f, buttonHeight);
        addKey(buttonsRow, CalcEntry.Key.MATH_3, 1f / 3f, buttonHeight);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, LayoutHelper.dpToPx[6], 0, 0);
        numbers.addView(buttonsRow, lp);

        // [currency], 0 and decimal point buttons.
        buttonsRow = new LinearLayout(context);
        buttonsRow.setOrientation(HORIZONTAL);
        buttonsRow.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        if (mode == KeypadMode.TRANSACTION) {
            addKey(buttonsRow, CalcEntry.Key.CURRENCY, 1f / 3f, buttonHeight);
            addKey(buttonsRow, CalcEntry.Key.MATH_0, 1f / 3f, buttonHeight);
            addKey(buttonsRow, CalcEntry.Key.MATH_POINT, 1f / 3f, buttonHeight);
        } else {
            // Outside TRANSACTION the 0 key spans two digit columns. With gap g = 6 dp and row
            // width W, the paddings g/3 and 2g/3 make the 0 area 2W/3 - g/3 = 2(W - 2g)/3 + g,
            // which is two keys plus a gap. The point area becomes W/3 - 2g/3 = (W - 2g)/3, one
            // key, so both line up with the keys above; RTL swaps which side takes each padding.
            final LinearLayout row0 = new LinearLayout(context);
            row0.setOrientation(HORIZONTAL);
            row0.setPadding(AppUtils.isRtl() ? LayoutHelper.dpToPx[6] / 3 : 0, 0, AppUtils.isRtl() ? 0 : LayoutHelper.dpToPx[6] / 3, 0);
            addKey(row0, CalcEntry.Key.MATH_0, 1f, buttonHeight);
            final LinearLayout rowPoint = new LinearLayout(context);
            rowPoint.setOrientation(HORIZONTAL);
            rowPoint.setPadding(AppUtils.isRtl() ? 0 : LayoutHelper.dpToPx[6] * 2 / 3, 0, AppUtils.isRtl() ? LayoutHelper.dpToPx[6] * 2 / 3 : 0, 0);
            addKey(rowPoint, CalcEntry.Key.MATH_POINT, 1f, buttonHeight);
            buttonsRow.addView(row0, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f / 3f));
            buttonsRow.addView(rowPoint, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f / 3f));
        }
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, LayoutHelper.dpToPx[6], 0, 0);
        numbers.addView(buttonsRow, lp);
        lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f / 5f);
        // The 6 dp on both sides separates the digit grid from the operator and action columns;
        // these are two of the four gaps counted in s.
        lp.setMargins(LayoutHelper.dpToPx[6], 0, LayoutHelper.dpToPx[6], 0);
        addView(numbers, lp);

        //
        // "Clear", "Magic"/"Date" and "Apply"[result] actions.
        //
        final LinearLayout resetApply = new LinearLayout(context);
        resetApply.setOrientation(VERTICAL);

        addKey(resetApply, CalcEntry.Key.CLEAR, null, buttonHeight);
        // Apply/Result take whatever height lets the action column match the four-row grid of 4h +
        // 3g, with h the key height and g 6 dp. With Clear and one extra key they span 2h + g;
        // with Clear alone, in ACCOUNT mode, 3h + 2g. For example, h 187 and g 18 give 392 or 597
        // px, and both column totals come to 802.
        int resetApplyHeight;
        if (mode == KeypadMode.BUDGET) {
            addKey(resetApply, CalcEntry.Key.MAGIC, null, buttonHeight);
            resetApplyHeight = buttonHeight * 2 + LayoutHelper.dpToPx[6];
        } else {
            if (mode == KeypadMode.TRANSACTION) {
                addKey(resetApply, CalcEntry.Key.DATE, null, buttonHeight);
                resetApplyHeight = buttonHeight * 2 + LayoutHelper.dpToPx[6];
            } else {
                resetApplyHeight = buttonHeight * 3 + LayoutHelper.dpToPx[6] * 2;
            }
        }
        // Apply and Result share one slot: both are added at full height, but refresh() marks one
        // of them GONE, so only the other takes space.
        addKey(resetApply, CalcEntry.Key.APPLY, 0f, resetApplyHeight);
        addKey(resetApply, CalcEntry.Key.MATH_RES, 0f, resetApplyHeight);
        addView(resetApply, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f));

        // Sets the initial Apply/Result visibility and the colors. The mode's calculator must
        // already exist, since refresh() reads its pending operation.
        refresh();
    }

    /**
     * Creates the button for key, wires its tap and long-press handlers, registers it in buttons
     * and adds it to container. In a vertical container it fills the width with height size (0
     * when null) and gets a 6 dp top margin after the first child. In a horizontal container it
     * takes width 0 by weight and height size, which must then be non-null because it is unboxed,
     * plus a 6 dp start margin after the first child. With no container it fills this view.
     */
    private void addKey(@Nullable final LinearLayout container, @NonNull final CalcEntry.Key key, @Nullable final Float weight, @Nullable final Integer size) {
        @NonNull final KeyButton b = new KeyButton(getContext(), key);
        b.setContentDescription(key.describe());
        b.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(final View v) {
                // Non-calculator keys are handled first and return, so they never reach a
                // CalcEntry.
                if (key == CalcEntry.Key.DATE) {
                    TransactionTimeDialog.newInstance().show(ViewStyles.unwrapFragmentActivity(getContext()).getSupportFragmentManager(), null);
                    return;
                }
                if (key == CalcEntry.Key.MAGIC) {
                    listener.onMagic();
                    return;
                }
                if (key == CalcEntry.Key.APPLY) {
                    listener.onApply();
                    return;
                }
                if (key == CalcEntry.Key.CURRENCY) {
                    // The currency picker opens only while a transaction is selected. The picked
                    // currency goes to TransactionEditor.changeCurrency, and the key label shows
                    // it after the next refresh().
                    if (TransactionEditor.getSelected() != null) {
                        CurrencyDialogFragment.newInstance(CurrencyPicker.Scope.TRANSACTION, TransactionEditor.getCurrency(), TransactionEditor::changeCurrency).show(ViewStyles.getFragmentManager(getContext()), null);
                    }
                    return;
                }
                // Only calculator keys reach this point; the dialog and listener keys keep the
                // listener's default minimum interval.
                setMinIntervalMillis(0L);
                CalcEntry calc = null;
                switch (mode) {
                    case BUDGET:
                        calc = BudgetCore.getBudgetDraft();
                        break;
                    case ACCOUNT:
                        calc = AccountManager.getCalculator();
                        break;
                    case TRANSACTION:
                        // In the transaction editor the sign key flips the transaction type
                        // instead of going to the calculator.
                        if (key == CalcEntry.Key.MATH_SIGN) {
                            TransactionEditor.toggleType();
                            return;
                        }
                        calc = TransactionEditor.getStateUpdater();
                        break;
                }
                calc.onKey(key);
            }
        });
        // Every key, including Apply and Date, passes long presses to the calculator's onClear,
        // whose result decides whether the press is consumed.
        b.setOnLongClickListener(v -> handleLongPress(key, v));
        buttons.put(key.ordinal(), b);
        if (container != null) {
            @NonNull final LinearLayout.LayoutParams lp;
            if (container.getOrientation() == VERTICAL) {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, size == null ? 0 : size, weight != null ? weight : 0f);
                lp.setMargins(0, container.getChildCount() == 0 ? 0 : LayoutHelper.dpToPx[6], 0, 0);
            } else {
                lp = new LayoutParams(0, size, weight != null ? weight : 0f);
                lp.setMarginStart(container.getChildCount() == 0 ? 0 : LayoutHelper.dpToPx[6]);
            }
            container.addView(b, lp);
        } else {
            addView(b, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Returns null if no button was added for key; refresh() calls it only for Apply and Result,
     * which the constructor always adds.
     */
    private KeyButton findKey(@NonNull final CalcEntry.Key key) {
        return (KeyButton) buttons.get(key.ordinal());
    }

    private boolean handleLongPress(@NonNull final CalcEntry.Key key, @SuppressWarnings("unused") final View v) {
        CalcEntry calc = null;
        switch (mode) {
            case BUDGET:
                calc = BudgetCore.getBudgetDraft();
                break;
            case ACCOUNT:
                calc = AccountManager.getCalculator();
                break;
            case TRANSACTION:
                calc = TransactionEditor.getStateUpdater();
                break;
        }
        // Returning true consumes the long press so no click follows on release; false lets the
        // normal click handling run.
        return calc.onClear(key);

    }

    /**
     * Picks the accent color from the item being edited: the budget's icon color, the edited
     * account's, or for a transaction the focused entry's parent if it has one, else the entry
     * itself. A missing item and a color of 0 both fall back to 0xFF9E9E9E, so the result is never
     * 0.
     */
    private int getMainColor() {
        int mainColor = 0;
        switch (mode) {
            case BUDGET:
                if (BudgetCore.getBudgetItem() != null) {
                    mainColor = BudgetCore.getBudgetIconColor();
                }
                break;
            case ACCOUNT:
                if (AccountManager.getEditedAccount() != null) {
                    mainColor = AccountManager.getEditedAccount().getIconColor();
                }
                break;
            case TRANSACTION:
                if (TransactionEditor.getSelected() != null && TransactionEditor.getFocus() != null) {
                    mainColor = (TransactionEditor.getFocus().getParent() == null ? TransactionEditor.getFocus() : TransactionEditor.getFocus().getParent()).getIconColor();
                }
                break;
        }
        return (mainColor == 0) ? 0xFF9E9E9E : mainColor;
    }

    /**
     * Shows Result while the calculator has a pending operation and Apply otherwise, then passes
     * the accent color to every button. Each button skips restyling when the color is unchanged,
     * so repeated calls mostly cost the currency label check.
     */
    public void refresh() {
        final boolean hasPending;
        switch (mode) {
            case BUDGET:
                hasPending = BudgetCore.getBudgetDraft().getPendingOp() != null;
                break;
            case ACCOUNT:
                hasPending = AccountManager.getCalculator().getPendingOp() != null;
                break;
            case TRANSACTION:
                hasPending = TransactionEditor.getStateUpdater().getPendingOp() != null;
                break;
            default:
                // Reached only for a mode outside the three cases; the throw lets hasPending be
                // final and assigned on every path.
                throw new IncompatibleClassChangeError();
        }
        findKey(CalcEntry.Key.APPLY).setVisibility(hasPending ? View.GONE : View.VISIBLE);
        findKey(CalcEntry.Key.MATH_RES).setVisibility(hasPending ? View.VISIBLE : View.GONE);
        final int mainColor = getMainColor();
        // The map is raw, so its values are cast to KeyButton here without a check.
        for (final KeyButton b : (Collection<KeyButton>) buttons.values()) {
            b.applyColor(mainColor);
        }
    }

    @SuppressWarnings("ViewConstructor")
    static class KeyButton extends FrameLayout {
        CalcEntry.Key key;
        private TextView label;
        private ImageView icon;
        private final View backgroundView;
        /**
         * Color last passed to applyColor. It starts at 0, which getMainColor never returns, so
         * the first applyColor call always styles the key.
         */
        private int lastColor;

        public KeyButton(@NonNull final Context context, final CalcEntry.Key key) {
            super(context);

            this.key = key;

            final int radius = LayoutHelper.dpToPx[12];
            final ShapeAppearanceModel shape = new ShapeAppearanceModel()
                    .toBuilder()
                    .setTopLeftCorner(0, radius)
                    .setTopRightCorner(0, radius)
                    .setBottomRightCorner(0, radius)
                    .setBottomLeftCorner(0, radius)
                    .build();

            // Clipping to the same 12 dp rounded outline keeps the inner ripple view inside the
            // rounded corners.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(final View view, final Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            setClipToOutline(true);

            final MaterialShapeDrawable background = new MaterialShapeDrawable(shape);
            // Transparent fill with a 1 dp primaryFaint stroke; the visible key color comes from
            // backgroundView.
            background.setFillColor(ColorStateList.valueOf(0));
            background.setStroke(LayoutHelper.dpToPx[1], AppSettings.Palette.primaryFaint);
            setBackground(background);

            backgroundView = new View(context);
            addView(backgroundView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            //
            // Icon, if the key has one.
            //
            @DrawableRes int icon_res = 0;
            switch (key) {
                case MATH_ADD:
                    icon_res = R.drawable.toolbar_add;
                    break;
                case MATH_SUB:
                    icon_res = R.drawable.toolbar_sub;
                    break;
                case MATH_MUL:
                    icon_res = R.drawable.toolbar_mult;
                    break;
                case MATH_DIV:
                    icon_res = R.drawable.toolbar_div;
                    break;
                case MATH_RES:
                    icon_res = R.drawable.toolbar_result;
                    break;
                case APPLY:
                    icon_res = R.drawable.toolbar_apply;
                    break;
                case CLEAR:
                    icon_res = R.drawable.toolbar_remove;
                    break;
                case MAGIC:
                    icon_res = R.drawable.toolbar_budget;
                    break;
                case DATE:
                    icon_res = R.drawable.toolbar_calendar;
                    break;
            }
            // Only the keys listed above get an icon; for every other key, icon stays null.
            if (icon_res != 0) {
                this.icon = new ImageView(context);
                this.icon.setImageDrawable(ResourceCache.getDrawable(icon_res));
                this.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                addView(this.icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }

            //
            // Label text with default text appearance.
            //
            String label_text = null;
            switch (key) {
                case MATH_0:
                    label_text = "0";
                    break;
                case MATH_1:
                    label_text = "1";
                    break;
                case MATH_2:
                    label_text = "2";
                    break;
                case MATH_3:
                    label_text = "3";
                    break;
                case MATH_4:
                    label_text = "4";
                    break;
                case MATH_5:
                    label_text = "5";
                    break;
                case MATH_6:
                    label_text = "6";
                    break;
                case MATH_7:
                    label_text = "7";
                    break;
                case MATH_8:
                    label_text = "8";
                    break;
                case MATH_9:
                    label_text = "9";
                    break;
                case MATH_POINT:
                    label_text = CurrencyUtils.getDecimalSeparator();
                    break;
                case CURRENCY:
                    // Symbol of the transaction's currency, or empty when none is set, so the
                    // label is still created and applyColor can update it later.
                    label_text = TransactionEditor.getCurrency() != null ? CurrencyUtils.getCurrencyById(TransactionEditor.getCurrency().getId()).getSymbol() : "";
                    break;
            }
            if (label_text != null) {
                boolean formatNumber = false;
                switch (key) {
                    case MATH_0:
                    case MATH_1:
                    case MATH_2:
                    case MATH_3:
                    case MATH_4:
                    case MATH_5:
                    case MATH_6:
                    case MATH_7:
                    case MATH_8:
                    case MATH_9:
                        formatNumber = true;
                        break;
                }
                label = new TextView(context);
                // Digit labels go through the currency formatter for the selected currency and are
                // trimmed of surrounding whitespace; the point and currency labels are shown as
                // they are.
                label.setText(formatNumber ? CurrencyUtils.formatPlain(CurrencyUtils.getSelectedCurrency(), Amount.parse(label_text)).trim() : label_text);
                LayoutHelper.applyTextAppearance(label, Gravity.CENTER, key == CalcEntry.Key.CURRENCY ? AppSettings.TextStyle.TOOLBAR_BALANCE0_CURRENCY : AppSettings.TextStyle.BUTTON_CALCULATOR);
                addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }

        /**
         * Updates the currency label on every call, then restyles only when color differs from
         * lastColor. Operator, Date, Magic and Clear keys get a primaryFaint background at a
         * quarter of its alpha, so alpha 128 becomes 32. Apply and Result get a tone of color from
         * adjustTone, while digit, point and currency keys keep background 0. Text and icons use
         * colorNone on the two action keys and headerTone on all others.
         */
        public void applyColor(final int color) {
            switch (key) {
                case CURRENCY:
                    String label_text = TransactionEditor.getCurrency() != null ? CurrencyUtils.getCurrencyById(TransactionEditor.getCurrency().getId()).getSymbol() : "";
                    if (!TextUtils.equals(label.getText(), label_text)) {
                        label.setText(label_text);
                    }
                    break;
            }
            if (lastColor != color) {
                lastColor = color;
                int mainColor = 0;
                int backColor = 0;
                boolean isAction = false;
                switch (key) {
                    case MATH_ADD:
                    case MATH_SUB:
                    case MATH_MUL:
                    case MATH_DIV:
                    case DATE:
                    case MAGIC:
                    case CLEAR:
                        mainColor = AppSettings.Palette.primaryFaint;
                        backColor = ColorScheme.setAlpha(mainColor, Color.alpha(mainColor) / 4);
                        break;

                    case APPLY:
                    case MATH_RES:
                        isAction = true;
                        backColor = AppSettings.Palette.adjustTone(color, true);
                        break;
                }
                // mainColor is reassigned here, so the primaryFaint value above only feeds
                // backColor.
                mainColor = isAction ? AppSettings.Palette.colorNone : AppSettings.Palette.headerTone;
                if (label != null) {
                    label.setTextColor(mainColor);
                }
                if (icon != null) {
                    icon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
                }
                // Replaces the ripple on the inner view, with the pressed color derived from the
                // text and icon color.
                backgroundView.setBackground(ViewStyles.createRippleDrawable(backColor, backColor, 0, AppSettings.Palette.getPressedColor(mainColor), 0f));
            }
        }
    }

    /**
     * Listener for events not related to CalcEntry, such as "Apply" and "Magic Wand".
     */
    public interface KeypadListener {
        /**
         * Called from the Magic key's tap handler.
         */
        public void onMagic();

        /**
         * Called from the Apply key's tap handler; that key is visible while no operation is
         * pending.
         */
        public void onApply();
    }

    /**
     * Package-level read access to the listener and the mode fixed at construction.
     */
    static KeypadView.KeypadListener getListener(@NonNull final KeypadView v) {
        return v.listener;
    }

    static KeypadView.KeypadMode getMode(@NonNull final KeypadView v) {
        return v.mode;
    }
}
