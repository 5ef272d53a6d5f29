/*
 * Carries the calculator mode through the fragment arguments as its ordinal, restores it in
 * onCreateDialog and hands it to the panel. Every way the sheet closes ends in onDismiss: the
 * apply key, an ACCOUNT_EDIT_FINISHED event or a user dismissal. onDismiss clears AccountManager's
 * mode if it is still this sheet's mode. The event observer lives from onCreateDialog to
 * onDestroyView, and the panel reference is cleared at that same point.
 */
package app.pages;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import java.util.Observable;
import java.util.Observer;

import app.account.AccountManager;
import app.account.AppSettings;
import app.ui.TypefaceManager;
import app.ui.transaction.AccountPanel;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.bravidor.moneyiq.R;

/**
 * Bottom sheet that edits one value of the account being edited (balance, savings goal or credit
 * limit) with the account keypad, opened from AccountPrefsAdapter's value rows. AccountPanel sets
 * AccountManager's calculator to the mode; every key then writes the value into the edited
 * account and marks the edit changed. The apply key closes the sheet, and the account is saved
 * with the rest of the edit. Closing leaves the calculator mode, which fires ACCOUNT_CALCULATOR
 * and refreshes the editor's list.
 */
public class CalculatorDialog extends BasePeriodDialog implements AccountPanel.Callback, Observer {
    private AccountManager.CalculatorMode mode;
    private AccountPanel panel;

    public static CalculatorDialog newInstance(AccountManager.CalculatorMode mode) {
        Bundle args = new Bundle();
        // The ordinal is read back with values(), so it holds only while the enum keeps the same
        // order.
        args.putInt("idMode", mode.ordinal());
        CalculatorDialog f = new CalculatorDialog();
        f.setArguments(args);
        return f;
    }

    /**
     * The keypad is taller than a collapsed sheet, so the sheet opens expanded and the panel
     * container gets the panel's colour.
     */
    private static void configureSheet(DialogInterface dialog) {
        // The cast holds because this listener is set only on this class's BottomSheetDialog.
        FrameLayout sheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.setBackgroundTintList(ColorStateList.valueOf(AppSettings.Palette.statusBarTone));
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // With dragging off, the sheet cannot be swiped down.
            behavior.setDraggable(false);
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing argument falls back to ordinal 0, the first mode.
        mode = AccountManager.CalculatorMode.values()[requireArguments().getInt("idMode", 0)];
        // Relies on the superclass building a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(CalculatorDialog::configureSheet);
        panel = new AccountPanel(getContext(), this);
        panel.setBackgroundColor(AppSettings.Palette.statusBarTone);
        dialog.setContentView(panel);
        panel.set(mode);
        // Undone in onDestroyView.
        TypefaceManager.addObserver(this);
        return dialog;
    }

    /**
     * The apply key. The value is already in the edited account.
     */
    @Override
    public void onChanged() {
        dismiss();
    }

    @Override
    public void update(Observable observable, Object data) {
        switch ((AppSettings.Event) data) {
            case ACCOUNT_EXPRESSION:
                if (panel != null) {
                    // Redraws the keypad's value after the expression in AccountManager changed.
                    panel.refresh();
                }
                break;
            case ACCOUNT_EDIT_FINISHED:
                // The edit ended elsewhere, so there is nothing left to edit.
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Only the mode this sheet set is cleared, so a mode that another sheet has set since then
        // is kept.
        if (AccountManager.getCalculatorMode() == mode) {
            AccountManager.setCalculatorMode(null);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        TypefaceManager.removeObserver(this);
        // Set to null so that a late ACCOUNT_EXPRESSION finds null and skips the redraw.
        panel = null;
        super.onDestroyView();
    }
}
