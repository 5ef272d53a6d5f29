/*
 * Schedules AlarmManager alarms that broadcast back to this receiver, and builds the notifications
 * they lead to. Every broadcast intent built here stores a NotificationType ordinal under
 * "eNotify". onReceive turns that ordinal back into a type and then shows the add-transactions
 * reminder, hands a transaction id and action to WorkerScheduledTransaction, or does nothing for
 * the two sales types. PendingIntent matching ignores extras, so request codes keep the alarms
 * apart: 1, 3, 4 and 6 for sales, 2 for the daily reminder, and the transaction id's hash for
 * one-shot alarms. Scheduling again with the same code replaces an alarm, and false cancels it.
 */
package org.bravidor.moneyiq;

import app.account.AppFlow;
import app.account.CategoryRegistry;
import app.account.CommonUtils;
import app.account.CurrencyUtils;
import app.account.AppSettings;
import app.account.TransactionEditor;
import app.account.Transaction;
import app.account.Account2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.ui.AppUtils;
import app.ui.DateUtils;
import app.ui.LayoutHelper;
import app.ui.TypefaceManager;
import app.ui.ViewStyles;

import app.ui.transaction.RowView;

import app.notify.NotificationChannels;
import app.notify.NotificationInit;

import java.util.Calendar;

import org.bravidor.moneyiq.workers.WorkerScheduledTransaction;

public class ReceiverNotifications extends BroadcastReceiver {
    /**
     * The ordinals, not the names, travel in the intents and are read back through values()[...],
     * so reordering or inserting constants would change what already scheduled alarms mean when
     * they fire.
     */
    private enum NotificationType {
        REMEMBER_TO_ADD_TRANSACTIONS_REMINDER,
        MSG_CHECK_SALES_NOTIFICATION,
        MSG_CHECK_SALES_ALARM,
        MSG_ALARM_TRANSACTION_REMINDER,
        MSG_TRANSACTION_SCHEDULED_ACTION,
    }

    // checks app permission to show notifications (for API33 or greater)
    public static boolean hasNotificationPermission(Context context) {
        // Below API 33 notifications need no runtime grant, so the check is skipped and true is
        // returned.
        return (Build.VERSION.SDK_INT < 33) ||
                (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Any exception from looking up or calling the service is swallowed, so a failed cancel never
     * stops the button action that onReceive runs next.
     */
    private static void cancelNotification(Context context, int id) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        } catch (Exception ignored) {
        }
    }

