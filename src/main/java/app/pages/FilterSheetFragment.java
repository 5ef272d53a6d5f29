/*
 * Shows a bottom-sheet dialog for editing either the accounts filter or the transactions filter,
 * chosen by an argument. onAttach builds a working AccountFilter from the target's current one,
 * and applySelection hands that object to BudgetCore. onCreateDialog builds the content as a
 * FilterLayout, which renders the working filter through one of two adapters. The layout also
 * listens on TypefaceManager until onDestroyView unregisters it.
 */
package app.pages;

import app.account.AccountFilter;
import app.account.AppSettings;
import app.account.BudgetCore;

import accounts.ui.FilterAdapter;

import app.ui.AppUtils;
import app.ui.KeyboardUtils;
import app.ui.ResourceCache;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;
import app.ui.filters.FilterListAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.Observable;
import java.util.Observer;

import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.views.SmoothScrollLinearLayoutManager;
import org.bravidor.moneyiq.views.toolbar.ToolBarIQ;

public class FilterSheetFragment extends BasePeriodDialog {
    public enum FilterTarget {ACCOUNTS, TRANSACTIONS;
        @Override
        public String toString() {
            // Gives the dialog title for each target, looked up from string resources.
            return AppUtils.getStringOrNull(
                    switch (this) {
                        case ACCOUNTS -> R.string.account_accounts_filter;
                        case TRANSACTIONS -> R.string.filter_title;
                    });
        }
    }

    /**
     * Content view of the dialog. It is set in onCreateDialog and nulled in onDestroyView, after
     * it has been unregistered as an observer.
     */
    private FilterLayout layout;
    private FilterTarget mode;
    /**
     * Working filter that the adapters edit. It is created in onAttach, and is stored by
     * applySelection or cleared by the reset button.
     */
    private AccountFilter source;

