/*
 * Shows a bottom sheet of account types (regular, debt, savings) and applies or starts the chosen
 * one. onAttach resolves the account, preferring the one AccountManager is already editing and
 * otherwise looking it up by the id that newInstance stored. TypeListView builds one
 * AccountTypeItem row per type, and each row fills in its own title, subtitle and icon and marks
 * itself selected when its type matches the account's. A tap dismisses the sheet. If no account
 * was resolved, the tap opens the account screen for a new account of that type. Otherwise it
 * posts a type change through AccountManager's edit cycle.
 */
package app.pages;

import static app.ui.AppUtils.postOnUiThread;
import static app.ui.AppUtils.startActivitySafely;
import static app.ui.ColorScheme.selectedStates;
import static app.ui.LayoutHelper.applyTextAppearanceWithColor;
import static app.ui.LayoutHelper.applyTextAppearanceWithColorList;
import static app.ui.LayoutHelper.dpToPx;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.Account;
import app.account.Account.AccountType;
import app.account.AccountManager;
import app.account.AppSettings;
import app.account.AppSettings.Palette;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.MaterialShapeDrawable;
import app.ui.ResourceCache;
import app.ui.ViewStyles;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.bravidor.moneyiq.ActivityAccount;
import org.bravidor.moneyiq.R;

public class AccountTypeDialog extends BasePeriodDialog {
    /**
     * Set in onAttach and read by TypeListView. When it is null, the header shows the new-account
     * title, no row is selected, and a tap opens the account screen instead of saving.
     */
    private Account account;

    /**
     * Only the id goes into the arguments, not the Account object, and onAttach looks the account
     * up again. For a null account no "idAcc" key is written, so Bundle.getLong later returns its
     * default of 0.
     */
    public static AccountTypeDialog newInstance(Account account) {
        Bundle args = new Bundle();
        if (account != null) {
            args.putLong("idAcc", account.getId());
        }
        AccountTypeDialog f = new AccountTypeDialog();
        f.setArguments(args);
        return f;
    }

    /**
     * Runs as the show listener and tints the Material bottom-sheet container with statusBarTone.
     * If the container is not found, nothing is tinted.
     */
    private static void tintBottomSheet(DialogInterface dialog) {
        FrameLayout sheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.setBackgroundTintList(ColorStateList.valueOf(Palette.statusBarTone));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast relies on BasePeriodDialog creating a BottomSheetDialog. Any other dialog type
        // would throw ClassCastException here.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(AccountTypeDialog::tintBottomSheet);
        dialog.setContentView(new TypeListView(getContext()));
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An edit session already open in AccountManager takes precedence over the id argument.
        account = AccountManager.getEditedAccount();
        if (account == null) {
            account = AccountManager.findAccountById(getArguments().getLong("idAcc"));
        }
    }

    /**
     * One tappable row with a 64dp icon and a title/subtitle column. The four round flags choose a
     * 16dp or 4dp radius for the top-left, top-right, bottom-right and bottom-left corners, in
     * that order. This lets stacked rows read as one rounded block.
     */
    private static class AccountTypeItem extends LinearLayout {
        private final AccountType type;
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView valueView;

        public AccountTypeItem(Context context, AccountType type, boolean round0, boolean round1, boolean round2, boolean round3) {
            super(context);
            this.type = type;
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dpToPx[16], dpToPx[8], dpToPx[16], dpToPx[8]);
            setClipToPadding(false);

            int corner = dpToPx[16];
            int cornerSmall = dpToPx[4];
            ShapeAppearanceModel rounded = new ShapeAppearanceModel()
                    .toBuilder()
                    .setTopLeftCorner(0, round0 ? corner : cornerSmall)
                    .setTopRightCorner(0, round1 ? corner : cornerSmall)
                    .setBottomRightCorner(0, round2 ? corner : cornerSmall)
                    .setBottomLeftCorner(0, round3 ? corner : cornerSmall)
                    .build();
            MaterialShapeDrawable background = new MaterialShapeDrawable(rounded);
            // Fill color is a state list built from two palette colors. The row's selected flag,
            // set in bindType, is the state it follows. The text views below use the same pattern.
            background.setFillColor(selectedStates(Palette.headerTintAlt, Palette.balanceColorDim));

            // The ripple is layered over the shaped fill so tap feedback keeps the row's corners.
            setBackground(ViewStyles.createRippleOverlay(background, Palette.listDivider));

            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(iconView, new LinearLayout.LayoutParams(dpToPx[64], dpToPx[64]) {{
                setMarginEnd(dpToPx[16]);
            }});

            LinearLayout info = new LinearLayout(getContext());
            info.setOrientation(VERTICAL);