    /**
     * On API 26 and later a channel must exist before a notification is posted to it, so both
     * notification builders call this and pass the returned id; older versions only get the id
     * back, which the compat builder does not use there.
     */
    public static String createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) AppUtils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationInit.init();
            NotificationChannel notificationChannel = NotificationChannels.createChannel("1Money", AppUtils.getStringOrNull(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return "1Money";
    }

    /**
     * The view must already be measured, because its measured size becomes the bitmap size and a
     * zero width or height makes Bitmap.createBitmap throw; showTransactionNotification measures
     * the icon at 40dp square first.
     */
    private static Bitmap viewToBitmap(View view)  {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, w, h);
        view.draw(canvas);
        return bitmap;
    }

    // requests permission to show notifications (for API33 or greater)
    public static void requestNotificationPermission(Context context) {
        if (hasNotificationPermission(context)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(ViewStyles.unwrapFragmentActivity(context), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0x01);
        }
    }

    /**
     * salesDay is a Calendar.DAY_OF_WEEK value (1 is Sunday, 7 is Saturday) for a weekly alarm, or
     * 0 for a daily one; salesHrs is the hour of day, always at minute 0.
     */
    private static void scheduleAlarm(
            AlarmManager alarmManager,
            Context context,
            boolean schedule,
            int alarmId,
            long salesDay,
            int salesHrs) {
        boolean weekBase = salesDay != 0;
        try {
            NotificationType eType = (weekBase ? NotificationType.MSG_CHECK_SALES_NOTIFICATION : NotificationType.MSG_CHECK_SALES_ALARM);
            Intent intent = new Intent(context, ReceiverNotifications.class);			// explicit broadcast
            intent.putExtra("eNotify", eType.ordinal());
            // The four sales intents differ only in extras, which matching ignores, so alarmId is
            // what makes each a separate PendingIntent rather than all four sharing, and
            // overwriting, one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(
                    context,                                                      // performed both alarms (every day & every week) in single receiver
                    alarmId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (schedule) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(DateUtils.now());
                if (weekBase) {
                    // Moves the date to that weekday inside the current calendar week, whose first
                    // day depends on the locale, so the result can lie in the past until the loop
                    // below corrects it.
                    calendar.set(Calendar.DAY_OF_WEEK, (int)salesDay);
                }
                calendar.set(Calendar.HOUR_OF_DAY, salesHrs);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                long firstNotification;
                long intervalNotification;
                if (weekBase) {
                    // Steps a week at a time until the time is no longer past. Example: on a
                    // Thursday at 10:00 with salesDay 4 (Wednesday) and hour 12, the set lands on
                    // the day before at 12:00, and one step makes it next Wednesday 12:00.
                    while (calendar.getTimeInMillis() < DateUtils.now()) {
                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                    }
                    firstNotification = calendar.getTimeInMillis();
                    intervalNotification = AlarmManager.INTERVAL_DAY * 7;
                } else {
                    while (calendar.getTimeInMillis() < DateUtils.now()) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    firstNotification = calendar.getTimeInMillis();
                    intervalNotification = AlarmManager.INTERVAL_DAY;
                }
                // RTC_WAKEUP uses wall-clock time and wakes the device; on API 19 and later
                // repeating alarms are inexact, so delivery can drift from the exact hour.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstNotification, intervalNotification, alarmIntent);
            } else {
                alarmManager.cancel(alarmIntent);
            }
        } catch (Exception ignored) {
        }
    }

    /** Sets the sales alarms again, as the settings do when reminders are turned on. */
    public static void reschedule(Context context) {
        scheduleSalesAlarms(context, true);
    }

    /** Turns the daily reminder to add transactions on or off. */
    public static void setEnabled(Context context, boolean enabled) {
        // Passing false cancels the request-code-2 alarm; while it stays set, onReceive still
        // shows the reminder only if both the notifications flag and the session setting are on.
        scheduleTransactionsReminder(context, enabled);
    }

    /**
     * Sets three weekly alarms at 12:00 (Calendar days 4, 5 and 7: Wednesday, Thursday and
     * Saturday) and one daily alarm at 20:00. The codes skip 2, which scheduleTransactionsReminder
     * uses for a broadcast to this same class; sharing it would merge those PendingIntents.
     */
    public static void scheduleSalesAlarms(Context context, boolean schedule) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        scheduleAlarm(alarmManager, context, schedule, 1, 4L, 12);
        scheduleAlarm(alarmManager, context, schedule, 3, 5L, 12);
        scheduleAlarm(alarmManager, context, schedule, 4, 7L, 12);
        scheduleAlarm(alarmManager, context, schedule, 6, 0L, 20);
    }

    public static void scheduleTransactionsReminder(Context context, boolean schedule) {
        NotificationType eType = NotificationType.REMEMBER_TO_ADD_TRANSACTIONS_REMINDER;
        Intent intent = new Intent(context, ReceiverNotifications.class);			// explicit broadcast
        intent.putExtra("eNotify", eType.ordinal());
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context,
                2,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (schedule) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            // getNotificationMinutes counts minutes since midnight, so 1290 gives 21:30.
            now.set(Calendar.HOUR_OF_DAY, AppFlow.getSession().getNotificationMinutes() / 60);
            now.set(Calendar.MINUTE, AppFlow.getSession().getNotificationMinutes() % 60);
            now.set(Calendar.SECOND, 0);
            // Starts from today at the chosen time and moves forward a day at a time until it is
            // not before DateUtils.now(), so a time already passed today first fires tomorrow.
            while (now.getTimeInMillis() < DateUtils.now()) {
                now.add(Calendar.DAY_OF_MONTH, 1);
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
        } else {
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Sets or cancels a single alarm for one transaction. When scheduling and noon of
     * transactionDate has already passed, it returns early without setting or cancelling anything,
     * so an alarm set before for the same id stays in place.
     */
    public static void scheduleTransactionReminder(
            Context context,
            Transaction transaction,
            long transactionDate,             // actual date for notification calculation
            boolean schedule) {
        // the reminder fires at noon of the given date; skip it if that time has already passed
        if (schedule) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(transactionDate);

            now.set(Calendar.HOUR_OF_DAY, 12);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);

            transactionDate = now.getTimeInMillis();
            if (transactionDate < DateUtils.now()) {
                return;
            }
        }

        // prepare for transaction planning or cancel previously planned
        Long trId = transaction.isTemplate() ? transaction.getOriginId() : transaction.getTransactionId();

        NotificationType eType = NotificationType.MSG_ALARM_TRANSACTION_REMINDER;
        Intent intent = new Intent(context, ReceiverNotifications.class);			// explicit broadcast
        intent.putExtra("eNotify", eType.ordinal());
        intent.putExtra("tr_id", trId);
        // Long.hashCode() folds the id into an int as (int)(id ^ (id >>> 32)), so an id of 42
        // gives request code 42.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context,
                trId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (schedule) {
            // set() is inexact on API 19 and later, so the broadcast can arrive somewhat after
            // noon; it fires once and does not repeat.
            alarmManager.set(AlarmManager.RTC_WAKEUP, transactionDate, alarmIntent);
        } else {
            alarmManager.cancel(alarmIntent);
        }
    }

    private static void showAddTransactionsReminder(Context context) {
        // Without the API 33 permission nothing is posted, and the repeating alarm still fires
        // again the next day.
        if (!hasNotificationPermission(context)) return;

        String title = AppUtils.getStringOrNull(R.string.expenses_reminder);
        String message = AppUtils.getStringOrNull(R.string.transaction_notification);

        //create the pending intent and add to the intent
        Intent notificationIntent = new Intent(AppUtils.getContext(), ActivityApplicationIQ.class);
        PendingIntent intent = PendingIntent.getActivity(AppUtils.getContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(AppUtils.getContext(), createChannel())
                        // Content intent.
                        .setContentIntent(intent)
                        // Set the icon
                        .setSmallIcon(R.drawable.icon_notification_simple)
                        // Set the time that the event occurred to now
                        .setWhen(System.currentTimeMillis())
                        // Dismiss the notification from the notification area when the Content intent is triggered.
                        .setAutoCancel(true)
                        // Title
                        .setContentTitle(title)
                        // Text
                        .setContentText(message)
                        // Big text format.
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .build();

        // The fixed notification id 2 means each day's reminder replaces any earlier one that is
        // still showing.
        NotificationManagerCompat.from(context).notify(2, notification);
    }

    /**
     * Posts the notification for one transaction under id idMessage. idMessage is also the request
     * code of the tap intent, and idMessage + 1 and + 2 are the codes of the two action buttons.
     * Nothing is posted without permission or when transaction is null.
     */
    public static void showTransactionNotification(Context context, Transaction transaction, int idMessage) {
        if (!hasNotificationPermission(context)) return;

        if (transaction == null) {
            return;
        }

        Account2 category = transaction.getDestCategory();
        String catName = category == null ? "" : category.getTitle();
        // Example: for a chain Food, Transport, Rent the text becomes "Food, Transport, Rent", and
        // the large icon takes Rent's icon and color.
        if (transaction.isLinked()) {
            StringBuilder str = new StringBuilder(catName);
            Transaction next = transaction;
            // category ends up as the one of the last linked transaction
            while (true) {
                next = next.getNext();
                if (next == null) {
                    break;
                }
                category = next.getDestCategory();
                str.append(", ");
                str.append(category.getTitle());
            }
            catName = str.toString();
        }
        String trCat = transaction.getCategory().getTitle();
        String trAmount = CurrencyUtils.formatPrimary(
                TransactionEditor.getTransactionCurrency(transaction),
                TransactionEditor.getAmountDefault(transaction),
                false);

        // displayed category icon
        RowView.CircleIconView icon = new RowView.CircleIconView(context);
        icon.bind(
                CategoryRegistry.isCategory(category),
                category.getIconRes(),
                category.getIconColor(),
                AppSettings.Palette.colorNone,
                category.getIconColor(),
                null,
                false,
                null,
                null,
                LayoutHelper.dpToPx[6]);
        icon.measure(
                View.MeasureSpec.makeMeasureSpec(LayoutHelper.dpToPx[40], View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(LayoutHelper.dpToPx[40], View.MeasureSpec.EXACTLY));

        long now = DateUtils.now();
        long trNow = transaction.getDate();
        DateUtils.RelativeDay relativeDay = DateUtils.relativeDay(trNow);
        // Today and tomorrow get the short title; any other day, past or future, gets the long
        // title with a day count.
        boolean mainView = relativeDay == DateUtils.RelativeDay.TODAY || relativeDay == DateUtils.RelativeDay.TOMORROW;
        String actualDate = AppUtils.getStringFormatted(
                R.string.transaction_date,
                CommonUtils.dateLabel(transaction.getDate()),
                DateUtils.formatDate(transaction.getDate(), DateUtils.DateStyle.MEDIUM));

        // Adding 24h and subtracting 12h nets +12h, so the division rounds the gap to the nearest
        // whole day. Example: 62.4h ahead gives (62.4 + 12) / 24 = 3.1, so 3, and 33.6h ahead
        // gives 1.9, so 1. A gap of -24h gives -0.5, which integer division truncates to 0.
        int days = (int)((trNow - now + 24 * 60 * 60 * 1000 - AlarmManager.INTERVAL_HOUR * 12) / (24 * 60 * 60 * 1000));

        String message = AppUtils.getStringFormatted(R.string.transaction_reminder_content, catName, trAmount, trCat);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // The shown time is noon today, not noon of the transaction date; adding days as
        // milliseconds to it makes a further-off transaction sort a few milliseconds later while
        // showing the same time.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        //create the pending intent and add to the intent
        Intent emptyIntent = new Intent(AppUtils.getContext(), ActivityApplicationIQ.class);
        emptyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        emptyIntent.putExtra("tr_id", transaction.getTransactionId());
        emptyIntent.putExtra("tr_base_id", transaction.getOriginId());
        // Extras are ignored in matching, so idMessage as the request code keeps each
        // notification's tap intent separate, and FLAG_UPDATE_CURRENT refreshes the ids when a
        // code is reused.
        PendingIntent intent = PendingIntent.getActivity(
                AppUtils.getContext(),
                idMessage,
                emptyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notifTitle = mainView ?
                AppUtils.getStringFormatted(
                        R.string.transaction_reminder_title,
                        TransactionEditor.getTypeName(transaction.getType()),
                        actualDate)
                :
                AppUtils.getStringFormatted(
                        R.string.transaction_reminder_title_long,
                        TransactionEditor.getTypeName(transaction.getType()),
                        actualDate,
                        AppUtils.getPluralString(R.plurals.prefs_time_reminder_days_after, days, days));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppUtils.getContext(), createChannel())
                .setContentTitle(notifTitle)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message)) // make notification expandable
                .setSmallIcon(R.drawable.icon_notification_simple)
                .setLargeIcon(viewToBitmap(icon))
                .setWhen(calendar.getTimeInMillis() + days) // new date to keep order of transactions
                .setContentIntent(intent)
                .setAutoCancel(true);   // finish notification activity when pressed

        // Templates not due today get Tomorrow and Add now buttons; each broadcasts back here with
        // the notification id, the transaction id and a WorkerScheduledTransaction action ordinal.
        if (transaction.isTemplate() && relativeDay != DateUtils.RelativeDay.TODAY) {
            String tomorrow = AppUtils.getStringOrNull(R.string.menu_tomorrow);
            String addNow = AppUtils.getStringOrNull(R.string.menu_add_now);

            Intent nextDayIntent = new Intent(AppUtils.getContext(), ReceiverNotifications.class); // explicit broadcast
            NotificationType nextDayType = NotificationType.MSG_TRANSACTION_SCHEDULED_ACTION;
            nextDayIntent.putExtra("eNotify", nextDayType.ordinal());
            nextDayIntent.putExtra("id_not", idMessage);
            nextDayIntent.putExtra("tr_id", transaction.getTransactionId());
            nextDayIntent.putExtra("tr_act", WorkerScheduledTransaction.Action.SNOOZE.ordinal());
            nextDayIntent.setAction(WorkerScheduledTransaction.Action.SNOOZE.name());

            Intent addNowIntent = new Intent(AppUtils.getContext(), ReceiverNotifications.class); // explicit broadcast
            NotificationType addNowType = NotificationType.MSG_TRANSACTION_SCHEDULED_ACTION;
            addNowIntent.putExtra("eNotify", addNowType.ordinal());
            addNowIntent.putExtra("id_not", idMessage);
            addNowIntent.putExtra("tr_id", transaction.getTransactionId());
            addNowIntent.putExtra("tr_act", WorkerScheduledTransaction.Action.ADD_NOW.ordinal());
            addNowIntent.setAction(WorkerScheduledTransaction.Action.ADD_NOW.name());

            // PendingIntent matching ignores extras. The actions keep the button intents apart from
            // a transaction alarm whose request code equals idMessage+1 or idMessage+2.
            intent = PendingIntent.getBroadcast(
                    AppUtils.getContext(),
                    idMessage + 1,
                    nextDayIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder = builder.addAction(R.drawable.toolbar_snooze, tomorrow, intent);

            intent = PendingIntent.getBroadcast(
                    AppUtils.getContext(),
                    idMessage + 2,
                    addNowIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder = builder.addAction(R.drawable.toolbar_apply, addNow, intent);
        }

        Notification notification = builder.build();

        NotificationManagerCompat.from(context).notify(idMessage, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A missing extra falls back to the add-transactions reminder. An ordinal outside the
            // enum throws ArrayIndexOutOfBoundsException, which the outer catch swallows, so that
            // broadcast is dropped.
            NotificationType eType = NotificationType.values()[intent.getIntExtra("eNotify", NotificationType.REMEMBER_TO_ADD_TRANSACTIONS_REMINDER.ordinal())];
            switch (eType) {
                case REMEMBER_TO_ADD_TRANSACTIONS_REMINDER:
                    // The alarm can fire while either setting is off; only this check decides
                    // whether the reminder is shown.
                    if (TypefaceManager.isFlagSet(AppSettings.Flag.NOTIFICATIONS)
                            && AppFlow.getSession().isNotificationsEnabled()) {
                        showAddTransactionsReminder(context);
                    }
                    break;
                // Sales alarm broadcasts reach this branch and lead to no further work.
                case MSG_CHECK_SALES_NOTIFICATION:
                case MSG_CHECK_SALES_ALARM:
                    break;
                case MSG_ALARM_TRANSACTION_REMINDER: {
                    // The alarm only hands the id to a worker with PROCESS; when the extra is
                    // missing, the id is 0.
                    long transactionId = intent.getLongExtra("tr_id", 0);
                    WorkerScheduledTransaction.enqueue(transactionId, WorkerScheduledTransaction.Action.PROCESS);
                    break;
                }
                case MSG_TRANSACTION_SCHEDULED_ACTION: {
                    // Auto-cancel covers only taps on the notification body, so the notification
                    // that held the button is removed here using the id it carried.
                    cancelNotification(context, intent.getIntExtra("id_not", -1));
                    long transactionId = intent.getLongExtra("tr_id", 0);
                    WorkerScheduledTransaction.Action action = WorkerScheduledTransaction.Action.values()[
                            intent.getIntExtra("tr_act", WorkerScheduledTransaction.Action.OPEN.ordinal())];
                    WorkerScheduledTransaction.enqueue(transactionId, action);
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }
}
