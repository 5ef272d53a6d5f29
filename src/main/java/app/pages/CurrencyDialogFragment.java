package app.pages;

import app.account.AppSettings;
import app.account.Currency2;
import app.currency.picker.CurrencyPicker;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.toolbar.ToolBarIQ;

/**
 * Bottom-sheet currency picker. mode, currency and the listener exist only in these fields and are
 * set only by newInstance. An instance created any other way has a null mode, and onAttach calls dismiss for
 * it.
 */
public class CurrencyDialogFragment extends BasePeriodDialog {

    public static CurrencyDialogFragment newInstance(CurrencyPicker.Scope mode, Currency2 current, CurrencyPicker.SelectionListener listener) {
        final CurrencyDialogFragment fragment = new CurrencyDialogFragment();
        fragment.mode = mode;
        fragment.currency = current;
        fragment.selectionListener = listener;
        return fragment;
    }

    /**
     * Contains and initializes all underlying UI elements
     */
    private class CurrencyPickerLayout extends LinearLayout {
        public CurrencyPickerLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            final CurrencyPickerLayout that = this;
            // Picking a currency reports it and then calls dismiss.
            final CurrencyPicker picker = new CurrencyPicker(context, mode, currency, that::onCurrencySelected);
            final ToolBarIQ toolBar = new ToolBarIQ(context);
            toolBar.setType(mode == CurrencyPicker.Scope.TRANSACTION ? ToolBarIQ.ToolBarType.CURRENCY_SELECTOR : ToolBarIQ.ToolBarType.CURRENCY_DIALOG, mode, false);
            toolBar.setDelegate(new ToolBarIQ.ToolBarDelegate () {
                @Override public boolean shouldShowButton(int id) { return true; }
                @Override public void onBalanceClick() { }
                @Override public void onClick(View v) {
                    switch (v.getId()) {
                        // Id 12 reports the picker's current selection, then falls through to id
                        // 11, which only calls dismiss.
                        case 12: selectionListener.onSelected(picker.getCurrencySelected());
                            // fall through
                        case 11: CurrencyDialogFragment.this.dismiss();
                            break;
                    }
                }
            });

            addView(toolBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(picker, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }

        private void onCurrencySelected(Currency2 selected) {
            selectionListener.onSelected(selected);
            CurrencyDialogFragment.this.dismiss();
        }
    }

    // Members
    private CurrencyPicker.Scope mode;
    private Currency2 currency;
    private CurrencyPicker.SelectionListener selectionListener;

    // Overrides
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);
        // The sheet is tinted when the dialog is shown. A missing sheet is skipped.
        dialog.setOnShowListener(dialog1 -> {
            final FrameLayout sheet = ((BottomSheetDialog)dialog1).findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.setBackgroundTintList(ColorStateList.valueOf(AppSettings.Palette.headerTintAlt));
            }
        });
        dialog.setContentView(new CurrencyPickerLayout(getContext()));
        // The lookup follows setContentView. If it returns null, the behavior setup is skipped.
        final FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
            // TRANSACTION scope passes true to setDraggable and starts collapsed. Every other scope passes
            // false and starts expanded.
            final boolean full = mode == CurrencyPicker.Scope.TRANSACTION;
            behavior.setSkipCollapsed(true);
            behavior.setDraggable(full);
            behavior.setState(full ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
        }
        return dialog;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (mode == null) {
            dismiss();
        }
    }

}
