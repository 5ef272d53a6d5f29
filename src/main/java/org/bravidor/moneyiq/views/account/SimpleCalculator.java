/*
 * Stacks an optional balance header, a calculator panel and a top shadow above a numeric keypad,
 * and sends each key tap either to the calculator of the current editing context (account, budget
 * or transaction), to a picker dialog, or to an apply step. setMode picks the context and decides
 * which header parts and optional keys are visible. It must run before updateExpression,
 * updateCurrency or any key tap, because those switch on the mode. updateExpression refreshes the
 * header, panel and key labels and colours from the context's calculator, and swaps the result key
 * with OK. The keypad measures itself on a five-column, four-row grid, and its width can be
 * animated: while the animation flag is set, the outer measure pass reads the animated width.
 */
package org.bravidor.moneyiq.views.account;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import org.bravidor.moneyiq.R;

/**
 * The container itself listens only for header clicks; key clicks go to the inner Keypad. Children
 * are created once in init, and setMode later shows or hides them rather than adding or removing
 * them.
 */
public class SimpleCalculator extends ViewGroup implements View.OnClickListener {

    /**
     * Editing context. It selects which calculator receives key presses (account repository, app
     * state budget or selection state), which optional keys show, the header colour and title, and
     * what OK does.
     */
    public enum Mode {
        ACCOUNT_WIZARD_BALANCE,
        ACCOUNT_SIMPLE_BALANCE,
        ACCOUNT_SIMPLE_LIMIT,
        ACCOUNT_CREDIT_BALANCE,
        ACCOUNT_CREDIT_LIMIT,
        ACCOUNT_GOAL,
        BUDGET,
        BUDGET_WITH_CHILDREN,
        TRANSACTION,
        TRANSACTION2,
    }

    /**
     * Invoked only when OK is tapped in one of the six account modes; budget and transaction modes
     * apply their edits themselves in the keypad's click handler.
     */
    public interface OnApplyListener {
        void onApply();
    }

    /**
     * Keys in this list are built as IconKeyButton; every other key type becomes a TextKeyButton.
     * addButton tests membership here.
     */
    private static final core.CalculatorKeys.KeyType[] SPECIAL_KEYS = new core.CalculatorKeys.KeyType[] {
            core.CalculatorKeys.KeyType.CLEAR,
            core.CalculatorKeys.KeyType.OK,
            core.CalculatorKeys.KeyType.DATE,
            core.CalculatorKeys.KeyType.MAGIC,
    };

    /**
     * Buttons are stored at their key type's ordinal, so this returns null for a key type the
     * keypad never added. All callers here ask only for keys added in the Keypad constructor.
     */
    private CalculatorKeyButton      getButton(core.CalculatorKeys.KeyType type) { return keypad.buttons[type.ordinal()]; }

    /**
     * Stays null until setMode runs. In that state getMainColor returns 0, and the switch
     * statements in the other methods would throw a NullPointerException on it.
     */
    private Mode mode = null;
    /**
     * True from the start of the width animation until its end or cancel; onMeasure then uses the
     * keypad's animated layout width instead of computing one.
     */
    private boolean animating;

    private BalanceHeader header;
    private widgets.CalculatorPanel panel;
    private Keypad    keypad;
    private ImageView shadow;

    /**
     * Height of the list separator drawable. It is reused as the gap between keys and as the inset
     * subtracted from key sizes in the keypad's measure and layout passes.
     */
    private int keySpacing;
    private OnApplyListener        listener;

    public SimpleCalculator(Context context) {
        super(context);
        init();
    }

    public SimpleCalculator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private static final int[] COMPACT_BUTTON_SIZES = new int[] {56, 58, 60, 62, 64, 66};
    private static final int[] WIDE_BUTTON_SIZES    = new int[] {56, 58, 60, 62, 64, 66, 68, 70, 72};
    /**
     * Picks the key height from a fixed ladder: the first entry at least as large as the estimate,
     * or the largest entry if the estimate exceeds them all. Example: a screen 411 wide gives (411
     * - 324) / 4 = 21, which the floor raises to 56, so 56 is chosen. A large screen 600 wide
     * gives 69, so the wide ladder returns 70, while the compact ladder would stop at 66.
     */
    private static int getButtonSize() {
        int btnSize = Math.max(COMPACT_BUTTON_SIZES[0], (utils.Device.getScreenWidthDp() - 81*4) / 4);
        int[] buttonSizes = !utils.Device.isLargeScreen() ? COMPACT_BUTTON_SIZES : WIDE_BUTTON_SIZES;
        for (int i = 0; i < buttonSizes.length; i++) {       // Adjust to parent
            if (btnSize <= buttonSizes[i]) {
                return utils.DimenHelper.dp[buttonSizes[i]];
            }
        }
        return utils.DimenHelper.dp[buttonSizes[buttonSizes.length - 1]];
    }
    /**
     * Small screens get 6 and 10 instead of 8 and 12; the balance header uses these as its top and
     * bottom spacing.
     */
    private static int getSmallPadding() { return utils.DimenHelper.dp[(utils.Device.isSmallScreen() ? 6 : 8)]; }
    private static int getLargePadding() { return utils.DimenHelper.dp[(utils.Device.isSmallScreen() ? 10 : 12)]; }

    /**
     * Four equal key rows, the same height the keypad sets in its own measure pass, so callers can
     * reserve the space before the view is measured.
     */
    public static int getCalculatorButtonsHeight() { return 4 * getButtonSize(); }

    /**
     * Colour that fills OK and the result key and tints the key ripples. It returns 0 only when no
     * mode is set. Otherwise a missing source, or a source colour of 0, yields the fixed fallback
     * at the end, so after setMode it never returns 0; the key buttons' cached-colour checks rely
     * on that for their first repaint.
     */
    private int getMainColor() {
        if (mode == null) return 0;

        int color = 0;
        switch (mode) {
            case ACCOUNT_WIZARD_BALANCE:
            case ACCOUNT_CREDIT_BALANCE:
            case ACCOUNT_SIMPLE_BALANCE:
            case ACCOUNT_GOAL:
            case ACCOUNT_SIMPLE_LIMIT:
            case ACCOUNT_CREDIT_LIMIT:
                // All account modes use the current account's colour, whether it holds a balance,
                // a goal or a limit.
                core.Account2 acc = core.AccountRepository.getCurrentAccount();
                if (acc != null) color = acc.getColor();
                break;
            case BUDGET:
            case BUDGET_WITH_CHILDREN:
                // Budgets take the app state colour only while a budget account is set.
                if (core.AppState.getBudgetAccount() != null) color = core.AppState.getColor();
                break;
            case TRANSACTION:
            case TRANSACTION2:
                // Transactions take the colour of the selected category if it is top level,
                // otherwise its parent's. Both a transaction and a category must be selected, or
                // the fallback is used.
                if (core.SelectionState.getTransaction() != null && core.SelectionState.getCategory() != null)
                    color = (core.SelectionState.getCategory().isTopLevel()
                            ? core.SelectionState.getCategory()
                            : core.SelectionState.getCategory().getParent()).getColor();
                break;
        }
        return !(color == 0) ? color : 0xFF9E9E9E;
    }

    /**
     * Tries to apply the pending selection edit first. Only when that apply reports failure, and
     * the selection state is not busy, is the edit discarded, so a successful apply keeps the
     * changes.
     */
    static public void discardChanges() {
        // Discard the edit only if it could not be applied
        if (!core.SelectionState.commit(core.SelectionState.Action.APPLY)) {
            if (!core.SelectionState.isBusy()) {
                core.SelectionState.commit(core.SelectionState.Action.DISCARD);
            }
        }
    }