    public static FilterSheetFragment newInstance(FilterTarget mode) {
        Bundle args = new Bundle();
        // The target is stored by ordinal so it survives fragment recreation. Reordering
        // FilterTarget would change what saved arguments mean.
        args.putInt("idMode", mode.ordinal());
        FilterSheetFragment fragment = new FilterSheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs when the dialog is shown, but it only tints the sheet container with headerTintAlt, and
     * only when that view is found. Expansion itself is set up in onCreateDialog.
     */
    private static void expandBottomSheet(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null)
            bottomSheet.setBackgroundTintList(ColorStateList.valueOf(AppSettings.Palette.headerTintAlt));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast relies on the base dialog class creating a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> expandBottomSheet(dialogInterface));
        // The FilterLayout constructor reads mode and source. It works here because the fragment
        // lifecycle runs onAttach before onCreateDialog.
        dialog.setContentView(layout = new FilterLayout(getContext()));

        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);
            // With collapsing skipped, the sheet opens fully expanded, and dragging it down hides
            // it without stopping at a peek height.
            sheetBehavior.setSkipCollapsed(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        // This registration is paired with removeObserver in onDestroyView.
        TypefaceManager.addObserver(layout);
        return dialog;
    }

    public void applySelection() {
        switch (mode) {
            case ACCOUNTS -> BudgetCore.setAccountFilter(source, true);
            case TRANSACTIONS -> {
                // For transactions, the current page is switched to the transactions page before
                // the filter is stored.
                AppSettings.setCurrentPage(AppSettings.Page.TRANSACTIONS, false);
                BudgetCore.setTransactionFilter(source, true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without arguments, mode keeps whatever value it already had. A missing key defaults to
        // ordinal 0, which is ACCOUNTS.
        if (getArguments() != null)
            mode = FilterTarget.values()[getArguments().getInt("idMode", 0)];
        AccountFilter parent = switch (mode) {
            case ACCOUNTS -> BudgetCore.getAccountFilter();
            case TRANSACTIONS -> BudgetCore.getTransactionFilter();
        };
        // Builds a new AccountFilter from the target's current one. All edits in the sheet act on
        // this object until applySelection passes it on.
        source = new AccountFilter(parent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The layout is unregistered before being dropped, so the event bus stops calling update
        // on a view that is no longer shown.
        TypefaceManager.removeObserver(layout);
        layout = null;
        super.onDestroyView();
    }

    /**
     * Vertical stack of a toolbar, the filter list and, in accounts mode, a Reset/Done row. It
     * observes TypefaceManager events to refresh or apply.
     */
    private class FilterLayout extends LinearLayout implements Observer {
        private final RecyclerView list;
        private final FilterAdapter accountAdapter = new FilterAdapter();
        private final FilterListAdapter transactionAdapter = new FilterListAdapter();

        public FilterLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            // Together these let the layout itself take focus before any child, so no child view
            // grabs focus when the sheet opens.
            setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            setFocusableInTouchMode(true);

            ToolBarIQ toolBar = new ToolBarIQ(context);
            toolBar.setType(mode == FilterTarget.TRANSACTIONS ? ToolBarIQ.ToolBarType.FILTER_TRANSACTIONS : ToolBarIQ.ToolBarType.FILTER_ACCOUNTS, null, false);
            toolBar.setDelegate(new ToolBarIQ.ToolBarDelegate() {
                @Override
                public boolean shouldShowButton(int buttonId) {
                    return true;
                }
                @Override
                public void onBalanceClick() {
                }
                @Override
                public void onClick(View sender) {
                    // One toolbar id closes without applying. The other closes after
                    // applySelection, the same path the Done button takes.
                    switch (sender.getId()) {
                        case 11 -> dismiss();
                        case 24 -> dismissAfter(FilterSheetFragment.this::applySelection, 0L);
                    }
                }
            });
            addView(toolBar, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            list = new RecyclerView(context);
            // The bottom padding, together with clipToPadding off, lets the last row scroll clear
            // of the sheet edge.
            list.setPadding(0, 0, 0, LayoutHelper.dpToPx[12]);
            list.setBackgroundColor(AppSettings.Palette.statusBarTone);
            list.setClipToPadding(false);
            list.setLayoutManager(new SmoothScrollLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            list.setNestedScrollingEnabled(true);

            // Disable change animations
            RecyclerView.ItemAnimator animator = list.getItemAnimator();
            // With change animations off, dispatchDiff updates rows in place without a cross-fade.
            if (animator instanceof SimpleItemAnimator)
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

            switch (mode) {
                case ACCOUNTS -> list.setAdapter(accountAdapter);
                case TRANSACTIONS -> list.setAdapter(transactionAdapter);
            }
            // Height 0 with weight 1 lets the list take all the space left between the toolbar and
            // the bottom row.
            addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            // The Reset/Done row exists only for the accounts filter. Transactions are applied
            // through the toolbar alone.
            if (mode == FilterTarget.ACCOUNTS) {
                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setBackgroundColor(AppSettings.Palette.headerTintAlt);
                container.setPadding(
                        LayoutHelper.dpToPx[16],
                        LayoutHelper.dpToPx[12],
                        LayoutHelper.dpToPx[16],
                        LayoutHelper.dpToPx[12]);

                int resetColor = AppSettings.Palette.balanceColorMute;
                int resetAreaColor = AppSettings.Palette.balanceColorDim;
                MaterialButton resetButton = new MaterialButton(context);
                LayoutHelper.applyTextAppearanceSingleLine(resetButton, Gravity.CENTER, AppSettings.TextStyle.BUTTON, 1, TextUtils.TruncateAt.END);
                resetButton.setPadding(LayoutHelper.dpToPx[20], 0, LayoutHelper.dpToPx[20], 0);
                // A corner size of half the 48dp button height gives each button fully rounded
                // ends.
                resetButton.setShapeAppearanceModel(
                        resetButton.getShapeAppearanceModel().withCornerSize((LayoutHelper.dpToPx[48] / 2f)));
                resetButton.setElevation(0);
                resetButton.setStrokeWidth(0);
                resetButton.setBackgroundColor(resetAreaColor);
                resetButton.setRippleColor(ColorStateList.valueOf(AppSettings.Palette.getPressedColor(resetColor)));
                resetButton.setText(ResourceCache.getString2(R.string.dlg_btn_reset));
                resetButton.setTextColor(resetColor);
                resetButton.setOnClickListener(this::onResetClick);
                // The two buttons share the width equally at weight 0.5 each. Each takes half of
                // an 8dp margin, so together they leave an 8dp gap.
                LayoutParams resetLp = new LayoutParams(0, LayoutHelper.dpToPx[48], 0.5f);
                resetLp.setMarginEnd(LayoutHelper.dpToPx[8] / 2);
                container.addView(resetButton, resetLp);

                int mainColor = AppSettings.Palette.accentSecondary;
                int mainAreaColor = AppSettings.Palette.accentPrimary;
                MaterialButton doneButton = new MaterialButton(context);
                LayoutHelper.applyTextAppearanceSingleLine(doneButton, Gravity.CENTER, AppSettings.TextStyle.BUTTON, 1, TextUtils.TruncateAt.END);
                doneButton.setPadding(LayoutHelper.dpToPx[20], 0, LayoutHelper.dpToPx[20], 0);
                doneButton.setShapeAppearanceModel(
                        doneButton.getShapeAppearanceModel().withCornerSize((LayoutHelper.dpToPx[48] / 2f)));
                doneButton.setElevation(0);
                doneButton.setStrokeWidth(0);
                doneButton.setBackgroundColor(mainAreaColor);
                doneButton.setRippleColor(ColorStateList.valueOf(AppSettings.Palette.getPressedColor(mainColor)));
                doneButton.setIconResource(R.drawable.toolbar_highlight);
                doneButton.setIconSize(LayoutHelper.dpToPx[20]);
                doneButton.setIconTint(ColorStateList.valueOf(mainColor));
                doneButton.setIconPadding(LayoutHelper.dpToPx[8]);
                doneButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
                doneButton.setText(ResourceCache.getString2(R.string.dlg_btn_done));
                doneButton.setTextColor(mainColor);
                doneButton.setOnClickListener(this::onDoneClick);
                LayoutParams doneLp = new LayoutParams(0, LayoutHelper.dpToPx[48], 0.5f);
                doneLp.setMarginStart(LayoutHelper.dpToPx[8] / 2);
                container.addView(doneButton, doneLp);

                addView(container, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            // Each adapter is handed source, so the list works directly on the working filter.
            switch (mode) {
                case ACCOUNTS -> accountAdapter.setFilterState(source);
                case TRANSACTIONS -> transactionAdapter.setFilter(source);
            }
        }

        private void onResetClick(View view) {
            // Clears the working filter, then diffs the active adapter so its rows show the
            // cleared state.
            source.clearAll();
            switch (mode) {
                case ACCOUNTS -> accountAdapter.dispatchDiff(list);
                case TRANSACTIONS -> transactionAdapter.dispatchDiff(list);
            }
        }

        private void onDoneClick(View view) {
            dismissAfter(FilterSheetFragment.this::applySelection, 0L);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Every touch first goes through KeyboardUtils with this dialog, then dispatches as
            // usual. The result of the normal dispatch decides whether the touch was handled.
            KeyboardUtils.handleDialogTouch(getDialog(), ev, false);
            return super.dispatchTouchEvent(ev);
        }

        @Override
        public void update(Observable observable, Object data) {
            // The cast assumes every notification from TypefaceManager carries an
            // AppSettings.Event.
            AppSettings.Event event = (AppSettings.Event) data;
            switch (event) {
                case FILTER_CHANGED -> {
                    switch (mode) {
                        // A filter change re-diffs whichever adapter is active, so its rows
                        // reflect the updated state.
                        case ACCOUNTS -> accountAdapter.dispatchDiff(list);
                        case TRANSACTIONS -> transactionAdapter.dispatchDiff(list);
                    }
                }
                case FILTER_ACCOUNTS_APPLY -> {
                    // This event applies and closes only the accounts sheet. A transactions sheet
                    // ignores it.
                    if (mode == FilterTarget.ACCOUNTS)
                        dismissAfter(FilterSheetFragment.this::applySelection, 0L);
                }
            }
        }
    }
}
