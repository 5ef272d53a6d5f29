/*
 * Fills a fresh BackupStore's table directly with one user backup and 32 daily ones. It prunes the
 * daily type to 30 and checks that the two oldest went while the user row stayed. It then creates
 * seven backup files named by day and checks that trimming to 5 keeps the five latest names.
 */
package app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Backup pruning: the daily backups keep the newest 30 (WorkerBackup's limit), their file copies the newest 5. */
@RunWith(RobolectricTestRunner.class)
public class BackupPruningTest {
    @Test
    public void oldestBackupsAndCopiesArePruned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BackupStore store = new BackupStore(context, "pruned", null);
        SQLiteDatabase db = store.getWritableDatabase();
        for (int i = 0; i < 33; i++) {
            ContentValues row = new ContentValues();
            // Row 0 is the only USER backup; rows 1 to 32 are DAILY, with _da set to the loop
            // index.
            row.put("_ty", (i == 0 ? BackupStore.BackupType.USER : BackupStore.BackupType.DAILY).ordinal());
            row.put("_da", i);
            db.insert("ba", null, row);
        }
        // 32 daily rows over a limit of 30: the two with the smallest _da, 1 and 2, are removed.
        store.limitBackups(BackupStore.BackupType.DAILY, 30);
        ArrayList<BackupStore.BackupInfo> daily = store.listBackups(BackupStore.BackupType.DAILY);
        assertEquals(30, daily.size());
        // The list comes newest first, so its last entry is the oldest one kept, 3.
        assertEquals(3L, (long) daily.get(29).createdAt);
        // Pruning one type leaves the rows of the other type alone.
        assertEquals(1, store.listBackups(BackupStore.BackupType.USER).size());

        File dir = new File(context.getExternalFilesDir(null), "backups");
        dir.mkdirs();
        for (int day = 1; day <= 7; day++) {
            new File(dir, "2024-01-0" + day + "_10-00-00.bak").createNewFile();
        }
        // The names sort in time order, so keeping 5 of 7 drops the first two days.
        BackupStore.BackupFiles.trimOldBackups(context, "backups", 5);
        String[] kept = dir.list();
        // dir.list has no set order; sorting it makes the array comparison exact.
        Arrays.sort(kept);
        assertArrayEquals(new String[] {"2024-01-03_10-00-00.bak", "2024-01-04_10-00-00.bak", "2024-01-05_10-00-00.bak",
                "2024-01-06_10-00-00.bak", "2024-01-07_10-00-00.bak"}, kept);
    }
}
