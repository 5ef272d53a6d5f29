/*
 * A reusable list row that bind reshapes into one of several forms: an icon with an optional
 * trailing status badge, a title with plain value text or a money amount, or an inline text field,
 * plus an optional switch and menu button. Every child view is created once in the constructor,
 * and bind only changes visibility, text, colours and listeners, so the row can be rebound in
 * place. The listener decides whether the row is in input mode and receives switch changes, text
 * edits and menu clicks. type and data are tags that bind stores and getType and getData return
 * unchanged.
 */
package app.keypad;

import app.account.CommonUtils;
import app.account.AppFlow;
import app.account.AppSettings;
import app.account.Currency2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.materialswitch.MaterialSwitch;
import app.ui.ColorScheme;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;
import app.ui.KeyboardUtils;
import app.ui.AppUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.MoneyView;

public class ListItemView extends LinearLayout {
    private Enum type;
    private Object data;
    private final FrameLayout container;
    private final ImageView iconView;
    private final ImageView trailingIcon;
    private final TextView titleView;
    private final TextView valueView;
    private final MoneyView moneyView;
    /**
     * Unlike the other children, this field is neither private nor final, so code in the same
     * package can reach it.
     */
    MaterialSwitch switchView;
    private final LinearLayout textColumn;
    private final TextInputLayout inputLayout;
    private final TextInputEditText inputEditText;
    private final ImageView menuButton;
    /**
     * Kept so that the next bind can detach the previous watcher; otherwise watchers would pile up
     * and earlier listeners would keep getting edits.
     */
    private TextWatcher inputWatcher;

    public ListItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = LayoutHelper.dpToPx[20];
        setPadding(pad, 0, pad, 0);
        setClipToPadding(false);
        setClipChildren(false);
        setMinimumHeight(LayoutHelper.dpToPx[56]);

        container = new FrameLayout(context);
        container.setDuplicateParentStateEnabled(true);

        iconView = new ImageView(context);
        iconView.setDuplicateParentStateEnabled(true);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(iconView, LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[24]);

        trailingIcon = new ImageView(context);
        trailingIcon.setDuplicateParentStateEnabled(true);
        trailingIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams trailingParams = new FrameLayout.LayoutParams(
                LayoutHelper.dpToPx[24], LayoutHelper.dpToPx[24]);
        trailingParams.gravity = Gravity.END | Gravity.TOP;
        // Negative top and end offsets of half the icon size move the badge onto the main icon's
        // top-end corner.
        trailingParams.topMargin = -LayoutHelper.dpToPx[24] / 2;
        trailingParams.setMarginEnd(-LayoutHelper.dpToPx[24] / 2);
        container.addView(trailingIcon, trailingParams);

        LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        containerParams.setMarginStart(LayoutHelper.dpToPx[0]);
        containerParams.setMarginEnd(LayoutHelper.dpToPx[20]);
        addView(container, containerParams);

        textColumn = new LinearLayout(context);
        textColumn.setDuplicateParentStateEnabled(true);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setGravity(Gravity.START);
        textColumn.setPadding(0, LayoutHelper.dpToPx[12], 0, LayoutHelper.dpToPx[12]);

