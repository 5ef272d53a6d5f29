/*
 * Drives the whole accounts workflow through the real UI under Robolectric in one test. Each step
 * checks both what is shown and the account objects or saved data behind it. The steps build on
 * each other: the accounts created at the start are filtered, reordered, capped by the free tier,
 * adjusted, saved, renamed, archived, restored and deleted in turn. Helpers reach screens by
 * visible text, walk view trees for the first shown view of a type, and compare amounts by their
 * digits alone.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeMap;

import app.ui.DateUtils;
import app.ui.filters.BalanceSummaryRow;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import accounts.ui.AccountsAdapter;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.AppHost;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.Screens;
import org.bravidor.moneyiq.views.toolbar.ToolBarBalanceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The accounts job from the first start: add, cap, edit, adjust, archive, restore, delete. */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobTest {
    /**
     * Shared with the helpers so they can open editors from the main activity and close them back
     * to it. It is set at the start of the test.
     */
    private static ActivityController<ActivityApplicationIQ> main;

    @Test
    public void accountsAreAddedEditedAdjustedArchivedRestoredAndDeleted() throws Exception {
        main = AppHost.firstStart();
        View root = main.get().getWindow().getDecorView();
        Screens.tap(AppHost.findByText(main.get().findViewById(R.id.bottom_navigation_bar), "Accounts"));
        Screens.shows(root, "Cash");
        // The currency selected at first start, in which the totals are shown.
        Currency2 usd = CurrencyUtils.getSelectedCurrency();

        // A regular account: an empty name is refused as the editor refuses it; then name, currency and balance.
        ActivityController<?> editor = newAccount("Regular");
        // Taps the toolbar view with id 13, the same one save taps, while the name is still empty;
        // the editor must stay open and editing.
        Screens.tap(editor.get().findViewById(R.id.toolbar).findViewById(13));
        assertTrue(AccountManager.isEditing());
        assertEquals("Enter a name", String.valueOf(find(editor.get().getWindow().getDecorView(), TextInputLayout.class).getError()));
        Account wallet = fill(editor, "Wallet", "Euro", "Digit 1", "Digit 5", "Digit 0", "Apply");
        Currency2 eur = wallet.getCurrency();
        assertEquals("EUR", eur.getIso());
        assertTrue(texts(row(root, "Wallet")).contains("150"));
        // The list total is in the selected currency, so the 150 EUR are converted at today's rate
        // before comparing.
        Amount wallet150 = Amount.valueOf(150).multiply(CurrencyUtils.getRate(usd, eur, DateUtils.now()).doubleValue());
        assertTotal(root, wallet150);

        // With no account filter every account counts: the toolbar's total and the statistics page's net total.
        String all = digits(usd, wallet150), walletOnly = digits(eur, Amount.valueOf(150));
        View toolbarTotal = find(main.get().findViewById(R.id.toolbar), ToolBarBalanceView.class);
        assertEquals(all, digits(texts(toolbarTotal)));
        Screens.tap(AppHost.findByText(main.get().findViewById(R.id.appbar_tabs), "Statistics"));
        assertTrue(digits(texts(find(root, accounts.ui.AccountsSummaryView.class))).endsWith(all));

        // The account filter: the Wallet alone counts in the toolbar and on the History tab's balance card; Reset, all again.
        filter(toolbarTotal, "Wallet");
        assertEquals(walletOnly, digits(texts(toolbarTotal)));
        Screens.tap(AppHost.findByText(main.get().findViewById(R.id.bottom_navigation_bar), "History"));
        // The balance card's digits are expected to be the amount written twice in a row.
        assertEquals(walletOnly + walletOnly, digits(texts(find(root, BalanceSummaryRow.class))));
        filter(find(main.get().findViewById(R.id.toolbar), ToolBarBalanceView.class), "Reset");
        assertEquals(all + all, digits(texts(find(root, BalanceSummaryRow.class))));
        Screens.tap(AppHost.findByText(main.get().findViewById(R.id.bottom_navigation_bar), "Accounts"));
        Screens.tap(AppHost.findByText(main.get().findViewById(R.id.appbar_tabs), "Accounts"));

        // Dragged above the Card, the Wallet stays there (and in the saved order read below).
        drag(row(root, "Wallet"), row(root, "Card"));
        assertTrue(row(root, "Wallet").getTop() < row(root, "Card").getTop());

        // A debt I owe, the fourth active account: past the free tier's cap of three the gate counts
        // new accounts as over the cap, and this one stays locked: its actions get the premium message.
        Account loan = fill(newAccount("Debt"), "Loan", null, "Digit 4", "Digit 0", "I owe", "Apply");
        assertEquals(Account.AccountType.DEBT, loan.getType());
        Screens.tap(AppHost.findByText(root, "Debts"));
        assertTrue(texts(row(root, "Loan")).contains("40"));
        assertTrue(PremiumGate.isFeatureBlocked(PremiumGate.Feature.CREATE_ACCOUNT, null));
        Dialog sheet = actions(root, "Loan");
        Screens.tap(AppHost.findByText(sheet.getWindow().getDecorView(), "Balance"));
        assertNotNull(AppHost.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Premium"));
        assertFalse(AccountManager.isEditing());
        ShadowDialog.getLatestDialog().dismiss();

        // Paid (the test's own call), the debt's balance is adjusted from its sheet.
        AppFlow.getSessionState().setPaid(true);
        Screens.tap(AppHost.findByText(sheet.getWindow().getDecorView(), "Balance"));
        keys(sheet, "Clear", "Clear", "Digit 2", "Digit 5", "Apply");
        // Owing 25 is stored as a balance of -25.
        assertEquals(0, Amount.valueOf(-25).compareTo(loan.getBalance()));
        assertTrue(texts(row(root, "Loan")).contains("25"));

        // What was added is in the saved data the next start reads.
        BackupStore.LoadedData[] saved = new BackupStore.LoadedData[1];
        AppFlow.getDatabase().loadLatestBackup(BackupStore.BackupType.REGULAR, data -> saved[0] = data);
        // Keyed by each account's saved position, so the values come out in the saved order. The
        // ALL entry is left out.
        TreeMap<Integer, String> read = new TreeMap<>();
        for (Account2 node : saved[0].customCategories) {
            Account a = AccountManager.asRegular(node);
            if (a != null && a.getType() != Account.AccountType.ALL) read.put(saved[0].categoryById.get(a.getId()), a.getTitle() + " " + a.getType().name() + " " + a.getCurrency().getIso() + " " + a.getBalance());
        }
        // Wallet leads because of the earlier drag.
        assertEquals("[Wallet REGULAR EUR 150, Card REGULAR USD 0, Cash REGULAR USD 0, Loan DEBT USD -25]", read.values().toString());

        // Edit from the account's sheet: the list shows the new name.
        sheet.dismiss();
        Screens.tap(AppHost.findByText(main.get().findViewById(R.id.appbar_tabs), "Accounts"));
        editor = edit(root, "Wallet");
        find(editor.get().getWindow().getDecorView(), EditText.class).setText("Purse");
        save(editor);
        assertEquals("Purse", wallet.getTitle());
        assertNull(AppHost.findByText(root, "Wallet"));
        Screens.shows(root, "Purse");

        // Leaving the editor with a change asks first; discarded, the name stays, also when the
        // editor was turned and built again before the change.
        editor = edit(root, "Purse");
        // recreate rebuilds the editor, as a rotation would, before the change is typed.
        editor.recreate();
        AppHost.idle();
        find(editor.get().getWindow().getDecorView(), EditText.class).setText("Wallet");
        editor.get().onBackPressed();
        AppHost.idle();
        Screens.tap(AppHost.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Discard"));
        // Discarding must finish the editor without saving.
        assertTrue(editor.get().isFinishing());
        Screens.close(editor, main);
        assertEquals("Purse", wallet.getTitle());

        // Archive: it leaves the list and the total, under a collapsed archive header.
        editor = edit(root, "Purse");
        Screens.tap(Screens.shows(editor.get().getWindow().getDecorView(), "Archive account"));
        save(editor);
        assertTrue(wallet.isArchived());
        assertNull(AppHost.findByText(root, "Purse"));
        assertTotal(root, CommonUtils.ZERO);

        // Restore from the archived account's sheet: it is back in the total.
        Screens.tap(Screens.shows(root, "Archived"));
        Screens.tap(AppHost.findByText(actions(root, "Purse").getWindow().getDecorView(), "Restore"));
        assertFalse(wallet.isArchived());
        assertTotal(root, wallet150);

        // Delete from the editor, confirmed: gone from the accounts, the list and the total.
        editor = edit(root, "Purse");
        Screens.tap(Screens.shows(editor.get().getWindow().getDecorView(), "Delete account"));
        Screens.tap(AppHost.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete"));
        assertTrue(editor.get().isFinishing());
        Screens.close(editor, main);
        assertNull(AccountManager.findAccountById(wallet.getId()));
        assertNull(AppHost.findByText(root, "Purse"));
        assertTotal(root, CommonUtils.ZERO);
    }

    /** Opens the account filter from the toolbar's total, taps the account (or Reset) and applies it. */
    private static void filter(View toolbarTotal, String choice) {
        Screens.tap(toolbarTotal);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screens.tap(AppHost.findByText(sheet, choice));
        Screens.tap(AppHost.findByText(sheet, "Done"));
    }

    /** Drops the row on the target row: the calls advrecyclerview's drag manager makes on the accounts adapter. */
    private static void drag(View row, View target) {
        RecyclerView list = (RecyclerView) row.getParent();
        // The row's parent must be the list itself, and the accounts adapter is looked up inside
        // the list's wrapper adapters.
        AccountsAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), AccountsAdapter.class);
        int from = list.getChildAdapterPosition(row), to = list.getChildAdapterPosition(target);
        adapter.onItemDragStarted(from);
        adapter.onMoveItem(from, to);
        adapter.onItemDragFinished(from, to, true);
        AppHost.idle();
    }

    private static String digits(Currency2 currency, Amount amount) {
        return digits(CurrencyUtils.formatCodeAmount(currency, amount, false));
    }

    private static String digits(String text) {
        // For example, a formatted "1,234.50" with any symbol becomes "123450". Signs are dropped
        // too, so -25 and 25 give the same digits.
        return text.replaceAll("\\D", "");
    }

    private static ActivityController<?> newAccount(String type) throws Exception {
        // Taps the toolbar view with id 28, picks the account type in the dialog that opens, and
        // wraps the editor activity started next.
        Screens.tap(main.get().findViewById(R.id.toolbar).findViewById(28));
        Screens.tap(Screens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type));
        return Screens.open(main, Screens.next());
    }

    /** Fills the editor's name, currency and balance (keys on its calculator) and saves. */
    private static Account fill(ActivityController<?> editor, String name, String currency, String... balanceKeys) {
        View screen = editor.get().getWindow().getDecorView();
        find(screen, EditText.class).setText(name);
        if (currency != null) {
            Screens.tap(Screens.shows(screen, "Account currency"));
            Screens.tap(Screens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), currency));
            Screens.tap(Screens.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK")); // its symbol, as listed twice
        }
        // Scrolls the balance row into view so it is laid out and shown, which find requires.
        find(screen, RecyclerView.class).scrollToPosition(5);
        AppHost.idle();
        Screens.tap(find(screen, accounts.ui.AccountItemView.class)); // the balance row
        keys(ShadowDialog.getLatestDialog(), balanceKeys);
        // The id is read while the edit is still open, since save ends it.
        Long id = AccountManager.getEditedAccount().getId();
        save(editor);
        return AccountManager.findAccountById(id);
    }

    private static void save(ActivityController<?> editor) {
        Screens.tap(editor.get().findViewById(R.id.toolbar).findViewById(13));
        // Saving must finish the editor, or the step fails here.
        assertTrue(editor.get().isFinishing());
        Screens.close(editor, main);
    }

    /** Opens the account's editor from its sheet's Edit action. */
    private static ActivityController<?> edit(View root, String name) throws Exception {
        Screens.tap(AppHost.findByText(actions(root, name).getWindow().getDecorView(), "Edit"));
        return Screens.open(main, Screens.next());
    }

    /** Taps the account's row in the list and gives its action sheet. */
    private static Dialog actions(View root, String name) {
        Screens.tap(row(root, name));
        return ShadowDialog.getLatestDialog();
    }

    private static View row(View root, String name) {
        View view = Screens.shows(root, name);
        while (!(view instanceof accounts.ui.AccountItemView2)) view = (View) view.getParent();
        return view;
    }

    private static void assertTotal(View root, Amount total) {
        // Scrolled to the top so the Accounts header is laid out and shown before its text is
        // read.
        find(root, RecyclerView.class).scrollToPosition(0);
        AppHost.idle();
        assertEquals(digits(CurrencyUtils.getSelectedCurrency(), total), digits(texts(find(root, accounts.ui.AccountHeaderView.class, "Accounts"))));
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        // Concatenates the texts of every TextView below, depth first, with no separator.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** A tap after the program has settled: the click debounce, which drops taps quicker than a user's, is given no interval. */
    private static void keys(Dialog dialog, String... keys) {
        for (String key : keys) {
            ArrayList<View> found = new ArrayList<>();
            // Each key is matched by text or content description and the first match is tapped. A
            // key with no match fails with an index error.
            dialog.getWindow().getDecorView().findViewsWithText(found, key, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
            Screens.tap(found.get(0));
        }
    }

    private static <T> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    /** The first shown view of the type, holding the given text if one is given. */
    private static <T> T find(View view, Class<T> type, String text) {
        // Searches depth first, parent before children. Views not shown are passed over, and null
        // comes back when nothing matches.
        if (type.isInstance(view) && view.isShown() && (text == null || AppHost.findByText(view, text) != null)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