    /**
     * Builds the header title for a mode. Budget modes, the wizard in edit mode and TRANSACTION2
     * return text directly; the other modes resolve a string resource at the end. TRANSACTION, and
     * the wizard outside edit mode, set no resource, so title_res reaches the final lookup as 0.
     */
    static public String getTitle(Mode mode) {
        int title_res = 0;
        switch (mode) {
            case ACCOUNT_WIZARD_BALANCE:
                if (core.AccountRepository.isEditMode()) return core.AccountRepository.getCurrentAccount().getName();
                break;
            case ACCOUNT_CREDIT_BALANCE:
                // The credit balance title depends on the account calculator's sign, so it changes
                // as the sign is toggled; updateHeader asks for it again each time it runs.
                title_res = core.AccountRepository.getCalculator().isNegative() ? R.string.account_prefs_item_credit_my : R.string.account_prefs_item_credit_to_me;
                break;
            case ACCOUNT_SIMPLE_BALANCE:
                title_res = R.string.account_prefs_item_regular_balance;
                break;
            case BUDGET:
            case BUDGET_WITH_CHILDREN:
                return core.AppState.formatTitle(true, core.AppState.getPeriod());
            case ACCOUNT_GOAL: title_res = R.string.account_prefs_item_savings_summary;
                break;
            case ACCOUNT_SIMPLE_LIMIT:
                title_res = R.string.account_prefs_item_regular_limit;
                break;
            case ACCOUNT_CREDIT_LIMIT:
                title_res = R.string.account_prefs_item_credit_summary;
                break;
            // A positive amount on the selected transaction shows the refund title, otherwise the
            // title of the transaction's type. This path reads the transaction without a null
            // check, so TRANSACTION2 expects a selected transaction.
            case TRANSACTION2: if (core.CurrencyUtils.isPositive(core.SelectionState.getAmount(core.SelectionState.getTransaction())))
                                return utils.Strings.getString(R.string.transaction_refund);
                            return core.SelectionState.getTypeTitle(core.SelectionState.getTransaction().getType());
        }
        return utils.Strings.getString(title_res);
    }

