/*
 * Shows an IconColorPicker in a bottom sheet for a category, subcategory or account, and returns
 * the chosen name and ids through a callback. newInstance sets plain fields instead of arguments,
 * and onAttach dismisses any instance whose mode is missing. onCreateDialog builds an EditView,
 * made of a toolbar above the picker, sets the soft keyboard mode and opens the sheet fully
 * expanded with dragging turned off. The picker rewrites the dialog's fields on every selection,
 * and one toolbar id passes those fields to the callback before closing.
 */
package app.pages;

import app.account.AppSettings;
import app.currency.picker.IconColorPicker;
import app.ui.KeyboardUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.toolbar.ToolBarIQ;

public class PickerDialog extends BasePeriodDialog {
    /**
     * These are plain fields rather than arguments, so only an instance built by newInstance has
     * them set; any other instance has a null type.
     */
    private IconColorPicker.PickerMode type;
    private int selectedId;
    private int selectedParentId;
    private String name;
    private IconColorPicker.OnPickListener callback;

    /**
     * True for a subcategory picker opened with a null or empty name; it decides both the soft
     * input mode and whether the picker's keyboard is shown.
     */
    private boolean isSubcategoryWithoutName() {
        return type == IconColorPicker.PickerMode.SUBCATEGORY && TextUtils.isEmpty(name);
    }

    public static PickerDialog newInstance(final IconColorPicker.PickerMode type, final String name,
                                           final int selectedId, final int selectedParentId,
                                           final IconColorPicker.OnPickListener callback) {
        final PickerDialog cid = new PickerDialog();
        cid.type = type;
        cid.name = name;
        cid.selectedId = selectedId;
        cid.selectedParentId = selectedParentId;
        cid.callback = callback;
        return cid;
    }

    /**
     * Runs on show, once the sheet container exists, and tints it with the palette's alternate
     * header tint; a missing container is skipped.
     */
    private static void applyBackgroundTint(final DialogInterface dialog) {
        final FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundTintList(ColorStateList.valueOf(AppSettings.Palette.headerTintAlt));
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The cast requires BasePeriodDialog to create a BottomSheetDialog.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(PickerDialog::applyBackgroundTint);
        dialog.setContentView(new EditView(getContext()));

        if (dialog.getWindow() != null) {
            // Pans for the keyboard in every case; the keyboard is always shown for an unnamed
            // subcategory and always hidden otherwise.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                    (isSubcategoryWithoutName() ?
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE :
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN));
        }

        final FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            // The sheet opens fully expanded, skips the collapsed state and cannot be dragged.
            bottomSheetBehavior.setSkipCollapsed(true);
            bottomSheetBehavior.setDraggable(false);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        return dialog;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // An instance without a type is dismissed as soon as it is attached.
        if (type == null) {
            dismiss();
        }
    }

    private class EditView extends LinearLayout {
        public EditView(final Context context) {
            super(context);
            setOrientation(VERTICAL);

            final ToolBarIQ.ToolBarType barType;
            // Maps each picker mode to its toolbar type; any other mode throws.
            switch (type) {
                case CATEGORY:
                    barType = ToolBarIQ.ToolBarType.CATEGORY_ICON;
                    break;
                case SUBCATEGORY:
                    barType = ToolBarIQ.ToolBarType.SUBCATEGORY_ICON;
                    break;
                case ACCOUNT:
                    barType = ToolBarIQ.ToolBarType.ACCOUNT_ICON;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            final ToolBarIQ tb = new ToolBarIQ(context);
            tb.setType(barType, null, false);
            tb.setDelegate(new ToolBarIQ.ToolBarDelegate() {
                @Override
                public boolean shouldShowButton(final int id) {
                    // Do nothing
                    return true;
                }

                @Override
                public void onBalanceClick() {
                    // Do nothing
                }

                @Override
                public void onClick(final View v) {
                    // Id 13 reports the current name and ids before closing, id 11 only closes,
                    // and other ids do nothing.
                    switch (v.getId()) {
                        case 13:
                            callback.onPicked(name, selectedId, selectedParentId);
                            // falls through: the dialog is closed after picking
                        case 11:
                            dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
            addView(tb, -1, -2);

            // The picker reports every selection to onSelected, so the callback receives the
            // latest reported choice.
            final IconColorPicker picker = new IconColorPicker(context, type, name, selectedId, selectedParentId, this::onSelected);
            if (isSubcategoryWithoutName()) {
                picker.showKeyboard();
            }
            // A zero height with weight 1 lets the picker take all the space below the toolbar.
            addView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }

        /**
         * Overwrites the values given to newInstance; nothing goes to the caller until the toolbar
         * action.
         */
        private void onSelected(final String name, final int id, final int parentId) {
            PickerDialog.this.name = name;
            PickerDialog.this.selectedId = id;
            PickerDialog.this.selectedParentId = parentId;
        }

        @Override
        public boolean dispatchTouchEvent(final MotionEvent event) {
            // Every touch goes to the keyboard helper first and is then dispatched normally,
            // returning the normal dispatch result.
            KeyboardUtils.handleDialogTouch(getDialog(), event, true);
            return super.dispatchTouchEvent(event);
        }
    }
}
