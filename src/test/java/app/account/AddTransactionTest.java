/*
 * Drives one running app through the floating button's two choosers and the editor sheet's keypad.
 * After each entry it checks the card and euro balances and the category totals from BudgetCore.
 * At the end it checks the backup that the next start reads. The entries build on each other, so
 * each balance check counts on the earlier ones: -84, then +500 to 416, then -103.55 to 312.45,
 * then a zero entry that leaves everything as it was. The helpers look accounts and categories up
 * by title and fail with the title of any that is missing.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import java.util.TreeSet;

import org.bravidor.moneyiq.AppHost;
import org.bravidor.moneyiq.R;
import org.bravidor.moneyiq.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An expense, an income and a transfer in two currencies, entered through the keypad of the editor sheet. */
@RunWith(RobolectricTestRunner.class)
public class AddTransactionTest {
    @Test
    public void expenseIncomeAndTransferChangeBalancesAndCategoriesAndAreSaved() throws Exception {
        View fab = AppHost.firstStart().get().findViewById(R.id.fab);
        RegularAccount card = (RegularAccount) find(AccountManager.getAccounts(), "Card");
        Account2 groceries = find(CategoryRegistry.getAllValues(), "Groceries");
        Account2 salary = find(CategoryRegistry.getAllValues(), "Salary");
        // The euro account is made through the same begin, set and perform sequence the account
        // editor uses. performEdit returning true means it was applied, and only then can it be
        // found by title.
        AccountManager.beginEdit(null, AccountManager.EditSource.ACCOUNTS, Account.AccountType.REGULAR);
        AccountManager.setEditedName("Euro");
        AccountManager.setEditedCurrency(CurrencyUtils.getCurrenciesByCode("EUR").get(0));
        assertTrue(AccountManager.performEdit(AccountManager.EditAction.APPLY));
        RegularAccount euro = (RegularAccount) find(AccountManager.getAccounts(), "Euro");

        // Expense from the FAB's chooser. CalcEntry works left to right: 12+30 is 42, times 2 is 84.
        fab.performClick();
        Dialog sheet = Screens.pick("Groceries");
        Screens.keys(sheet, "Digit 1", "Digit 2", "Add", "Digit 3", "Digit 0", "Multiply", "Digit 2");
        // Unfinished: the value is what is computed so far, and "=" stands where Apply was.
        assertEquals(Amount.parse("42"), TransactionEditor.getStateUpdater().getValue());
        assertFalse(Screens.byDescription(sheet.getWindow().getDecorView(), "Apply").isShown());
        Screens.keys(sheet, "Result", "Apply");
        assertFalse(sheet.isShowing());
        // The card held nothing before, so the whole 84 shows as a negative balance.
        assertEquals(Amount.parse("-84"), card.getBalance());
        assertEquals(Amount.parse("84"), spent(groceries));

        // Income, from the chooser the FAB's long press opens.
        fab.performLongClick();
        Screens.keys(Screens.pick("Salary"), "Digit 5", "Digit 0", "Digit 0", "Apply");
        assertEquals(Amount.parse("416"), card.getBalance());
        assertEquals(Amount.parse("500"), spent(salary));

        // Transfer to the euro account: the keypad enters the euro side, the dollar side follows the rate.
        fab.performLongClick();
        Screens.keys(Screens.pick("Euro"), "Digit 1", "Digit 0", "Digit 0", "Apply");
        assertEquals(Amount.parse("100"), euro.getBalance());
        // The keypad gave the euro side 100. The card loses 100 / 0.965714 ≈ 103.55, which is also
        // the account amount in the saved transfer, so 416 - 103.55 = 312.45.
        assertEquals(Amount.parse("312.45"), card.getBalance()); // 416 - 100 / 0.965714

        // A zero amount is saved as it stands and moves nothing.
        int count = TransactionEditor.getCount();
        fab.performLongClick();
        Screens.keys(Screens.pick("Groceries"), "Apply");
        // A null selection means the editor closed after Apply even though no digit was typed.
        assertNull(TransactionEditor.getSelected());
        assertEquals(count + 1, TransactionEditor.getCount());
        assertEquals(Amount.parse("312.45"), card.getBalance());
        assertEquals(Amount.parse("84"), spent(groceries));

        // All four are in the saved data the next start reads.
        BackupStore.LoadedData[] saved = new BackupStore.LoadedData[1];
        // saved[0] is read straight after this call, so the test relies on the callback having run
        // before loadLatestBackup returns.
        AppFlow.getDatabase().loadLatestBackup(BackupStore.BackupType.REGULAR, data -> saved[0] = data);
        // A TreeSet sorts the lines, so the check does not depend on the map's order. The zero
        // expense shows null for both of its amounts.
        TreeSet<String> amounts = new TreeSet<>();
        for (Transaction t : saved[0].transactions.values()) {
            amounts.add(t.getType() + " " + t.getDestCategory().getTitle() + " " + t.getAccountAmount() + " " + t.sumAmountsFor(t.getDestCategory()));
        }
        assertEquals("[Expense Groceries 84 84, Expense Groceries null null, Income Salary 500 500, Transfer Euro 103.55 100]", amounts.toString());
    }

    private static Amount spent(Account2 category) {
        // Salary income counts in this total too, which is why the same helper checks the 500.
        return BudgetCore.getAlternatePage(0).getTotalWithTags(null, category, true);
    }

    /**
     * Returns the first node with the title. An AssertionError carrying the title marks a missing
     * one.
     */
    private static Account2 find(Iterable<? extends Account2> nodes, String title) {
        for (Account2 node : nodes) {
            if (title.equals(node.getTitle())) {
                return node;
            }
        }
        throw new AssertionError(title);
    }
}