    /**
     * Creates the four children once, in the order header, panel, shadow, keypad. Later children
     * draw above earlier ones, so the keypad draws over the shadow and panel. Visibility is left
     * to setMode.
     */
    private void init() {
        ViewConfiguration.get(getContext()).getScaledTouchSlop();
        keySpacing = utils.IconUtils.getIntrinsicHeight(R.drawable.list_separator);

        // The header is its own click target; onClick below reacts to it.
        header = new BalanceHeader(getContext());
        header.setOnClickListener(this);
        addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        panel = new widgets.CalculatorPanel(getContext());
        // The panel's sign and reversed callbacks read and drive the account calculator whatever
        // the mode. setMode shows the panel only for the credit and simple balance modes.
        panel.setData(new widgets.CalculatorPanel.PanelCallbacks() {
            @Override public boolean onSignChanged(boolean negative) {
                core.AccountRepository.getCalculator().press(core.CalculatorKeys.KeyType.SIMPLE_SIGN);
                return true;
            }
            @Override public boolean hasDebt() {
                return core.AccountRepository.getCurrentAccount() != null && core.AccountRepository.getCurrentAccount().getType() == core.Account.AccountType.DEBT;
            }
            @Override public boolean isReversed() {
                return core.AccountRepository.getCalculator().isNegative();
            }
        });
        addView(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // FIT_XY stretches the shadow drawable across the full width it is measured to.
        shadow = new ImageView(getContext());
        shadow.setScaleType(ImageView.ScaleType.FIT_XY);
        shadow.setImageDrawable(utils.IconUtils.getDrawable(R.drawable.appbar_shadow_up));
        addView(shadow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The keypad's background colour shows through the keySpacing gaps left between keys.
        keypad = new Keypad(getContext());
        keypad.setBackgroundColor(utils.IconUtils.getColor(R.color.calculator_back));
        addView(keypad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Base for every key view. It holds the key type that the click handlers dispatch on and that
     * the keypad's measure and layout passes use to place the key; update repaints it for the
     * current mode and colour.
     */
    public abstract class CalculatorKeyButton extends ViewGroup {
        core.CalculatorKeys.KeyType type;

        public CalculatorKeyButton(Context context, core.CalculatorKeys.KeyType type) {
            super(context);
            this.type = type;
        }

        public abstract void update();

        public core.CalculatorKeys.KeyType getType() { return type; }

        /**
         * Takes exactly the size the keypad computed for this key, and measures its single child
         * against that same spec.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    /**
     * Used only for the four SPECIAL_KEYS, each mapped to an icon below. OK also gets the result
     * content colour in place of the icon content colour.
     */
    class IconKeyButton extends CalculatorKeyButton {
        private ImageView icon;

        public IconKeyButton(final Context context, core.CalculatorKeys.KeyType type) {
            super(context, type);

            int icon_id  = 0;
            int color_id = R.color.calculator_icon_content;
            switch (getType()) {
                case CLEAR:   icon_id = R.drawable.ic_backspace; break;
                case MAGIC:   icon_id = R.drawable.ic_toolbar_assistant; break;
                case DATE:    icon_id = R.drawable.ic_toolbar_date; break;
                case OK:      icon_id = R.drawable.ic_calc_ok; color_id = R.color.calculator_result_content; break;
            }

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageDrawable(utils.IconUtils.getDrawable(icon_id));
            icon.setColorFilter(utils.IconUtils.getColor(color_id), PorterDuff.Mode.SRC_IN);
            // In right-to-left locales the backspace icon is mirrored horizontally, so it points
            // in the reading direction.
            if (utils.Strings.isRtl() && getType() == core.CalculatorKeys.KeyType.CLEAR) icon.setScaleX(-1.0f);
            addView(icon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        /**
         * Starts at 0, and getMainColor returns 0 only before a mode is set, so the first update
         * after setMode always repaints. Later calls repaint only when the main colour changes,
         * for example after another category is selected.
         */
        private int cachedColor;
        @Override
        public void update() {
            int mainColor = getMainColor();
            if (cachedColor == mainColor) return;
            cachedColor = mainColor;

            int color;
            int color_stroke = 0;
            switch (getType()) {
                case CLEAR: case MAGIC: case DATE: color = utils.IconUtils.getColor(R.color.calculator_icon_back); break;
                // Only OK is filled with the main colour, with a stroke shaded from it by the
                // theme's stroke shade. The other icon keys keep a fixed background and a stroke
                // of 0.
                case OK:   color = cachedColor; color_stroke = utils.Drawing.shadeColor(color, core.ListType.getInstance().strokeShade); break;
                default:   color = utils.IconUtils.getColor(R.color.calculator_digits_back); break;
            }
            // Arguments are fill, stroke, pressed colour and a ripple tint with alpha 64. OK takes
            // the result content colour for its ripple because its fill is already the main
            // colour.
            utils.Drawing.setBackground(this, color, color_stroke,
                    utils.IconUtils.getColor(R.color.calculator_btn_selected),
                    utils.ColorSet.withAlpha((getType() == core.CalculatorKeys.KeyType.OK ? utils.IconUtils.getColor(R.color.calculator_result_content) : cachedColor), 64));
        }

        @Override
        protected void onLayout(boolean changed, int positionLeft, int positionTop, int positionRight, int positionBottom) {
            utils.DimenHelper.layoutView(icon, (positionRight - positionLeft) / 2, (positionBottom - positionTop) / 2, 12);
        }
    }

    /**
     * Renders digits, operators, sign, decimal separator, currency symbol and the result key as
     * single-line text. Style and colour are fixed at construction, while the label text is
     * recomputed on every update.
     */
    class TextKeyButton extends CalculatorKeyButton {
        private TextView label;

        public TextKeyButton(final Context context, core.CalculatorKeys.KeyType type) {
            super(context, type);

            core.ListType.ThemeTextStyle style = core.ListType.ThemeTextStyle.CALC_SIMPLE;
            int color_id = R.color.calculator_math_content;
            // Operators keep the math content colour in the math style. Sign, currency, digits and
            // comma use the digits content colour, and the result key uses the result content
            // colour in the expression style.
            switch (type) {
                case SIMPLE_SIGN:
                    style = core.ListType.ThemeTextStyle.CALC_MATH;
                    color_id = R.color.calculator_digits_content;
                    break;
                case CURRENCY:
                    style = core.ListType.ThemeTextStyle.TOOLBAR_BALANCE_BIG_CURRENCY;
                    color_id = R.color.calculator_digits_content;
                    break;
                case MATH_ADD:
                case MATH_SUB:
                case MATH_DIV:
                case MATH_MULT:
                    style = core.ListType.ThemeTextStyle.CALC_MATH;
                    break;
                case MATH_RESULT:
                    style = core.ListType.ThemeTextStyle.TRANSACTION_EXPRESSION;
                    color_id = R.color.calculator_result_content;
                    break;
                default:
                    color_id = R.color.calculator_digits_content;
                    break;
            }

            // AppCompatTextView is used for every label; the size argument and style come from the
            // switch above.
            label = new AppCompatTextView(context);
            utils.DimenHelper.setupText(label, 17, style, utils.IconUtils.getColor(color_id));
            label.setMaxLines(1);
            addView(label, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        private int cachedColor;

        @Override
        public void update() {
            // Only the ten digit keys set needFormat.
            String value = null;
            boolean needFormat = false;
            switch (getType()) {
                // Digits pass through the default currency formatter before display, so they
                // appear in that formatter's numerals. Sign, operators and result use fixed
                // glyphs.
                case SIMPLE_1: value = "1"; needFormat = true; break;
                case SIMPLE_2: value = "2"; needFormat = true; break;
                case SIMPLE_3: value = "3"; needFormat = true; break;
                case SIMPLE_4: value = "4"; needFormat = true; break;
                case SIMPLE_5: value = "5"; needFormat = true; break;
                case SIMPLE_6: value = "6"; needFormat = true; break;
                case SIMPLE_7: value = "7"; needFormat = true; break;
                case SIMPLE_8: value = "8"; needFormat = true; break;
                case SIMPLE_9: value = "9"; needFormat = true; break;
                case SIMPLE_0: value = "0"; needFormat = true; break;
                case SIMPLE_SIGN: value = "±"; break;
                // The comma key shows whatever separator Currencies returns, so its label follows
                // the number format and is not fixed to a comma.
                case SIMPLE_COMMA:  value = core.Currencies.getDecimalSeparator(); break;
                case MATH_ADD: value = "+"; break;
                case MATH_SUB: value = "–"; break;
                case MATH_DIV: value = "÷"; break;
                case MATH_MULT: value = "×"; break;
                case MATH_RESULT: value = "="; break;
                // Non-transaction modes show the current account's currency, or else the current
                // category's. Transaction modes use the currency of the selection value.
                case CURRENCY:
                    Long currencyId = null;
                    if (mode != Mode.TRANSACTION && mode != Mode.TRANSACTION2) {
                        if (core.AccountRepository.getCurrentAccount() != null) currencyId = core.AccountRepository.getCurrentAccount().getCurrencyId();
                        else if (core.CategoryStore.getCurrent() != null) currencyId = core.CategoryStore.getCurrent().getCurrencyId();
                    } else {
                        currencyId = core.SelectionState.getValue().getCurrencyId();
                    }
                    // With neither an account nor a category, the key shows an empty label rather
                    // than a symbol.
                    value = (currencyId == null) ? "" : core.Currencies.get(currencyId).getSymbol();
                    break;
            }
            // The text is set before the colour check below, so label changes such as a new
            // currency symbol show even when the main colour is unchanged.
            label.setText(needFormat ? core.Currencies.format(core.Currencies.getDefault(), common.Strings.parse(value)) : value);

            // Same cache rule as the icon keys: only the background repaint is skipped when the
            // colour has not changed.
            int mainColor = getMainColor();
            if (cachedColor == mainColor) return;
            cachedColor = mainColor;
            int color;
            switch (getType()) {
                // The result key, like OK, is filled with the main colour. Operators, sign and the
                // rest use fixed backgrounds.
                case MATH_RESULT:
                    color = cachedColor;
                    break;
                case MATH_ADD:
                case MATH_SUB:
                case MATH_DIV:
                case MATH_MULT:
                    color = utils.IconUtils.getColor(R.color.calculator_math_back);
                    break;
                case SIMPLE_SIGN:
                    color = utils.IconUtils.getColor(R.color.calculator_icon_back);
                    break;
                default:
                    color = utils.IconUtils.getColor(R.color.calculator_digits_back);
                    break;
            }
            utils.Drawing.setBackground(this, color, 0,
                    utils.IconUtils.getColor(R.color.calculator_btn_selected),
                    utils.ColorSet.withAlpha((getType() == core.CalculatorKeys.KeyType.MATH_RESULT ? utils.IconUtils.getColor(R.color.calculator_result_content) : getMainColor()), 64));
        }

        @Override
        protected void onLayout(boolean changed, int positionLeft, int positionTop, int positionRight, int positionBottom) {
            utils.DimenHelper.layoutView(label, (positionRight - positionLeft) / 2, (positionBottom - positionTop) / 2, 12);
        }
    }

    /**
     * Holds the keys in a grid of five columns and four rows, and forwards clicks and long clicks
     * to the calculator of the current mode. The order of the addButton calls is the grid order:
     * the operator keys start new rows in the measure and layout passes, so reordering these calls
     * moves keys between rows.
     */
    public class Keypad extends ViewGroup implements OnClickListener, OnLongClickListener {

        /**
         * Indexed by key type ordinal and read through the outer getButton.
         */
        private CalculatorKeyButton[] buttons;

        public Keypad(Context context) {
            super(context);

            // Sized to every key type so a key can be found by its ordinal; slots for types not
            // added below stay null.
            buttons = new CalculatorKeyButton[core.CalculatorKeys.KeyType.values().length];

            // Create ordered list of small buttons
            addButton(core.CalculatorKeys.KeyType.MATH_DIV,    false);
            // The resulting rows are: divide, 7, 8, 9, clear; multiply, 4, 5, 6, then date, magic
            // and sign, of which setMode leaves at most one visible; subtract, 1, 2, 3; add,
            // currency, 0, comma. The result key and OK come last and fill the final column.
            addButton(core.CalculatorKeys.KeyType.SIMPLE_7,    false);
            addButton(core.CalculatorKeys.KeyType.SIMPLE_8,    false);
            addButton(core.CalculatorKeys.KeyType.SIMPLE_9,    false);
            addButton(core.CalculatorKeys.KeyType.CLEAR,       true);

            addButton(core.CalculatorKeys.KeyType.MATH_MULT,   false);
            addButton(core.CalculatorKeys.KeyType.SIMPLE_4,    false);
            addButton(core.CalculatorKeys.KeyType.SIMPLE_5,    false);
            addButton(core.CalculatorKeys.KeyType.SIMPLE_6,    false);
            addButton(core.CalculatorKeys.KeyType.DATE,        false);

            addButton(core.CalculatorKeys.KeyType.MAGIC,       false);
            addButton(core.CalculatorKeys.KeyType.SIMPLE_SIGN, false);
            addButton(core.CalculatorKeys.KeyType.MATH_SUB,    false);
            addButton(core.CalculatorKeys.KeyType.SIMPLE_1,    false);
            addButton(core.CalculatorKeys.KeyType.SIMPLE_2,    false);

            addButton(core.CalculatorKeys.KeyType.SIMPLE_3,    false);
            addButton(core.CalculatorKeys.KeyType.MATH_ADD,    false);
            addButton(core.CalculatorKeys.KeyType.CURRENCY,    false);
            addButton(core.CalculatorKeys.KeyType.SIMPLE_0,    false);
            addButton(core.CalculatorKeys.KeyType.SIMPLE_COMMA,false);

            addButton(core.CalculatorKeys.KeyType.MATH_RESULT, false);
            addButton(core.CalculatorKeys.KeyType.OK,          false);
        }

        /**
         * Chooses icon or text rendering by membership in SPECIAL_KEYS, registers this keypad for
         * clicks and long clicks, and records the key under its ordinal. Adding the same type
         * twice would leave two views, with only the later one reachable through getButton.
         */
        private CalculatorKeyButton addButton(core.CalculatorKeys.KeyType type, boolean bigLeft) {
            CalculatorKeyButton button;
            if (utils.Drawing.indexOf(SPECIAL_KEYS, type) != -1) {
                button = new IconKeyButton(getContext(), type);
            } else {
                button = new TextKeyButton(getContext(), type);
            }

            addView(button, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);
            buttons[type.ordinal()] = button;
            return button;
        }

        /**
         * Repaints only visible keys. Keys that are hidden now get their repaint when setMode
         * shows them, since setMode calls this after setting visibility.
         */
        public void updateButtons() {
            for (CalculatorKeyButton button : buttons) {
                if (button == null) continue;
                if (button.getVisibility() == VISIBLE) button.update();
            }
        }

        /**
         * Dispatches on the key type. CURRENCY, MAGIC, DATE and one OK case build a dialog and
         * break out to the shared show call at the end; every other path returns early after
         * acting on a calculator or on state. A null from a picker factory cancels the tap.
         */
        @Override
        public void onClick(View v) {
            CalculatorKeyButton button = (CalculatorKeyButton) v;
            androidx.fragment.app.DialogFragment dialog;
            switch (button.getType()) {
                // The theme's main colour is set before any picker is created. In transaction
                // modes it is then set again to the destination's colour, replacing the first
                // value.
                case CURRENCY:
                    core.ListType.getInstance().setMainColor(getMainColor());
                    switch (mode) {
                        case ACCOUNT_WIZARD_BALANCE:
                            dialog = CurrencyPicker.newInstance(null, CurrencyPicker.CurrencyPickerSource.GENERAL);
                            if (dialog == null) return;
                            break;
                        case ACCOUNT_CREDIT_BALANCE:
                        case ACCOUNT_SIMPLE_BALANCE:
                            dialog = CurrencyPicker.newInstance(core.AccountRepository.getCurrentAccount(), CurrencyPicker.CurrencyPickerSource.ACCOUNT);
                            if (dialog == null) return;
                            break;
                        case BUDGET:
                        case BUDGET_WITH_CHILDREN:
                            dialog = CurrencyPicker.newInstance(core.CategoryStore.getCurrent(), CurrencyPicker.CurrencyPickerSource.CATEGORY);
                            if (dialog == null) return;
                            break;
                        case TRANSACTION2:
                        case TRANSACTION:
                            // Without a selected transaction the currency tap does nothing.
                            core.Transaction t1 = core.SelectionState.getTransaction();
                            if (t1 == null) return;
                            core.ListType.getInstance().setMainColor(t1.getDestination().getColor());
                            dialog = CurrencyPicker.newInstance(null, CurrencyPicker.CurrencyPickerSource.TRANSACTION);
                            if (dialog == null) return;
                            break;
                        default:
                            return;
                    }
                    break;
                // The assistant picker exists only for budget, goal and limit modes; the other
                // modes leave target null and return below.
                case MAGIC:
                    AccountPicker.Target target = null;
                    core.Account2 acc = null;
                    switch (mode) {
                        case BUDGET:
                            target = AccountPicker.Target.BUDGET_DESTINATION;
                            acc = core.AppState.getBudgetAccount();
                            break;
                        case BUDGET_WITH_CHILDREN:
                            target = AccountPicker.Target.BUDGET_DESTINATION_WITH_CHILDREN_TO_PARENT;
                            acc = core.AppState.getBudgetAccount();
                            break;
                        case ACCOUNT_GOAL:
                            target = AccountPicker.Target.ACCOUNT_GOAL;
                            acc = core.AccountRepository.getCurrentAccount();
                            break;
                        case ACCOUNT_SIMPLE_LIMIT:
                            target = AccountPicker.Target.ACCOUNT_SIMPLE_LIMIT;
                            acc = core.AccountRepository.getCurrentAccount();
                            break;
                        case ACCOUNT_CREDIT_LIMIT:
                            target = AccountPicker.Target.ACCOUNT_CREDIT_LIMIT;
                            acc = core.AccountRepository.getCurrentAccount();
                            break;
                    }
                    if (target == null || acc == null) return;
                    AccountPicker.Request req = new AccountPicker.Request(target, acc);
                    // AccountPicker.isAvailable can also reject the request, in which case no
                    // dialog opens.
                    if (!AccountPicker.isAvailable(req)) return;
                    dialog = AccountPicker.create(req);
                    break;
                case DATE:
                    core.ListType.getInstance().setMainColor(getMainColor());
                    dialog = org.bravidor.moneyiq.views.transaction.DatePicker.newInstance();
                    break;
                // OK's effect depends on the mode: budgets apply in place, transactions commit
                // after usage checks or open a date dialog, and account modes hand off to the
                // listener.
                case OK:
                    switch (mode) {
                        case BUDGET:
                        case BUDGET_WITH_CHILDREN:
                            // Budget changes are applied through the app state and no dialog is
                            // shown.
                            core.AppState.applyChanges(true);
                            return;
                        case TRANSACTION:
                            final Context context = getContext();
                            // The destination check runs as the callback of the account check, and
                            // the commit runs as the callback of the destination check. The
                            // hosting activity finishes only if the commit reports success.
                            core.Sharing.checkUsage(context, core.Sharing.Item.USE_ACCOUNT, core.SelectionState.getTransaction().getAccount(), () -> core.Sharing.checkUsage(context, core.Sharing.Item.USE_DESTINATION, core.SelectionState.getTransaction().getDestination(), () -> {
                                if (core.SelectionState.commit(core.SelectionState.Action.APPLY)) {
                                    utils.Drawing.getActivity(getContext()).finish();
                                }
                            }));
                            return;
                        case TRANSACTION2:
                            core.Transaction t1 = core.SelectionState.getTransaction();
                            if (t1 != null) {
                                // An existing transaction with a kind other than NONE and a count
                                // above 1 opens DateDialog instead of committing. Otherwise
                                // discardChanges applies the edit or, if that fails, discards it.
                                if (t1.isExisting()
                                        && (t1.getKind() != core.Transaction.Kind.NONE)
                                        && (core.SelectionState.getCount() > 1)) {
                                    core.ListType.getInstance().setMainColor(getMainColor());
                                    dialog = new DateDialog();
                                    break;
                                }
                                discardChanges();
                            }
                            return;
                        case ACCOUNT_WIZARD_BALANCE:
                        case ACCOUNT_CREDIT_BALANCE:
                        case ACCOUNT_SIMPLE_BALANCE:
                        case ACCOUNT_GOAL:
                        case ACCOUNT_SIMPLE_LIMIT:
                        case ACCOUNT_CREDIT_LIMIT:
                            // Without a listener, OK does nothing in account modes.
                            if (listener != null) listener.onApply();
                            return;
                        default:
                            return;
                    }
                    break;
                // Digits, operators, comma, sign and result go to the mode's calculator.
                default:
                    core.CalculatorKeys keys;
                    switch (mode) {
                        case ACCOUNT_WIZARD_BALANCE:
                        case ACCOUNT_CREDIT_BALANCE:
                        case ACCOUNT_SIMPLE_BALANCE:
                        case ACCOUNT_GOAL:
                        case ACCOUNT_SIMPLE_LIMIT:
                        case ACCOUNT_CREDIT_LIMIT:
                            keys = core.AccountRepository.getCalculator();
                            break;
                        case BUDGET:
                        case BUDGET_WITH_CHILDREN:
                            keys = core.AppState.getCalculator();
                            break;
                        case TRANSACTION:
                            // In transaction modes the sign key toggles the selection's sign
                            // directly and never reaches the calculator.
                            if (button.getType() == core.CalculatorKeys.KeyType.SIMPLE_SIGN) {
                                core.SelectionState.toggleSign();
                                return;
                            }
                            keys = core.SelectionState.getCalculator();
                            break;
                        case TRANSACTION2:
                            if (button.getType() == core.CalculatorKeys.KeyType.SIMPLE_SIGN) {
                                core.SelectionState.toggleSign();
                                return;
                            }
                            keys = core.SelectionState.getCalculator();
                            break;
                        default:
                            return;
                    }
                    keys.press(button.getType());
                    return;
            }
            // Reached only by the dialog paths. The view's context must be a FragmentActivity for
            // this cast to succeed.
            dialog.show(((androidx.fragment.app.FragmentActivity) v.getContext()).getSupportFragmentManager(), null);
        }

        /**
         * Long presses go to the same per-mode calculator as taps, for every key type including
         * the icon keys. The calculator's answer decides whether the long click is consumed.
         */
        @Override
        public boolean onLongClick(View v) {
            CalculatorKeyButton button = (CalculatorKeyButton) v;
            core.CalculatorKeys keys;
            switch (mode) {
                case ACCOUNT_WIZARD_BALANCE:
                case ACCOUNT_CREDIT_BALANCE:
                case ACCOUNT_SIMPLE_BALANCE:
                case ACCOUNT_GOAL:
                case ACCOUNT_SIMPLE_LIMIT:
                case ACCOUNT_CREDIT_LIMIT:
                    keys = core.AccountRepository.getCalculator();
                    break;
                case BUDGET:
                case BUDGET_WITH_CHILDREN:
                    keys = core.AppState.getCalculator();
                    break;
                case TRANSACTION:
                case TRANSACTION2:
                    keys = core.SelectionState.getCalculator();
                    break;
                default:
                    return false;
            }
            return keys.longPress(button.getType());
        }

        /**
         * Places keys row by row with a running cursor: x advances by each visible key's measured
         * width plus keySpacing, so hidden keys take no room. CLEAR is placed at y = keySpacing,
         * and OK and the result key are given the keypad's full width and height instead of the
         * cursor.
         */
        @Override
        protected void onLayout(boolean animator, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;

            final int count = getChildCount();
            int x = 0;
            int y = 0;

            for (int i = 0; i < count; i++) {
                View view = getChildAt(i);
                if (view instanceof CalculatorKeyButton) {
                    CalculatorKeyButton button = (CalculatorKeyButton) view;
                    core.CalculatorKeys.KeyType type = button.getType();

                    // Each operator key resets x and moves y down by one key height plus
                    // keySpacing before it is placed, so it starts its row.
                    if (type == core.CalculatorKeys.KeyType.MATH_DIV
                     || type == core.CalculatorKeys.KeyType.MATH_MULT
                     || type == core.CalculatorKeys.KeyType.MATH_SUB
                     || type == core.CalculatorKeys.KeyType.MATH_ADD) {
                        y += keySpacing + button.getMeasuredHeight();
                        x = 0;
                    }

                    // OK and the result key share one slot; updateExpression keeps exactly one of
                    // them visible.
                    if (type == core.CalculatorKeys.KeyType.OK || type == core.CalculatorKeys.KeyType.MATH_RESULT) {
                        utils.DimenHelper.layoutView(button, width, height, 3);
                    } else if (type == core.CalculatorKeys.KeyType.CLEAR) {
                        utils.DimenHelper.layoutView(button, x, keySpacing, 0);
                    } else {
                        utils.DimenHelper.layoutView(button, x, y, 2);
                    }
                    // Hidden keys are still positioned but do not move the cursor, so the next
                    // visible key takes their place.
                    if (view.getVisibility() == VISIBLE) {
                        x += (button.getMeasuredWidth() + keySpacing);
                    }
                }
            }
        }

        /**
         * Splits the width into five equal float columns and gives each key the distance between
         * rounded column edges, so rounding error never builds up. Example: 1082 wide gives
         * columns of 216.4, and the edges round to 216, 433, 649, 866 and 1082, so the widths are
         * 216, 217, 216, 217 and 216 before any keySpacing inset.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
            float singleWidth = (float) totalWidth/5.0f;

            int singleHeight = getButtonSize();

            final int count = getChildCount();
            float recordedWidth = 0;
            int x = 0;

            for (int i = 0; i < count; i++) {
                View view = getChildAt(i);
                if (view instanceof CalculatorKeyButton) {
                    CalculatorKeyButton button = (CalculatorKeyButton) view;
                    core.CalculatorKeys.KeyType type = button.getType();

                    // MATH_DIV is absent because it is the first key added, when the counters are
                    // already zero.
                    boolean isLastInLine = type == core.CalculatorKeys.KeyType.MATH_MULT
                            || type == core.CalculatorKeys.KeyType.MATH_SUB
                            || type  == core.CalculatorKeys.KeyType.MATH_ADD;

                    if (isLastInLine) {
                        recordedWidth = 0;
                        x = 0;
                    }

                    // Key widths come from the rounded edge here, not from singleWidth, which
                    // keeps the row sum equal to the total width.
                    float nextWidth = recordedWidth + singleWidth;
                    int newX = Math.round(nextWidth);

                    // Check if button is place in wide zone on the left
                    boolean inLeftZone = type == core.CalculatorKeys.KeyType.CLEAR
                            || type == core.CalculatorKeys.KeyType.DATE
                            || type == core.CalculatorKeys.KeyType.MAGIC
                            || type == core.CalculatorKeys.KeyType.SIMPLE_SIGN;

                    // Check if button is place in wide zone on the right
                    boolean inRightZone = type == core.CalculatorKeys.KeyType.MATH_ADD
                            || type == core.CalculatorKeys.KeyType.SIMPLE_COMMA
                            || type == core.CalculatorKeys.KeyType.SIMPLE_0
                            || type == core.CalculatorKeys.KeyType.CURRENCY;

                    // Check if button is placed in the top row
                    boolean inTopZone = type == core.CalculatorKeys.KeyType.MATH_DIV
                            || type == core.CalculatorKeys.KeyType.SIMPLE_7
                            || type == core.CalculatorKeys.KeyType.SIMPLE_8
                            || type == core.CalculatorKeys.KeyType.SIMPLE_9
                            || type == core.CalculatorKeys.KeyType.CLEAR;

                    // Check if the magic, date and sign buttons are all hidden
                    boolean noRightButtons = getButton(core.CalculatorKeys.KeyType.MAGIC).getVisibility() != VISIBLE
                            && getButton(core.CalculatorKeys.KeyType.DATE).getVisibility() != VISIBLE
                            && getButton(core.CalculatorKeys.KeyType.SIMPLE_SIGN).getVisibility() != VISIBLE;

                    // When magic, date and sign are all hidden, CLEAR takes its full column width
                    // and full key height. OK and the result key below it then grow to three key
                    // heights, filling the column the hidden keys would use.
                    if (type == core.CalculatorKeys.KeyType.CLEAR && noRightButtons) {
                        measureChild(button, MeasureSpec.makeMeasureSpec((newX - x), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(singleHeight, MeasureSpec.EXACTLY));
                    } else if (type == core.CalculatorKeys.KeyType.OK || type == core.CalculatorKeys.KeyType.MATH_RESULT) {
                        // Height example: with singleHeight 56 and keySpacing 2 this is 2 × 56 + 2
                        // = 114, or 3 × 56 + 2 = 170 when none of the optional keys is visible.
                        // The width adds keySpacing back, so these keys get the column width plus
                        // one gap.
                        measureChild(button, MeasureSpec.makeMeasureSpec((newX - x + keySpacing), MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(singleHeight * (noRightButtons ? 3 : 2) + 1 * keySpacing, MeasureSpec.EXACTLY));
                    } else {
                        // With the currency key hidden, x has not advanced past its slot, so zero
                        // is measured one column wider and covers both slots.
                        if (type == core.CalculatorKeys.KeyType.SIMPLE_0) {
                            if (getButton(core.CalculatorKeys.KeyType.CURRENCY).getVisibility() != VISIBLE) {
                                measureChild(button, MeasureSpec.makeMeasureSpec(((int) (newX + singleWidth) - x - keySpacing), MeasureSpec.EXACTLY),
                                        MeasureSpec.makeMeasureSpec(singleHeight - (inRightZone ? 0 : keySpacing), MeasureSpec.EXACTLY));
                            } else {
                                measureChild(button, MeasureSpec.makeMeasureSpec((newX - x - (inLeftZone ? 0 : keySpacing)), MeasureSpec.EXACTLY),
                                        MeasureSpec.makeMeasureSpec(singleHeight - (inRightZone ? 0 : keySpacing) - (inTopZone ? keySpacing : 0), MeasureSpec.EXACTLY));
                            }
                        } else {
                            // Ordinary keys lose keySpacing from their width unless they are
                            // CLEAR, DATE, MAGIC or SIGN. They lose keySpacing from their height
                            // unless they are in the add row, and keys in the top row lose a
                            // further keySpacing.
                            measureChild(button, MeasureSpec.makeMeasureSpec((newX - x - (inLeftZone ? 0 : keySpacing)), MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(singleHeight - (inRightZone ? 0 : keySpacing) - (inTopZone ? keySpacing : 0), MeasureSpec.EXACTLY));
                        }
                    }
                    // Only visible keys advance both counters, so a hidden key gives its column to
                    // the next visible one.
                    if (view.getVisibility() == VISIBLE) {
                        x = newX;
                        recordedWidth = nextWidth;
                    }
                }
            }

            // The keypad is always exactly four key heights tall, matching
            // getCalculatorButtonsHeight.
            setMeasuredDimension(totalWidth, 4 * singleHeight);
        }
    }

    /**
     * Refreshes the currency key label and the header, whose symbol sits beside the amount, after
     * the currency changes.
     */
    public void updateCurrency() {
        getButton(core.CalculatorKeys.KeyType.CURRENCY).update();
        header.updateHeader();
    }

    /**
     * Refreshes the header and panel only while they are visible, then chooses between the result
     * key and OK from the pending operation of the mode's calculator, and finally repaints visible
     * keys so the newly shown one gets its colour.
     */
    public void updateExpression() {
        if (header.getVisibility() == VISIBLE) header.updateHeader();
        if (panel.getVisibility() == VISIBLE) panel.update();

        // The result key replaces OK while an operation is pending
        boolean hasOperation;
        switch (mode) {
            case ACCOUNT_WIZARD_BALANCE:
            case ACCOUNT_CREDIT_BALANCE:
            case ACCOUNT_SIMPLE_BALANCE:
            case ACCOUNT_GOAL:
            case ACCOUNT_SIMPLE_LIMIT:
            case ACCOUNT_CREDIT_LIMIT:
                hasOperation = core.AccountRepository.getCalculator().getPendingOperation() != null;
                break;
            case BUDGET:
            case BUDGET_WITH_CHILDREN:
                hasOperation = core.AppState.getCalculator().getPendingOperation() != null;
                break;
            case TRANSACTION:
            case TRANSACTION2:
                hasOperation = core.SelectionState.getCalculator().getPendingOperation() != null;
                break;
            default:
                hasOperation = false;
                break;
        }
        getButton(core.CalculatorKeys.KeyType.MATH_RESULT).setVisibility(hasOperation ? VISIBLE : INVISIBLE);
        getButton(core.CalculatorKeys.KeyType.OK).setVisibility(hasOperation ? INVISIBLE : VISIBLE);
        keypad.updateButtons();
    }

    /**
     * Animates the keypad's layout width over 150 ms between the view's width and that width plus
     * a quarter of it minus dp[20]. Which end is the start depends on core.Layout.isNarrow():
     * narrow runs toward the plain width, otherwise toward the wider target. Example: width 400,
     * not narrow, runs from 400 up to 500 minus dp[20].
     */
    public void animateKeypadWidth() {
        int w = getWidth();
        int start = w + (core.Layout.isNarrow() ? w/4 - utils.DimenHelper.dp[20] : 0);
        int end   = w + (core.Layout.isNarrow() ? 0 : w/4 - utils.DimenHelper.dp[20]);

        // Each frame writes the width into the keypad's layout params and requests layout, and
        // onMeasure reads that width while animating is true. The end value equals the width
        // onMeasure computes once the flag clears, so the keypad does not jump.
        ValueAnimator animator = ValueAnimator.ofInt(start, end).setDuration(150);
        animator.addUpdateListener(animation -> {
            keypad.getLayoutParams().width = (int) animation.getAnimatedValue();
            keypad.requestLayout();
        });
        // Cancel also clears the flag, so onMeasure goes back to its computed width.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {}

            @Override
            public void onAnimationEnd(Animator arg0) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
                animating = false;
            }
        });
        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(animator);
        mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimatorSet.start();
    }

    /**
     * Stores the mode and listener, then shows or hides the header, shadow, panel and optional
     * keys for that mode. OK is shown and the result key hidden whatever the calculator holds, so
     * a pending operation shows the result key only after the next updateExpression. The header,
     * panel and key refreshes come after the visibility changes because each is skipped for hidden
     * views.
     */
    public void setMode(Mode mode, OnApplyListener listener) {
        this.mode = mode;
        this.listener = listener;
        // The panel is hidden first; only the credit and simple balance modes turn it back on
        // below.
        this.panel.setVisibility(INVISIBLE);

        switch (this.mode) {
            case TRANSACTION2:
                header.setVisibility(INVISIBLE);
                shadow.setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.SIMPLE_SIGN).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.CURRENCY   ).setVisibility(VISIBLE);
                getButton(core.CalculatorKeys.KeyType.MAGIC      ).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.DATE       ).setVisibility(VISIBLE);
                break;

            case TRANSACTION:
                header.setVisibility(INVISIBLE);
                shadow.setVisibility(VISIBLE);
                getButton(core.CalculatorKeys.KeyType.CURRENCY   ).setVisibility(VISIBLE);
                getButton(core.CalculatorKeys.KeyType.SIMPLE_SIGN).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.MAGIC      ).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.DATE       ).setVisibility(VISIBLE);
                break;

            case ACCOUNT_CREDIT_BALANCE:
            case ACCOUNT_SIMPLE_BALANCE:
                header.setVisibility(VISIBLE);
                shadow.setVisibility(INVISIBLE);
                panel.setVisibility(VISIBLE);
                getButton(core.CalculatorKeys.KeyType.SIMPLE_SIGN).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.CURRENCY   ).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.MAGIC      ).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.DATE       ).setVisibility(INVISIBLE);
                break;

            case ACCOUNT_WIZARD_BALANCE:
                header.setVisibility(VISIBLE);
                shadow.setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.SIMPLE_SIGN).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.CURRENCY   ).setVisibility(VISIBLE);
                getButton(core.CalculatorKeys.KeyType.MAGIC      ).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.DATE       ).setVisibility(INVISIBLE);
                break;

            case BUDGET:
            case BUDGET_WITH_CHILDREN:
            case ACCOUNT_GOAL:
            case ACCOUNT_SIMPLE_LIMIT:
            case ACCOUNT_CREDIT_LIMIT:
                header.setVisibility(VISIBLE);
                shadow.setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.CURRENCY   ).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.SIMPLE_SIGN).setVisibility(INVISIBLE);
                getButton(core.CalculatorKeys.KeyType.MAGIC      ).setVisibility(VISIBLE);
                getButton(core.CalculatorKeys.KeyType.DATE       ).setVisibility(INVISIBLE);
                break;
        }

        // Every mode starts with OK showing, regardless of the calculator state.
        getButton(core.CalculatorKeys.KeyType.OK).setVisibility(VISIBLE);
        getButton(core.CalculatorKeys.KeyType.MATH_RESULT).setVisibility(INVISIBLE);
        if (header.getVisibility() == VISIBLE) header.updateHeader();
        if (panel.getVisibility() == VISIBLE) panel.update();
        keypad.updateButtons();
        requestLayout();
    }

    /**
     * Tapping the header hides the soft keyboard; key taps are handled by the Keypad listener
     * instead.
     */
    @Override
    public void onClick(View v) {
        if (v == header) utils.Strings.hideKeyboard(utils.Drawing.getActivity(v.getContext()), null);
    }

    /**
     * Places the shadow at the top, stacks the header and then the panel from the top, and gives
     * the keypad the full width and height instead of the running y.
     */
    @Override
    protected void onLayout(boolean animator, int left, int top, int right, int bottom) {
        int width  = right  - left;
        int height = bottom - top;
        int y = 0;
        if (shadow.getVisibility() == VISIBLE) {
            utils.DimenHelper.layoutView(shadow, 0, 0, 0);
        }
        if (header.getVisibility() == VISIBLE) {
            utils.DimenHelper.layoutView(header, 0, 0, 0);
            y +=  header.getMeasuredHeight();
        }

        if (panel.getVisibility() == VISIBLE) {
            utils.DimenHelper.layoutView(panel, 0, y, 0);
            y += panel.getMeasuredHeight();
        }
        utils.DimenHelper.layoutView(keypad, width, height, 3);
    }

    /**
     * Height is the sum of the visible panel, header and shadow plus the keypad. The width comes
     * straight from the spec, while the keypad may be measured wider than this view.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        if (panel.getVisibility() == VISIBLE) {
            measureChild(panel, widthMeasureSpec, heightMeasureSpec);
            height += panel.getMeasuredHeight();
        }
        if (header.getVisibility() == VISIBLE) {
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
            height += header.getMeasuredHeight();
        }
        if (shadow.getVisibility() == VISIBLE) {
            measureChild(shadow, widthMeasureSpec, heightMeasureSpec);
            height += shadow.getMeasuredHeight();
        }

        // Outside the animation the keypad width uses the same formula as the animation's end
        // value; during it, the animated layout width is used.
        int kpw;
        if (animating) kpw = keypad.getLayoutParams().width;
        else kpw = width + (core.Layout.isNarrow() ? 0 : width / 4 - utils.DimenHelper.dp[20]);
        // The keypad gets the parent's height spec, but its own onMeasure always reports four key
        // heights.
        measureChild(keypad, MeasureSpec.makeMeasureSpec(kpw, MeasureSpec.EXACTLY), heightMeasureSpec);
        height += keypad.getMeasuredHeight();

        setMeasuredDimension(width, height);
    }

    /**
     * Shows the mode's title above the edited amount and its currency symbol, coloured by mode,
     * with the symbol placed before or after the amount to match how the default currency formats
     * values. updateHeader fills the texts and chooses the order; the measure and layout passes
     * then size and centre them.
     */
    public class BalanceHeader extends ViewGroup {

        /**
         * True when the currency symbol is laid out before the amount.
         */
        private boolean reversed;
        private TextView titleText;
        private TextView amountText;
        private TextView currencyText;
        private ImageView divider;

        /**
         * Reset at the start of every measure pass; holds the title and amount heights before
         * padding.
         */
        private int headerHeight;

        public BalanceHeader(final Context context) {
            super(context);

            initViews(context);
        }

        /**
         * The header background uses the theme's stroke, selected and ripple colours, giving press
         * feedback for its click listener.
         */
        private void initViews(final Context context) {
            utils.Drawing.setBackground(this,
                    utils.IconUtils.getColor(R.color.calculator_icon_back),
                    core.ListType.getInstance().strokeColor, core.ListType.getInstance().selectedColor, core.ListType.getInstance().rippleColor);

            titleText = new AppCompatTextView(context);
            utils.DimenHelper.setupText(titleText, 49, core.ListType.ThemeTextStyle.BALANCE_VIEW_TITLE, utils.IconUtils.getColor(R.color.calculator_digits_content));
            titleText.setMaxLines(1);
            titleText.setSingleLine();
            titleText.setEllipsize(TextUtils.TruncateAt.END);
            titleText.setText(utils.Strings.getString(R.string.account_balance));
            addView(titleText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            amountText = new AppCompatTextView(context);
            utils.DimenHelper.setupTextWithColors(amountText, 49, core.ListType.ThemeTextStyle.TRANSACTION_EXPRESSION, utils.IconUtils.getColors(R.array.toolbar_income));
            amountText.setMaxLines(1);
            amountText.setSingleLine();
            // The amount is ellipsized at its start, so the end of a long expression stays
            // visible.
            amountText.setEllipsize(TextUtils.TruncateAt.START);
            addView(amountText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            currencyText = new AppCompatTextView(context);
            utils.DimenHelper.setupTextWithColors(currencyText, 49, core.ListType.ThemeTextStyle.TRANSACTION_EXPRESSION_CURRENCY, utils.IconUtils.getColors(R.array.toolbar_income));
            currencyText.setMaxLines(1);
            currencyText.setSingleLine();
            addView(currencyText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            divider = new ImageView(context);
            divider.setScaleType(ImageView.ScaleType.FIT_XY);
            divider.setImageDrawable(utils.IconUtils.getDrawable(R.drawable.list_separator));
            addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Picks colour, text and currency per mode, then applies all three together. TRANSACTION
         * has no case here, and budgets without a budget account leave all three unset, so both
         * texts become empty and the colour is 0.
         */
        public void updateHeader() {

            String currencyText = null;
            String text = null;
            int color = 0;
            core.Account2 acc;
            core.CurrencyInfo currencyInfo;

            switch (mode) {
                case TRANSACTION2:
                    color = core.SelectionState.getTransaction() != null && core.SelectionState.getCategory() != null ? core.SelectionState.getCategory().getColor() : 0;
                    text = core.SelectionState.getCalculator().getText();
                    // TRANSACTION2 reads the destination without a null check, so it expects a
                    // selected transaction with a destination.
                    acc = core.SelectionState.getTransaction().getDestination();
                    currencyInfo = core.Currencies.get(acc.getCurrencyId());
                    currencyText = currencyInfo.getSymbol();
                    break;

                // Credit balances that are not negative fall through into the simple balance case,
                // which repeats the sign test and takes the income branch.
                case ACCOUNT_CREDIT_BALANCE:
                    if (core.AccountRepository.getCalculator().isNegative()) {
                        color = utils.IconUtils.getColor(R.color.transaction_expense);
                        text = core.AccountRepository.getCalculator().getText();
                        acc = core.AccountRepository.getCurrentAccount();
                        currencyInfo = core.Currencies.get(acc.getCurrencyId());
                        currencyText = currencyInfo.getSymbol();
                        break;
                    }

                case ACCOUNT_SIMPLE_BALANCE:
                case ACCOUNT_WIZARD_BALANCE:
                    if (core.AccountRepository.getCalculator().isNegative()) {
                        color = utils.IconUtils.getColor(R.color.transaction_expense);
                        text = core.AccountRepository.getCalculator().getText();
                        acc = core.AccountRepository.getCurrentAccount();
                        currencyInfo = core.Currencies.get(acc.getCurrencyId());
                        currencyText = currencyInfo.getSymbol();
                        break;
                    }
                    color = utils.IconUtils.getColor(R.color.transaction_income);
                    text = core.AccountRepository.getCalculator().getText();
                    acc = core.AccountRepository.getCurrentAccount();
                    currencyInfo = core.Currencies.get(acc.getCurrencyId());
                    currencyText = currencyInfo.getSymbol();
                    break;

                case ACCOUNT_GOAL:
                    color = utils.IconUtils.getColor(R.color.transaction_income);
                    text = core.AccountRepository.getCalculator().getText();
                    acc = core.AccountRepository.getCurrentAccount();
                    currencyInfo = core.Currencies.get(acc.getCurrencyId());
                    currencyText = currencyInfo.getSymbol();
                    break;

                // Credit limits are coloured by the sign of the account's stored amount, not the
                // calculator's: a positive amount shows the expense colour.
                case ACCOUNT_CREDIT_LIMIT:
                    if (core.CurrencyUtils.isPositive(core.AccountRepository.getCurrentAccount().getAmount())) {
                        color = utils.IconUtils.getColor(R.color.transaction_expense);
                        text = core.AccountRepository.getCalculator().getText();
                        acc = core.AccountRepository.getCurrentAccount();
                        currencyInfo = core.Currencies.get(acc.getCurrencyId());
                        currencyText = currencyInfo.getSymbol();
                        break;
                    }
                    color = utils.IconUtils.getColor(R.color.transaction_income);
                    text = core.AccountRepository.getCalculator().getText();
                    acc = core.AccountRepository.getCurrentAccount();
                    currencyInfo = core.Currencies.get(acc.getCurrencyId());
                    currencyText = currencyInfo.getSymbol();
                    break;

                case ACCOUNT_SIMPLE_LIMIT:
                    color = utils.IconUtils.getColor(R.color.transaction_expense);
                    text = core.AccountRepository.getCalculator().getText();
                    acc = core.AccountRepository.getCurrentAccount();
                    currencyInfo = core.Currencies.get(acc.getCurrencyId());
                    currencyText = currencyInfo.getSymbol();
                    break;

                // Budget colour follows the budget type. Text and currency come from the app state
                // calculator and currency rather than from an account.
                case BUDGET:
                case BUDGET_WITH_CHILDREN:
                    if (core.AppState.getBudgetAccount() != null) {

                        switch (core.AppState.getBudgetType()) {
                            case EXPENSES: color = utils.IconUtils.getColor(R.color.list_icon_expense); break;
                            case INCOME:   color = utils.IconUtils.getColor(R.color.list_icon_income);  break;
                            case SAVINGS:  color = utils.IconUtils.getColor(R.color.list_icon_saving);  break;
                        }
                        text = core.AppState.getCalculator().getText();
                        currencyInfo = core.AppState.getCurrency();
                        currencyText = currencyInfo.getSymbol();
                    }
                    break;
            }
            // An empty title hides the title row, which also switches the header to the smaller
            // top padding in the measure and layout passes.
            String title = getTitle(mode);

            if (TextUtils.isEmpty(title)) {
                titleText.setVisibility(GONE);
            } else {
                titleText.setVisibility(VISIBLE);
                titleText.setText(title);
            }

            this.currencyText.setText(currencyText);
            this.amountText.setText(text);
            this.currencyText.setTextColor(color);
            this.amountText.setTextColor(color);

            // Formats the sample value with the default currency and checks whether its symbol
            // starts the result; if so, the symbol goes first. Right-to-left locales invert the
            // choice because the layout below places views left to right.
            reversed = core.Currencies.formatParts(core.Currencies.getDefault(), core.CurrencyUtils.SAMPLE_VALUE, true)
                    .indexOf(core.Currencies.getDefault().getSymbol()) == 0;
            if (utils.Strings.isRtl()) reversed = !reversed;
        }

        /**
         * Centres the amount and symbol as one group between the paddings, with a gap of dp[8],
         * below the optional title. The symbol is shifted vertically by the baseline difference so
         * both texts share the amount's baseline.
         */
        protected void onLayout(boolean animator, int left, int top, int right, int bottom) {
            int width = right - left;

            boolean hasTitle = titleText.getVisibility() == VISIBLE;
            int y = hasTitle ? getLargePadding() : getSmallPadding();

            if (hasTitle) {
                utils.DimenHelper.layoutView(titleText, width / 2, y, 4);
                y += titleText.getMeasuredHeight();
            }

            final int space = utils.DimenHelper.dp[8];
            // Example: amount 300 wide, symbol 40 and a gap of 20 give 360. In a header 1080 wide
            // with no padding, the group then starts at 540 - 180 = 360.
            int totalWidth = currencyText.getMeasuredWidth() + amountText.getMeasuredWidth() + space;
            int x = (getPaddingLeft() + ((width - getPaddingLeft() - getPaddingRight()) / 2)) - totalWidth / 2;

            // In the reversed order the amount starts after the symbol's right edge, and otherwise
            // the symbol starts after the amount's, so the group's width matches totalWidth either
            // way.
            if (reversed) {
                utils.DimenHelper.layoutView(currencyText, x, y + amountText.getBaseline() - currencyText.getBaseline(), 0);
                utils.DimenHelper.layoutView(amountText, currencyText.getRight() + utils.DimenHelper.dp[8], y, 0);
            } else {
                utils.DimenHelper.layoutView(amountText, x, y, 0);
                utils.DimenHelper.layoutView(currencyText, amountText.getRight() + utils.DimenHelper.dp[8], y + amountText.getBaseline() - currencyText.getBaseline(), 0);
            }
        }

        /**
         * The title may use up to the full width. The amount gets the width left after the
         * currency symbol and 2 × dp[16] of padding, so a long amount ellipsizes rather than
         * pushing the symbol aside.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            headerHeight = 0;

            boolean hasTitle = titleText.getVisibility() == VISIBLE;

            if (hasTitle) {
                titleText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
                headerHeight += titleText.getMeasuredHeight();
            }

            int paddings = utils.DimenHelper.dp[16] * 2;
            measureChild(divider, widthMeasureSpec, heightMeasureSpec);
            measureChild(currencyText, widthMeasureSpec, heightMeasureSpec);
            int textWidth = paddings + currencyText.getMeasuredWidth();

            measureChild(amountText, MeasureSpec.makeMeasureSpec(width - textWidth, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
            headerHeight += amountText.getMeasuredHeight();

            // Total height is the title and amount, plus top padding (large with a title, small
            // without), plus a small bottom padding. On a small screen with a title, the paddings
            // add 10 + 6.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerHeight + (hasTitle ? getLargePadding() : getSmallPadding()) + getSmallPadding());
        }
    }
}