        titleView = new TextView(context);
        titleView.setDuplicateParentStateEnabled(true);
        LayoutHelper.applyTextAppearance(titleView, Gravity.START | Gravity.TOP,
                AppSettings.TextStyle.LIST_TITLE1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        textColumn.addView(titleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        valueView = new TextView(context);
        valueView.setDuplicateParentStateEnabled(true);
        LayoutHelper.applyTextAppearance(valueView, Gravity.START | Gravity.TOP,
                AppSettings.TextStyle.LIST_VALUE1);
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        valueView.setMaxLines(4);
        textColumn.addView(valueView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        moneyView = new MoneyView(context,
                AppSettings.TextStyle.LIST_BALANCE1,
                AppSettings.TextStyle.LIST_BALANCE1_CURRENCY);
        textColumn.addView(moneyView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Weight 1 with width 0 lets the text column take the width that the icon, menu button and
        // switch leave over.
        addView(textColumn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        inputLayout = new TextInputLayout(context);
        inputEditText = new TextInputEditText(inputLayout.getContext());
        LayoutHelper.applyTextAppearance(inputEditText,
                Gravity.START | Gravity.CENTER_VERTICAL,
                AppSettings.TextStyle.LIST_TITLE1);
        // The 12 dp inset goes on the start side only: left in left-to-right layouts, right in
        // right-to-left ones.
        inputEditText.setPadding(
                AppUtils.isRtl() ? 0 : LayoutHelper.dpToPx[12],
                LayoutHelper.dpToPx[12],
                AppUtils.isRtl() ? LayoutHelper.dpToPx[12] : 0,
                LayoutHelper.dpToPx[12]
        );
        inputEditText.setBackgroundDrawable(null);
        inputEditText.setSingleLine(true);
        inputEditText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        inputEditText.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        inputEditText.setMinHeight(LayoutHelper.dpToPx[48]);
        // Pressing Done on the keyboard clears focus and hides the keyboard.
        KeyboardUtils.setOnDoneListener(inputEditText, this::clearInputFocus);

        inputLayout.setPadding(0, 0, 0, 0);
        LayoutHelper.styleTextInput(inputEditText, inputLayout, 0, null, null,
                R.drawable.toolbar_clear, 2, null);
        inputLayout.addView(inputEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // This has the same weight as the text column; bind always hides one of the two, so
        // whichever is visible takes the free width, with 12 dp negative margins on each side.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(-LayoutHelper.dpToPx[12]);
        params.setMarginEnd(-LayoutHelper.dpToPx[12]);
        addView(inputLayout, params);

        menuButton = new ImageView(context);
        menuButton.setContentDescription("More");
        menuButton.setPadding(LayoutHelper.dpToPx[24] / 2, LayoutHelper.dpToPx[24] / 2,
                LayoutHelper.dpToPx[24] / 2, LayoutHelper.dpToPx[24] / 2);
        menuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        menuButton.setImageDrawable(ResourceCache.getDrawable(R.drawable.toolbar_menu));
        LayoutParams menuParams = new LayoutParams(LayoutHelper.dpToPx[24] * 2, LayoutHelper.dpToPx[24] * 2);
        // dpToPx[12] minus dpToPx[20] is negative, which pulls the button into the row's 20 dp end
        // padding.
        menuParams.setMarginEnd(LayoutHelper.dpToPx[12] - LayoutHelper.dpToPx[20]);
        addView(menuButton, menuParams);

        switchView = new MaterialSwitch(context);
        switchView.setDuplicateParentStateEnabled(true);
        ViewStyles.setBackgroundDrawable(switchView, null);

        LayoutParams switchParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        switchParams.setMarginStart(LayoutHelper.dpToPx[8]);
        addView(switchView, switchParams);

        int bg = AppSettings.Palette.statusBarTone;
        int contentColor = AppSettings.Palette.secondaryDim;
        // The row background is a ripple with the status-bar tone as its base and secondaryDim as
        // the ripple colour.
        ViewCompat.setBackground(this, ViewStyles.createRippleDrawable(bg, bg, 0, contentColor, 0.0F));
    }

    public interface ListItemListener {
        void onSwitchChanged(ListItemView view, boolean isChecked);
        boolean isInputMode(ListItemView view);
        void onTextChanged2(ListItemView view, String text);
        void onMenuClick(ListItemView view, View anchor);
    }

    private void clearInputFocus() {
        inputEditText.clearFocus();
        KeyboardUtils.hideKeyboardFor(inputEditText);
    }

    private void onSwitchToggled(final ListItemView.ListItemListener listener, CompoundButton buttonView, boolean isChecked) {
        listener.onSwitchChanged(this, isChecked);
    }

    public void bind(final ListItemListener listener,
                     Enum type,
                     Object data,
                     Boolean switchValue,
                     int iconRes, Drawable drawable,
                     CharSequence title,
                     String text, Currency2 aux,
                     int money, int money_color,
                     boolean trailing_icon,
                     boolean menu_button, Boolean enabled,
                     boolean menu_en) {

        this.type = type;
        this.data = data;
        // The money colour only applies when no currency is given
        boolean moneyMode = aux == null && money_color != 0;
        boolean hasValue = !TextUtils.isEmpty(text);
        boolean hasIcon = iconRes != 0 || drawable != null;
        // The icon colour also tints the menu button and its pressed ripple.
        int iconColor = moneyMode ? money_color : AppSettings.Palette.headerTone;

        if (!hasIcon) {
            container.setVisibility(GONE);
        } else {
            container.setVisibility(VISIBLE);
            // A drawable passed in is used without changes; only icons loaded from iconRes get the
            // state-list tint.
            if (drawable == null) {
                drawable = ResourceCache.getDrawable(iconRes);
                drawable.setTintList(ColorScheme.enabledStates(iconColor, AppSettings.Palette.halfBlend(iconColor)));
            }
            iconView.setImageDrawable(drawable);

            // The trailing badge is only handled when there is an icon; with no icon the whole
            // container, badge included, is gone.
            if (!trailing_icon) {
                trailingIcon.setVisibility(GONE);
            } else {
                trailingIcon.setVisibility(VISIBLE);
                trailingIcon.setImageDrawable(AppFlow.getSessionStatus().getIcon());
            }
        }

        // The title takes the money colour only in money mode with no value text; for example,
        // with aux null and money_color red, empty text makes the title red, while nonempty text
        // keeps the title tertiaryDim and makes the value red.
        int titleTextColor = (moneyMode && !hasValue) ? money_color : AppSettings.Palette.tertiaryDim;
        final ColorStateList titleColor = ColorScheme.enabledStates(titleTextColor, AppSettings.Palette.halfBlend(titleTextColor));
        int valueTextColor = moneyMode ? money_color : AppSettings.Palette.accentPrimary;
        final ColorStateList valueColor;
        // An explicit FALSE switch gives the value one flat colour with no disabled variant; null
        // or TRUE uses the state list.
        if (CommonUtils.equalsBoolean(switchValue, Boolean.FALSE)) {
            valueColor = ColorStateList.valueOf(AppSettings.Palette.toolbarTextColor);
        } else {
            valueColor = ColorScheme.enabledStates(valueTextColor, AppSettings.Palette.halfBlend(valueTextColor));
        }

        // A null listener always gives display mode.
        boolean isInputMode = listener != null && listener.isInputMode(this);
        if (!isInputMode) {
            inputLayout.setVisibility(GONE);
            textColumn.setVisibility(VISIBLE);

            titleView.setText(title);
            // money doubles as a line limit: 1 makes the text single-line, and any other value,
            // for example 3, allows up to that many lines.
            titleView.setSingleLine(money == 1);
            if (money != 1) { titleView.setMaxLines(money); }
            titleView.setTextColor(titleColor);

            // With no currency the plain value view shows nonempty text; with a currency the
            // MoneyView shows any non-null text, so an empty string still shows the money view but
            // hides the plain value.
            if (aux == null) {
                moneyView.setVisibility(GONE);
                if (hasValue) {
                    valueView.setVisibility(VISIBLE);
                    valueView.setText(text);
                    valueView.setSingleLine(money == 1);
                    if (money != 1) { valueView.setMaxLines(money); }
                    valueView.setTextColor(valueColor);
                } else {
                    valueView.setVisibility(GONE);
                }
            } else {
                valueView.setVisibility(GONE);
                if (text != null) {
                    moneyView.setVisibility(VISIBLE);
                    moneyView.setText(money_color, text, aux.getSymbol());
                } else {
                    moneyView.setVisibility(GONE);
                }
            }
        } else {
            textColumn.setVisibility(GONE);
            // The old watcher is removed before setText, and the new one is added only afterwards,
            // so filling the field in code never reports an edit.
            if (inputWatcher != null) {
                inputEditText.removeTextChangedListener(inputWatcher);
            }

            inputLayout.setVisibility(VISIBLE);
            inputEditText.setHint(title);
            // The text is only replaced when it differs, so rebinding with the current text leaves
            // the user's edit and cursor alone.
            if (!TextUtils.equals(inputEditText.getEditableText().toString(), text)) {
                inputEditText.setText(text);
            }
            inputEditText.setTextColor(valueColor);
            inputEditText.setHintTextColor(titleColor);
            inputWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit reports the whole current text, not the change.
                    listener.onTextChanged2(ListItemView.this, s.toString());
                }
            };
            inputEditText.addTextChangedListener(inputWatcher);
        }

        if (switchValue == null) {
            switchView.setVisibility(View.GONE);
        } else {
            switchView.setVisibility(View.VISIBLE);
            // The listener is detached before setChecked, so setting the state from bind is not
            // reported as a user toggle.
            switchView.setOnCheckedChangeListener(null);
            switchView.setChecked(switchValue);
            switchView.setThumbTintList(ColorScheme.checkableStates(
                    AppSettings.Palette.accentSecondary, AppSettings.Palette.toolbarTitleColor,
                    ColorScheme.withAlphaFraction(AppSettings.Palette.statusBarTone, 1.f),
                    ColorScheme.withAlphaFraction(AppSettings.Palette.dialogTitleColor, .38f)
            ));
            switchView.setTrackTintList(ColorScheme.checkableStates(
                    AppSettings.Palette.accentPrimary, AppSettings.Palette.listTitleColor,
                    ColorScheme.withAlphaFraction(AppSettings.Palette.dialogTitleColor, .12f),
                    ColorScheme.withAlphaFraction(AppSettings.Palette.listTitleColor, .12f)
            ));
            switchView.setTrackDecorationTintList(ColorScheme.checkableStates(
                    0, AppSettings.Palette.toolbarTitleColor,
                    0, ColorScheme.withAlphaFraction(AppSettings.Palette.dialogTitleColor, .38f)
            ));
            // The listener is attached again only after the state is set; later toggles, including
            // toggleSwitch, reach onSwitchChanged.
            switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onSwitchToggled(listener, buttonView, isChecked);
            });
        }

        if (menu_button) {
            menuButton.setVisibility(VISIBLE);
            // The ripple gets a radius of dpToPx[24] and a pressed tone derived from the icon
            // colour.
            ViewCompat.setBackground(menuButton, ViewStyles.createRippleDrawable(0, 0, 0,
                    AppSettings.Palette.getPressedColor(iconColor), LayoutHelper.dpToPx[24]));
            menuButton.setImageTintList(ColorScheme.enabledStates(iconColor, AppSettings.Palette.halfBlend(iconColor)));
            menuButton.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    listener.onMenuClick(ListItemView.this, v);
                }
            });
        } else {
            menuButton.setVisibility(GONE);
        }

        // A null enabled flag means enabled. The recursive call runs first and menu_en is applied
        // after it, so menu_en decides the button's state; for example, enabled FALSE with menu_en
        // true disables the row but leaves the menu button enabled.
        ViewStyles.setEnabledRecursive(this,
                enabled == null || enabled);
        menuButton.setEnabled(menu_en);
    }

    public void toggleSwitch() {
        // This goes through the checked-change listener that bind attached, if one is set.
        switchView.setChecked(!switchView.isChecked());
    }

    public Object getData() {
        return data;
    }

    public Enum<?> getType() {
        return type;
    }
}
