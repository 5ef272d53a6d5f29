/*
 * Covers the daily reminder alarm, a scheduled transaction's reminder and the boot receiver, all
 * on one first-started app. WorkManager is replaced with one that runs work directly on the
 * calling thread and posts main-thread work to the main looper. An alarm's broadcast, sent by hand
 * and followed by idle, therefore runs the whole notification path. Alarms are found by the
 * "eNotify" and "tr_id" extras of their broadcast intents. Notifications are read from the shadow
 * NotificationManager, and their pending intents are fired as a tap would.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.Calendar;
import java.util.concurrent.Executor;

import app.ui.DateUtils;

import org.bravidor.moneyiq.ActivityApplicationIQ;
import org.bravidor.moneyiq.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The daily reminder's alarm and notification, a scheduled transaction's reminder run through its worker, and boot. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Static so the alarm helper can use it. It is assigned in the test before the first lookup.
     */
    private static ShadowAlarmManager alarms;

    @Test
    public void reminderAlarmNotifiesWorkerAddsOrSnoozesAndBootRearms() throws Exception {
        AppHost.firstStart();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the app is allowed to post the notifications the test reads.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // WorkManager runs enqueued work at once on the calling thread, as its test driver does (work-testing is not served here).
        Executor direct = Runnable::run;
        // The delegate must be installed before the app enqueues any work, because later
        // getInstance calls return it.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build(), new TaskExecutor() {
            private final SerialExecutor serial = new SerialExecutor(direct);
            // Main-thread work goes to the main looper's queue and runs when AppHost.idle is
            // called.
            public void postToMainThread(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }
            public Executor getMainThreadExecutor() { return this::postToMainThread; }
            public void executeOnBackgroundThread(Runnable runnable) { runnable.run(); }
            public SerialExecutor getBackgroundExecutor() { return serial; }
        }, true));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        // Reminders on (the default) at a chosen 21:30: the daily alarm is set for the next 21:30.
        AppFlow.getSession().setNotificationMinutes(21 * 60 + 30);
        // Type 0 with no "tr_id" filter is the daily reminder alarm, as the comment above
        // describes.
        ShadowAlarmManager.ScheduledAlarm daily = alarm(0, null);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        // Compared as minutes since midnight: 21 * 60 + 30 = 1290.
        assertEquals(21 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        // Sending the PendingIntent delivers the broadcast just as the alarm firing would.
        daily.operation.send();
        AppHost.idle();
        // The notification posted under id 2 must open the main activity when tapped.
        assertEquals(ActivityApplicationIQ.class.getName(), opens(notifications.getNotification(2).contentIntent).getComponent().getClassName());

        // A boot clears the alarms; the boot broadcast sets the reminder again.
        app.getSystemService(AlarmManager.class).cancel(daily.operation);
        assertNull(alarm(0, null));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        AppHost.idle();
        assertEquals(daily.triggerAtTime / 60000, alarm(0, null).triggerAtTime / 60000); // to the minute, as it is set

        // A 7 expense scheduled in 3 days, reminded a day before: its alarm's run through the worker
        // posts the notification that opens it, with "tomorrow" and "add now".
        TransactionEditor.createTransaction(Transaction.TransactionType.EXPENSE, null, null, DateUtils.addDays(DateUtils.now(), 3));
        // The MATH_7 key enters 7 into the editor's amount.
        TransactionEditor.getStateUpdater().onKey(CalcEntry.Key.MATH_7);
        TransactionEditor.setReminder(Transaction.Reminder.DAY_1);
        TransactionEditor.finishEdit(TransactionEditor.EditAction.APPLY);
        AppHost.idle();
        Transaction template = TransactionEditor.getAllTransactions().iterator().next();
        // The reminder alarm is matched by type 3 and by the template's origin id in "tr_id".
        ShadowAlarmManager.ScheduledAlarm reminder = alarm(3, template.getOriginId());
        reminder.operation.send();
        AppHost.idle();
        // The reminder notification is posted under the hash of the origin id.
        Notification notification = notifications.getNotification(template.getOriginId().hashCode());
        // Casting to Long makes both arguments Long, so the equals overload compares the values.
        assertEquals(template.getTransactionId(), (Long) opens(notification.contentIntent).getLongExtra("tr_id", 0));

        // "Tomorrow" re-arms the reminder and adds nothing. (It moves it to tomorrow's noon, but the
        // repeat update then re-arms the template's own reminder, which here is still ahead: the
        // app reads the real clock, which the test cannot move past it.)
        notification.actions[0].actionIntent.send();
        AppHost.idle();
        // The trigger time is unchanged to the minute, because the repeat update re-arms the
        // template's own reminder.
        assertEquals(reminder.triggerAtTime / 60000, alarm(3, template.getOriginId()).triggerAtTime / 60000);
        assertEquals(true, TransactionEditor.getAllTransactions().iterator().next().isTemplate());

        // "Add now" adds it today.
        notification.actions[1].actionIntent.send();
        AppHost.idle();
        // After "add now" there is exactly one transaction, and it is no longer a template.
        assertEquals(1, TransactionEditor.getAllTransactions().size());
        Transaction added = TransactionEditor.getAllTransactions().iterator().next();
        assertEquals(false, added.isTemplate());
        assertNotNull(TransactionEditor.findById(added.getTransactionId()));
    }

    private static Intent opens(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent();
    }

    /** The alarm whose broadcast carries this "eNotify" (and "tr_id"), or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(int type, Long transactionId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // A Long compared with the long extra is unboxed, so this compares values, not
            // references. A null transactionId matches any intent of that type.
            if (intent.getIntExtra("eNotify", -1) == type && (transactionId == null || transactionId == intent.getLongExtra("tr_id", 0))) {
                return alarm;
            }
        }
        return null;
    }
}
