/*
 * Shows a CategoryPickerView for an item in a bottom sheet with rounded top corners and relays the
 * choice to a caller's listener. newInstance sets the mode, the item and the listener as plain
 * fields. onCreateDialog puts a SelectionView into the sheet and starts it collapsed.
 * SelectionView is the picker's listener, and each of its three callbacks closes the dialog before
 * passing the choice on.
 */
package app.pages;

import app.account.Account;
import app.account.AppSettings;
import app.account.Account2;
import app.ui.LayoutHelper;
import app.currency.picker.CategoryPickerView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.bravidor.moneyiq.R;

public class SelectionDialog extends BasePeriodDialog {

    /**
     * These are plain fields rather than arguments, so only an instance from newInstance has them
     * set.
     */
    private CategoryPickerView.TransferMode selectionType;
    private Account2 item;
    private CategoryPickerView.SelectionListener callback;

    public static SelectionDialog newInstance(final CategoryPickerView.TransferMode selectionType, final Account2 item,
                                              final CategoryPickerView.SelectionListener callback) {
        final SelectionDialog sd = new SelectionDialog();
        sd.selectionType = selectionType;
        sd.item = item;
        sd.callback = callback;
        return sd;
    }

    /**
     * Runs on show and tints the sheet container with the alternate header tint, skipping it when
     * the container is absent.
     */
    private static void applyBackgroundTint(final DialogInterface dialog) {
        final FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundTintList(ColorStateList.valueOf(AppSettings.Palette.headerTintAlt));
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(SelectionDialog::applyBackgroundTint);
        dialog.setContentView(new SelectionView(getContext()));

        final FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            final BottomSheetBehavior bsb = BottomSheetBehavior.from(bottomSheet);
            // The sheet starts collapsed and allows the collapsed state, so it can still be
            // dragged open.
            bsb.setSkipCollapsed(false);
            bsb.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        return dialog;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A null selectionType means the instance was not built by newInstance. This case is
        // dismissed here; StageRoutingActivity restores no fragments, so no view reads them.
        if (selectionType == null) {
            dismiss();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Only calls through; savedInstanceState is not read here.
        super.onCreate(savedInstanceState);
    }

    private class SelectionView extends FrameLayout implements CategoryPickerView.SelectionListener {
        public SelectionView(final Context context) {
            super(context);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(final View view, final Outline outline) {
                    // The outline runs one corner radius below the view's bottom, so only the top
                    // corners look rounded: with r as 16 dp in pixels, a 400 px tall view gets a
                    // rectangle ending at 400 + r.
                    final int r = LayoutHelper.dpToPx[16];
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + r, r);
                }
            });
            setClipToOutline(true);
            final CategoryPickerView adapter = new CategoryPickerView(context);
            // The picker gets this view as its listener, so selections pass through here before
            // they reach the caller's callback.
            adapter.setup(selectionType, item, this);
            addView(adapter, -1, -1);
        }

        @Override
        public void onMove(final CategoryPickerView.TransferMode selectionType, final Account2 item, final Account2 category) {
            // Each selection calls dismiss first, then forwards the same arguments to the callback.
            dismiss();
            callback.onMove(selectionType, item, category);
        }

        @Override
        public void onTransfer(final CategoryPickerView.TransferMode selectionType, final Account2 item, final Account account) {
            dismiss();
            callback.onTransfer(selectionType, item, account);
        }

        @Override
        public void onSelectAll(final CategoryPickerView.TransferMode selectionType, final boolean checked) {
            dismiss();
            callback.onSelectAll(selectionType, checked);
        }
    }
}