            titleView = new TextView(context);
            applyTextAppearanceWithColorList(titleView, Gravity.START | Gravity.TOP, AppSettings.TextStyle.LIST_TITLE0,
                    selectedStates(Palette.headerSource, Palette.balanceColorMute));
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setMaxLines(1);
            info.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            valueView = new TextView(context);
            applyTextAppearanceWithColorList(valueView, Gravity.START | Gravity.TOP, AppSettings.TextStyle.LIST_VALUE1,
                    selectedStates(Palette.headerTintFaint, Palette.accentDark));
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            valueView.setMaxLines(1);
            info.addView(valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Title and subtitle both come from getTypeTitle, with false for the title and true for
         * the subtitle. An empty result hides that view with GONE so it leaves no blank line. A
         * null selectedType leaves the row unselected.
         */
        public void bindType(AccountType selectedType) {
            CharSequence v = AccountManager.getTypeTitle(type, false);
            if (TextUtils.isEmpty(v)) {
                titleView.setVisibility(GONE);
            } else {
                titleView.setVisibility(VISIBLE);
                titleView.setText(v);
            }

            v = AccountManager.getTypeTitle(type, true);
            if (TextUtils.isEmpty(v)) {
                valueView.setVisibility(GONE);
            } else {
                valueView.setVisibility(VISIBLE);
                valueView.setText(v);
            }

            // A type outside the three cases leaves iconRes at 0.
            int iconRes = 0;
            switch (type) {
                case REGULAR:
                    iconRes = R.drawable.preview_account_cash;
                    break;
                case DEBT:
                    iconRes = R.drawable.preview_account_debt;
                    break;
                case SAVINGS:
                    iconRes = R.drawable.preview_account_savings;
                    break;
            }
            iconView.setImageDrawable(ResourceCache.getDrawable(iconRes));
            setSelected(selectedType == type);
        }
    }

    /**
     * Inner, not static, because it reads the dialog's account field and calls dismiss.
     */
    private class TypeListView extends LinearLayout implements View.OnClickListener {
        private final AccountTypeItem regularItem;
        private final AccountTypeItem debtItem;
        private final AccountTypeItem savingsItem;

        public TypeListView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            setPadding(dpToPx[12], dpToPx[16], dpToPx[12], dpToPx[12]);
            addView(new TextView(getContext()) {{
                applyTextAppearanceWithColor(this, Gravity.CENTER, AppSettings.TextStyle.HEADLINE_3, Palette.tertiaryDim);
                setMaxLines(1);
                setEllipsize(TextUtils.TruncateAt.END);
                setText(ResourceCache.getString2(account == null ? R.string.account_new_account : R.string.account_prefs_item_type));
            }}, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) {{
                setMargins(0, dpToPx[0], 0, dpToPx[16]);
            }});

            // Corner flags for the stack: the first row rounds only its top corners, the middle
            // row none, and the last row only its bottom corners. The -1/-2 sizes are
            // MATCH_PARENT/WRAP_CONTENT. The 2dp margins around the middle row leave thin gaps
            // between the rows.
            regularItem = new AccountTypeItem(getContext(), AccountType.REGULAR, true, true, false, false);
            regularItem.setOnClickListener(this);
            addView(regularItem, -1, -2);

            debtItem = new AccountTypeItem(getContext(), AccountType.DEBT, false, false, false, false);
            debtItem.setOnClickListener(this);
            addView(debtItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) {{
                setMargins(0, dpToPx[2], 0, dpToPx[2]);
            }});

            savingsItem = new AccountTypeItem(getContext(), AccountType.SAVINGS, false, false, true, true);
            savingsItem.setOnClickListener(this);
            addView(savingsItem, -1, -2);

            updateSelection();
        }

        /**
         * All three rows bind against the same type. For example, a SAVINGS account selects only
         * savingsItem, and a null account selects none.
         */
        private void updateSelection() {
            AccountType t = account == null ? null : account.getType();
            regularItem.bindType(t);
            debtItem.bindType(t);
            savingsItem.bindType(t);
        }

        /**
         * If no edit session is open, one is opened on this account, the type is set, and APPLY is
         * performed. If a session is already open, for instance from the account editor, only the
         * edited type is changed, and applying is left to whoever owns that session.
         */
        private void saveAccountType(AccountTypeItem newType) {
            boolean needApply = (AccountManager.getEditedAccount() == null);
            if (needApply) {
                AccountManager.beginEdit(account, AccountManager.EditSource.EDITOR, null);
            }
            AccountManager.setEditedType(newType.type);
            if (needApply) {
                AccountManager.performEdit(AccountManager.EditAction.APPLY);
            }
        }

        @Override
        public void onClick(View v) {
            // The cast holds because only the three AccountTypeItem rows use this listener.
            AccountTypeItem item = (AccountTypeItem) v;
            if (account == null) {
                startActivitySafely(getContext(), ActivityAccount.newIntentForType(getContext(),
                        item.type, AccountManager.EditSource.ACCOUNTS));
            } else {
                // Posted rather than run inline, so the save runs after this handler and the dismiss
                // call below have returned.
                postOnUiThread(() -> saveAccountType(item));
            }
            // Dismisses in both branches, right after starting the activity or queuing the save.
            dismiss();
        }
    }
}
