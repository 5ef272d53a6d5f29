/*
 * Builds the transaction editing panel: an account pair header on top, then a padded block with
 * the amount rows, notes, keypad and an info footer, all reading the transaction selected in
 * TransactionEditor. The keypad's visibility is the panel's edit state. setPanelVisible switches
 * it and passes the mode to the header and amount views. Handlers go through it or through
 * handleNoTransaction, so a missing transaction closes the panel via the listener. set(edit) binds
 * every child and then forces the mode.
 */
package app.ui.transaction;

import static app.account.CommonUtils.equalsItem;
import static app.ui.LayoutHelper.dpToPx;

import app.account.AccountManager;
import app.account.AppSettings.Palette;
import app.account.Transaction;
import app.account.TransactionEditor;
import app.account.Account2;
import app.keypad.KeypadView;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashSet;

public class TransactionPanel extends LinearLayout
        implements KeypadView.KeypadListener,
        TransactionAmountView.AmountClickListener,
        NotesView.Listener,
        AccountPairView.Listener {

    public interface PanelListener {
        void onPrevious();
        void onEditModeChanged(boolean edit);
        void onSelect(Account2 category, boolean left);
        void onClose();
    }

    private final PanelListener panelListener;

    private final AccountPairView headerView;
    private final NotesView detailView;
    private final TransactionAmountView amountView;
    private final TransactionInfoRow footerView;
    private final KeypadView keypadView;

    public TransactionPanel(Context context, PanelListener listener) {
        super(context);
        panelListener = listener;
        setOrientation(VERTICAL);

        final LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(VERTICAL);
        contentView.setBackgroundColor(Palette.statusBarTone);
        contentView.setPadding(dpToPx[12], dpToPx[0], dpToPx[12], dpToPx[0]);

        LayoutParams lp;

        headerView = new AccountPairView(context, this);
        addView(headerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        amountView = new TransactionAmountView(context, this);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dpToPx[0], 0, dpToPx[6]);
        contentView.addView(amountView, lp);

        detailView = new NotesView(context, this);
        contentView.addView(detailView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        keypadView = new KeypadView(context, KeypadView.KeypadMode.TRANSACTION, this);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dpToPx[6], 0, 0);
        contentView.addView(keypadView, lp);

        footerView = new TransactionInfoRow(context);
        contentView.addView(footerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private void closePanel() {
        panelListener.onClose();
    }

    /**
     * Returns true after asking the listener to close when no transaction is selected, so the
     * caller stops at once.
     */
    private boolean handleNoTransaction() {
        if (TransactionEditor.getSelected() == null) {
            closePanel();
            return true;
        }
        return false;
    }

    @Override
    public void onMagic() {}

    /**
     * The from side of an income is its destination, lifted one level to its parent when not top
     * level; every other type uses the category. onToClicked mirrors this, matching the row swap
     * in TransactionAmountView.
     */
    @Override
    public void onFromClicked() {
        Transaction t = TransactionEditor.getSelected();
        Account2 cat;
        if (setPanelVisible(true, true) && t != null) {
            switch (t.getType()) {
                case INCOME:
                    cat = t.getDestCategory().isTopLevel() ? t.getDestCategory() : t.getDestCategory().getParent();
                    break;
                default:
                    cat = t.getCategory();
                    break;
            }
            panelListener.onSelect(cat, true);
        }
    }

    @Override
    public void onToClicked() {
        Transaction t = TransactionEditor.getSelected();
        Account2 cat;
        if (setPanelVisible(true, true) && t != null) {
            switch (t.getType()) {
                case INCOME:
                    cat = t.getCategory();
                    break;
                default:
                    cat = t.getDestCategory().isTopLevel() ? t.getDestCategory() : t.getDestCategory().getParent();
                    break;
            }
            panelListener.onSelect(cat, false);
        }
    }

    @Override
    public void onNoteFocused() {
        setPanelVisible(true, false);
    }

    /**
     * A press outside the notes view's on-screen rectangle clears its focus. The event is still
     * dispatched as usual, so the press also reaches the child under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            Rect rect = new Rect();
            detailView.getGlobalVisibleRect(rect);
            if (!rect.contains((int) e.getRawX(), (int) e.getRawY())) {
                detailView.requestClearFocus();
            }
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean isEditable() {
        return setPanelVisible(true, false);
    }

    @Override
    public void onNoteChanged(final String note) {
        // A null note is stored as an empty string, together with a new empty set.
        TransactionEditor.setNotes(note == null ? "" : note, new HashSet<>());
    }

    @Override
    public void onApply() {
        if (handleNoTransaction()) return;
        panelListener.onPrevious();
    }

    @Override
    public void onAmountSelected(TransactionAmountView view, boolean leftSide) {
        final Transaction t = TransactionEditor.getSelected();
        if (setPanelVisible(true, false) && t != null) {
            // leftSide selects the category; otherwise the first destination category is selected,
            // matching the flag from TransactionAmountView.onClick.
            Account2 cat = leftSide ? t.getCategory() : t.getDestCategoryAt(0);
            TransactionEditor.selectSource(cat);
            TransactionEditor.setCalculatorExpanded(true, true);
        }
    }

    /**
     * The keypad's visibility is the only record of whether the panel is in edit mode.
     */
    public boolean isPanelVisible() {
        return keypadView.getVisibility() == View.VISIBLE;
    }

    // Applies the account picked in the account list to the current transaction
    // without changing the panel mode.
    public void applyTransactionChange(Account2 from, Account2 to) {
        final Transaction t = TransactionEditor.getSelected();
        if (t == null) return;
        // If from is the category and to is managed by AccountManager, the account is swapped.
        // Otherwise from is compared with the destination, lifted to its parent when not top
        // level. There, a managed to goes through applyCategoryChanges and any other goes through
        // changeCategory. If from matches neither side, nothing changes.
        if (equalsItem(t.getCategory(), from) && AccountManager.isManaged(to)) {
            TransactionEditor.applyAccountChanges(to);
        } else {
            Account2 destAccount = t.getDestCategory().isTopLevel() ? t.getDestCategory() : t.getDestCategory().getParent();
            if (equalsItem(destAccount, from)) {
                if (AccountManager.isManaged(to)) TransactionEditor.applyCategoryChanges(to);
                else TransactionEditor.changeCategory(t.getDestCategory(), to);
            }
        }
    }

    // visible - whether the keypad is shown.
    // editMode - passed to the listener when showing; null skips the unchanged-state check and the callback.
    boolean setPanelVisible(boolean visible, Boolean editMode) {
        if (handleNoTransaction()) return false;
        // For example, onNoteFocused while the keypad already shows returns true here without
        // touching the children or the listener. set() passes null, so its mode is applied even
        // when it matches.
        if (editMode != null && isPanelVisible() == visible) return true;

        keypadView.setVisibility(visible ? View.VISIBLE : View.GONE);
        headerView.setEditMode(visible);
        amountView.setEditMode(visible);

        // Only showing notifies the listener; hiding never does.
        if (visible && editMode != null) {
            panelListener.onEditModeChanged(editMode);
        }
        // true means a transaction exists and the panel now is, or already was, in the requested
        // state.
        return true;
    }

    public void refreshFooter() {
        footerView.bind(TransactionEditor.getSelected(), isPanelVisible());
    }

    public void refreshHeader() {
        if (TransactionEditor.getSelected() == null) return;
        headerView.bindAccounts();
    }

    public void refreshViews() {
        if (handleNoTransaction()) return;
        amountView.refreshAmounts();
        if (isPanelVisible()) keypadView.refresh();
    }

    /**
     * Binds the header, notes and footer first, then forces the mode (setEditMode refreshes the
     * amounts). refreshViews then refreshes the amounts again, and the keypad if it is shown.
     */
    public void set(boolean edit) {
        if (handleNoTransaction()) return;
        final Transaction t = TransactionEditor.getSelected();
        headerView.bindAccounts();
        detailView.set(t);
        footerView.bind(t, edit);

        setPanelVisible(edit, null);
        refreshViews();
    }
}
