/*
 * A periodic WorkManager job that adds a daily backup entry once the main app state is ready.
 * scheduleDaily registers it under one unique name, and doWork waits for readiness before doing
 * the work.
 */
package org.bravidor.moneyiq.workers;

import app.account.AppFlow;
import app.account.BackupStore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.ui.AppUtils;

import java.util.concurrent.TimeUnit;

import org.bravidor.moneyiq.R;

public class WorkerBackup extends Worker {

    public WorkerBackup(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void scheduleDaily() {
        final PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(WorkerBackup.class, 1, TimeUnit.DAYS)
                        .build();
        // With KEEP, a request already queued as "DailyBackup" stays, so repeated calls do not
        // restart the one-day period.
        WorkManager.getInstance(AppUtils.getContext()).enqueueUniquePeriodicWork("DailyBackup", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    @Override
    public @NonNull Result doWork() {
        // Polls every 100 ms. If WorkManager stops the worker while it waits, retry asks
        // WorkManager to run it again later instead of recording a failure.
        while (!AppFlow.isMainReady()) {
            if (isStopped()) {
                return Result.retry();
            }
            AppUtils.sleep(100);
        }
        AppFlow.onMainEntered();
        AppFlow.addBackupEntry(BackupStore.BackupType.DAILY, AppUtils.getStringOrNull(R.string.prefs_personal_backup_daily), 30);
        return Result.success();
    }
}
