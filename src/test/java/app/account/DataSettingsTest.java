/*
 * Runs one long Robolectric scenario through the app's Data screen and checks each operation
 * against the transaction store and the backup lists, not only the UI. The steps share state and
 * must run in order. The two expenses entered early are the snapshot that both the Replace restore
 * and the final import must reproduce. The bytes written by the database export are the ones fed
 * back into the import. The paid flag set midway stays on for every later step. The helpers
 * compare transactions as sorted sets of "id amount category" strings, so listing order never
 * matters but ids must match exactly.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.AppHost;
import org.bravidor.moneyiq.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;

/** Backups, restore, database export and import, CSV, delete, from the drawer's Data screen, and the daily backup worker. */
@RunWith(RobolectricTestRunner.class)
public class DataSettingsTest {
    @Test
    public void backupRestoreExportImportCsvDeleteAndDailyBackup() throws Exception {
        ActivityController<ActivityApplicationIQ> main = AppHost.firstStart();
        // The daily backup is scheduled once the main screen is reached; WorkManager's run of it adds a DAILY backup.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Polls up to 30 times, each pass waiting at most ten seconds of looper time, until the
        // unique work is in the ENQUEUED state and exactly one DAILY backup exists. The asserts
        // after the loop report whichever condition never held.
        for (int i = 0; i < 30 && !(dailyWork() == WorkInfo.State.ENQUEUED && dailyBackups() == 1); i++) {
            looper.poll(10_000); // the worker's end is posted to the main thread
            looper.idle();
        }
        assertEquals(WorkInfo.State.ENQUEUED, dailyWork());
        assertEquals(1, dailyBackups());

        addExpense("12.5");
        addExpense("7");
        // This snapshot holds the "12.5" and "7" expenses, each with its own id.
        TreeSet<String> entered = transactions();
        Intent dataIntent = Screens.fromDrawer(main.get(), "Data");

        // Free user: the database export is refused. A backup is made, then the transactions are deleted.
        ActivityController<? extends Activity> data = Screens.open(main, dataIntent);
        // The user is still free here, so the export shows a Premium dialog, which must be
        // dismissed before the next click.
        Screens.click(data.get(), "Export – Save Database");
        Screens.shows(Screens.dialog(), "Premium");
        Screens.click(Screens.dialog(), "OK");
        Screens.click(data.get(), "Create backup");
        // Only USER backups are counted, so the earlier DAILY one does not raise this to 2.
        assertEquals(1, AppFlow.getDatabase().listBackups(BackupStore.BackupType.USER).size());
        Screens.click(data.get(), "Delete all data");
        Screens.click(Screens.dialog(), "Delete transactions");
        Screens.click(Screens.dialog(), "Delete");
        assertEquals(0, TransactionEditor.getCount());
        assertEquals("after a safety backup", 2, dailyBackups());
        // The Data screen finishes itself after a delete, so it is closed and reopened from the
        // same intent before the next step.
        assertTrue(data.get().isFinishing());
        Screens.close(data, main);

        // Paid (the test's own call): restoring the backup in merge mode adds its transactions to one entered
        // since; replacing brings back the backup's alone.
        AppFlow.getSessionState().setPaid(true);
        addExpense("3");
        // After the delete the store holds only the new "3" expense. Adding the two entered ones
        // gives three entries, which is what Merge must produce.
        TreeSet<String> merged = transactions();
        merged.addAll(entered);
        data = Screens.open(main, dataIntent);
        Screens.click(data.get(), "User backup");
        Screens.click(Screens.dialog(), "Merge");
        assertEquals(merged, transactions());
        Screens.close(data, main);
        data = Screens.open(main, dataIntent);
        Screens.click(data.get(), "User backup");
        Screens.click(Screens.dialog(), "Replace");
        // Replace drops the "3" expense and leaves exactly the two from the backup.
        assertEquals(entered, transactions());
        Screens.close(data, main);

        // The database is exported through the system's file picker, and the CSV shared.
        data = Screens.open(main, dataIntent);
        Screens.click(data.get(), "Export – Save Database");
        // The app starts the picker for a result; the test answers it in place of the system.
        ShadowActivity.IntentForResult picker = shadowOf(data.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        Uri exported = Uri.parse("content://documents/exported");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Whatever the app writes to this uri lands in the in-memory stream, whose bytes are later
        // fed back through the import.
        shadowOf(data.get().getContentResolver()).registerOutputStream(exported, file);
        shadowOf(data.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(exported));
        AppHost.idle();
        assertTrue(file.size() > 0);

        Screens.click(data.get(), "Export");
        Intent share = Screens.next();
        // Each pass takes the next started intent, so any intent that is not a chooser is passed
        // over until the share arrives or 30 passes end.
        for (int i = 0; i < 30 && (share == null || !Intent.ACTION_CHOOSER.equals(share.getAction())); i++) {
            looper.poll(10_000); // the CSV is written on its own thread, which posts the share
            looper.idle();
            share = Screens.next();
        }
        // The chooser wraps the send intent in EXTRA_INTENT, and the CSV's uri is that inner
        // intent's EXTRA_STREAM.
        Uri csvUri = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // (Left open: closing the provider's stream needs java.io opened to Robolectric on Java 17.)
        String csv = new String(data.get().getContentResolver().openInputStream(csvUri).readAllBytes(), StandardCharsets.UTF_8);
        String[] lines = csv.split("\n");
        // The header begins with a UTF-8 byte order mark and quotes every column.
        assertEquals("\uFEFF\"DATE\",\"TYPE\",\"FROM ACCOUNT\",\"TO ACCOUNT/TO CATEGORY\",\"AMOUNT\",\"CURRENCY\",\"AMOUNT 2\",\"CURRENCY 2\",\"TAGS\",\"NOTES\"", lines[0]);
        TreeSet<String> rows = new TreeSet<>();
        for (int i = 1; i <= 2; i++) {
            // Dates are checked only by shape: one- or two-digit day and month and a two-digit
            // year. The date column is then cut off, and the rest goes into a set, so row order
            // does not matter.
            assertTrue(lines[i], lines[i].matches("\"\\d\\d?/\\d\\d?/\\d\\d\",.*"));
            rows.add(lines[i].substring(lines[i].indexOf(',') + 1));
        }
        // Both rows go from Card to Other in USD, with the second amount equal to the first and
        // tags and notes empty.
        assertEquals(new TreeSet<>(List.of("\"Expense\",\"Card\",\"Other\",\"12.5\",\"USD\",\"12.5\",\"USD\",\"\",\"\"",
                "\"Expense\",\"Card\",\"Other\",\"7\",\"USD\",\"7\",\"USD\",\"\",\"\"")), rows);
        // The line after the two data rows must be a single comma, so exactly two transactions
        // were written.
        assertEquals(",", lines[3]);

        // Delete all data empties it; the exported database imported brings it back.
        Screens.click(data.get(), "Delete all data");
        // This dialog choice is "Delete all data", not the transactions-only option used earlier.
        Screens.click(Screens.dialog(), "Delete all data");
        Screens.click(Screens.dialog(), "Delete");
        assertEquals(0, TransactionEditor.getCount());
        Screens.close(data, main);
        data = Screens.open(main, dataIntent);
        // A picked file that can't be read is reported as a failed restore.
        Screens.click(data.get(), "Import – Load Database");
        picker = shadowOf(data.get()).getNextStartedActivityForResult();
        // No stream is registered for this uri, so the app cannot open it.
        shadowOf(data.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents/unreadable")));
        AppHost.idle();
        assertEquals("Restore failed", ShadowToast.getTextOfLatestToast());
        Screens.click(data.get(), "Import – Load Database");
        picker = shadowOf(data.get()).getNextStartedActivityForResult();
        // The import uses GET_CONTENT, while the export used CREATE_DOCUMENT.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri imported = Uri.parse("content://documents/imported");
        shadowOf(data.get().getContentResolver()).registerInputStream(imported, new ByteArrayInputStream(file.toByteArray()));
        shadowOf(data.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(imported));
        AppHost.idle();
        // The import brings back the same ids, amounts and categories as the first two expenses.
        assertEquals(entered, transactions());
        Screens.close(data, main);
    }

    private static int dailyBackups() {
        return AppFlow.getDatabase().listBackups(BackupStore.BackupType.DAILY).size();
    }

    private static WorkInfo.State dailyWork() throws Exception {
        // Returns null unless exactly one WorkInfo exists under the unique name, so the polling
        // loop keeps waiting until the work has been scheduled.
        List<WorkInfo> work = WorkManager.getInstance(AppHost.context()).getWorkInfosForUniqueWork("DailyBackup").get();
        return work.size() == 1 ? work.get(0).getState() : null;
    }

    private static void addExpense(String amount) {
        // Creates an expense with no account or category given and date 0L; the asserted CSV rows
        // show these land as Card and Other. APPLY must report success, and idling lets posted
        // updates finish.
        TransactionEditor.createTransaction(Transaction.TransactionType.EXPENSE, null, null, 0L);
        TransactionEditor.setAmountForEdit(Amount.parse(amount));
        assertTrue(TransactionEditor.finishEdit(TransactionEditor.EditAction.APPLY));
        AppHost.idle();
    }

    private static TreeSet<String> transactions() {
        TreeSet<String> shown = new TreeSet<>();
        for (Transaction transaction : TransactionEditor.getAllTransactions()) {
            // The id is part of each key, so two transactions with the same amount and category
            // stay distinct in the set.
            shown.add(transaction.getTransactionId() + " " + TransactionEditor.getAmount(transaction) + " " + transaction.getCategory().getTitle());
        }
        return shown;
    }
}
