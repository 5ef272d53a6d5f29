/*
 * A one-time background job that acts on a scheduled transaction given its id. enqueue packs the
 * id and the action ordinal into the input data. doWork waits until the main state is ready, then
 * unpacks them. PROCESS shows a reminder notification and arms the next reminder, SNOOZE and
 * ADD_NOW act on the transaction directly, and OPEN matches no case.
 */
package org.bravidor.moneyiq.workers;

import app.account.AppFlow;
import app.account.AppSettings;
import app.account.Transaction;
import app.account.TransactionEditor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.TypefaceManager;

import org.bravidor.moneyiq.ReceiverNotifications;

public class WorkerScheduledTransaction extends Worker {
    /**
     * Requests store the ordinal, so reordering these constants changes what queued requests mean.
     */
    public enum Action {
        PROCESS,
        OPEN,
        SNOOZE,
        ADD_NOW
    }
    /**
     * putLong unboxes idTransaction, so passing null throws a NullPointerException.
     */
    public static void enqueue(Long idTransaction, Action eAction) {
        Data data = new Data.Builder().putLong("idTransaction", idTransaction).putInt("eAction", eAction.ordinal()).build();
        WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(WorkerScheduledTransaction.class);
        builder.setInputData(data);
        WorkManager.getInstance(AppUtils.getContext()).enqueue(builder.build());
    }

    public WorkerScheduledTransaction(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public @NonNull Result doWork() {
        while (!AppFlow.isMainReady()) {
            if (isStopped()) {
                return Result.retry();
            }
            AppUtils.sleep(100);
        }

        // Missing input data falls back to id 0 and the PROCESS action.
        Long idTransaction = (Long) getInputData().getLong("idTransaction", 0);
        Action eAction = Action.values()[getInputData().getInt("eAction", Action.PROCESS.ordinal())];

        if (eAction == Action.PROCESS) {
            TransactionEditor.scheduleRepeatsUpdate(null);

            Transaction tScheduled = TransactionEditor.findScheduled(idTransaction);
            // The plain lookup by id happens only when no scheduled entry matches.
            Transaction tTemplate = (tScheduled == null) ?  TransactionEditor.findById(idTransaction) : null;

            // Without a scheduled entry, or when its reminder is DAY_0, the latest repeat is used
            // as the template. Any template is dropped unless it is dated today.
            if (tScheduled == null || tScheduled.getReminder() == Transaction.Reminder.DAY_0) {
                if (tTemplate == null) {
                    tTemplate = TransactionEditor.findLatestRepeat(idTransaction);
                }
                if (tTemplate != null && !DateUtils.isToday(tTemplate.getDate())) {
                    tTemplate = null;
                }
            }

            if ((tScheduled != null) || (tTemplate != null)) {
                if (TypefaceManager.isFlagSet(AppSettings.Flag.NOTIFICATIONS)) {
                    // The notification prefers the template over the scheduled entry. Its id comes
                    // from the transaction id's hash, so it stays the same for a given
                    // transaction.
                    ReceiverNotifications.showTransactionNotification(AppUtils.getContext(), tTemplate != null ? tTemplate : tScheduled, idTransaction.hashCode());
                }
                if ((tScheduled != null) && (tScheduled.getRecurrenceType() != Transaction.Recurrence.NONE)) {
                    // Only recurring entries get another reminder, set to the next date minus the
                    // reminder's days; a 3-day reminder before a next date of the 10th fires on
                    // the 7th.
                    ReceiverNotifications.scheduleTransactionReminder(AppUtils.getContext(), tScheduled, DateUtils.addDays(tScheduled.getNextDate(), -Transaction.reminderToDays(tScheduled.getReminder())), true);
                }
            }
        } else {
            Transaction tTemplate = TransactionEditor.findById(idTransaction);
            if (tTemplate != null) {
                switch (eAction) {
                    // Snooze schedules the reminder one day from now.
                    case SNOOZE: ReceiverNotifications.scheduleTransactionReminder(AppUtils.getContext(), tTemplate, DateUtils.addDays(DateUtils.now(),1), true); break;
                    case  ADD_NOW: TransactionEditor.generateRepeatsNow(tTemplate); break;
                }
            }
            // Runs for every non-PROCESS action, even when no transaction was found.
            TransactionEditor.scheduleRepeatsUpdate(null);
        }

        return Result.success();
    }

}
