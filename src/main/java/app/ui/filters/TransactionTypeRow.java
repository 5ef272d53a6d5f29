/*
 * Lays out a flex row of three equal-width chips, each with an icon above a label, one for each
 * transaction type. Each chip toggles its type in an AccountFilter. set removes every chip and
 * builds new ones from the filter. A debounced click flips the type and fires FILTER_CHANGED.
 * Colors are fixed at bind time, so a chip's look reflects the filter as of the last set call.
 */
package app.ui.filters;

import app.account.AppSettings;
import app.account.AccountFilter;
import app.account.Transaction;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.ViewStyles;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Row for selecting transaction types:
 * equal-width flex chips, one chip per transaction type,
 * toggling via {@link AccountFilter#removeType} / {@link AccountFilter#addType}.
 */
public class TransactionTypeRow extends FlexboxLayout {

    /**
     * Fixes the left-to-right chip order: expense, income, transfer.
     */
    private static final Transaction.TransactionType[] TYPES = {
        Transaction.TransactionType.EXPENSE,
        Transaction.TransactionType.INCOME,
        Transaction.TransactionType.TRANSFER,
    };

    // ── single type chip (icon + label) ──

    private static class TypeChip extends LinearLayout {

        /**
         * The icon is sized 22dp and placed above a one-line label that fills the chip's width.
         */
        private final ImageView icon;
        private final TextView label;

        public TypeChip(Context ctx) {
            super(ctx, null, 0);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            final int pad = LayoutHelper.dpToPx[8];
            setPadding(pad, pad, pad, pad);

            icon = new ImageView(ctx);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final int iconSz = LayoutHelper.dpToPx[22];
            addView(icon, iconSz, iconSz);

            label = new TextView(ctx);
            LayoutHelper.applyTextAppearanceSingleLine(label, Gravity.CENTER,
                    AppSettings.TextStyle.TOOLBAR_TABS, 1, TextUtils.TruncateAt.END);
            addView(label, -1, -2);
        }

        /**
         * A checked chip is filled with the tone, shows colorNone for the icon and label, and has
         * no stroke. An unchecked chip is filled with statusBarTone, uses the tone for the icon
         * and label, and has a 1dp stroke in the tone. Every call builds a new rounded 8dp shape
         * and a new ripple overlay in the pressed color of the foreground.
         */
        public void bind(int iconRes, String title, int tone, boolean checked) {
            final int fg = checked ? AppSettings.Palette.colorNone : tone;
            final int bg = checked ? tone : AppSettings.Palette.statusBarTone;

            icon.setImageDrawable(ResourceCache.getDrawable(iconRes));
            icon.setColorFilter(fg, PorterDuff.Mode.SRC_IN);
            label.setText(title);
            label.setTextColor(fg);

            final ColorStateList bgColor = ColorStateList.valueOf(bg);
            final ShapeAppearanceModel s = new ShapeAppearanceModel()
                    .toBuilder()
                    .setAllCorners(0, LayoutHelper.dpToPx[8])
                    .build();
            MaterialShapeDrawable fg0 = new MaterialShapeDrawable(s);
            fg0.setFillColor(bgColor);
            fg0.setStroke(checked ? 0.0f : LayoutHelper.dpToPx[1], tone);
            setBackground(ViewStyles.createRippleOverlay(fg0, AppSettings.Palette.getPressedColor(fg)));
        }
    }

    public TransactionTypeRow(Context ctx) {
        super(ctx, null);
        final int hPad = LayoutHelper.dpToPx[16];
        final int vPad = LayoutHelper.dpToPx[4];
        setPadding(hPad, vPad, hPad, vPad);
        setFlexDirection(0);
        setFlexWrap(0);
        setJustifyContent(2);
        setAlignItems(4);
        setAlignContent(0);
    }

    public void set(final AccountFilter filter) {
        // Removing the old chips first keeps repeated calls from accumulating chips.
        removeAllViews();

        for (final Transaction.TransactionType type : TYPES) {
            TypeChip chip = new TypeChip(getContext());
            chip.bind(type.getIconResource(false), type.toString(),
                    AppSettings.Palette.getTransactionColor(type, true),
                    filter.acceptsType(type));

            chip.setOnClickListener(new LayoutHelper.DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View view) {
                    // removeType returns false when the type was absent, and the type is then
                    // added, so each accepted click flips it. The event fires either way.
                    if (!filter.removeType(type)) {
                        filter.addType(type);
                    }
                    AppSettings.fireEvent(AppSettings.Event.FILTER_CHANGED);
                }
            });

            // Width 0 with flexGrow 1 makes the chips share the width equally. The child count is
            // read before addView, so the first chip gets no start margin and the second and third
            // get 8dp. For example, 328dp of content width leaves (328 - 16) / 3 = 104dp per chip.
            final FlexboxLayout.LayoutParams lp = new FlexboxLayout.LayoutParams(0, -2);
            lp.setFlexGrow(1.0f);
            lp.setMarginStart(getChildCount() != 0 ? LayoutHelper.dpToPx[8] : 0);
            addView(chip, lp);
        }
    }
}
