/*
 * Shows one budget target in a bottom sheet that opens fully expanded and cannot be dragged. The
 * sheet has a toolbar over a MagicListView that fills the rest of its height. newInstance keeps
 * the target in a field, and the content view reads it while onCreateDialog builds the sheet.
 * Toolbar buttons 11 and 12 and the list's callback all close the sheet through dismiss.
 */
package app.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.account.AppSettings.Palette;
import app.currency.picker.MagicListView;
import app.currency.picker.MagicListView.MagicTarget;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.toolbar.ToolBarIQ;

public class BudgetAssistantDialog extends BasePeriodDialog {
    /**
     * Set only by newInstance and not placed in the arguments. The content view calls
     * budget.getTitle(), so it must be non-null by the time onCreateDialog runs.
     */
    private MagicTarget budget;

    public static BudgetAssistantDialog newInstance(MagicTarget budget) {
        BudgetAssistantDialog f = new BudgetAssistantDialog();
        f.budget = budget;
        return f;
    }

    /**
     * Runs when the sheet is shown and tints its container with headerTintAlt. If the container is
     * missing, nothing is tinted.
     */
    private static void tintBottomSheet(DialogInterface dialog) {
        FrameLayout sheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.setBackgroundTintList(ColorStateList.valueOf(Palette.headerTintAlt));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(BudgetAssistantDialog::tintBottomSheet);
        dialog.setContentView(new BudgetAssistantView(getContext()));
        // Looked up after setContentView. The sheet starts expanded, skips the collapsed state,
        // and cannot be dragged, so it stays at full height until dismissed.
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setSkipCollapsed(true);
            behavior.setDraggable(false);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        return dialog;
    }

    /**
     * Stacks the toolbar above the list.
     */
    private class BudgetAssistantView extends LinearLayout {
        public BudgetAssistantView(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            // The list gets the same dismiss callback that the toolbar buttons call.
            MagicListView magicList = new MagicListView(context, budget, BudgetAssistantDialog.this::dismiss);

            ToolBarIQ assistantToolBar = new ToolBarIQ(context);
            assistantToolBar.setType(ToolBarIQ.ToolBarType.BUDGET_ASSISTANT, budget.getTitle(), false);
            assistantToolBar.setDelegate(new ToolBarIQ.ToolBarDelegate() {
                @Override
                public void onClick(View v) {
                    // Ids 11 and 12 both call dismiss. Any other id is ignored.
                    switch (v.getId()) {
                        case 11:
                            BudgetAssistantDialog.this.dismiss();
                            break;
                        case 12:
                            BudgetAssistantDialog.this.dismiss();
                            break;
                    }
                }

                @Override
                public void onBalanceClick() {

                }

                // Every toolbar button index is reported as visible.
                @Override
                public boolean shouldShowButton(int index) {
                    return true;
                }
            });
            addView(assistantToolBar, -1, -2);
            // A height of 0 with weight 1 gives the list all height left below the toolbar.
            addView(magicList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }
}
