/*
 * Runs an Android service that receives alarm and notification intents carrying an integer "msg"
 * code and passes them to a lazily started background HandlerThread. That thread hands the actual
 * work to AppContext.execute. The static schedule methods build PendingIntents that point back at
 * this service and register or cancel AlarmManager alarms. Each uses a fixed or id-derived request
 * code, so calling it again with add=false cancels the same alarm. Transaction reminders can carry
 * Snooze and Add now buttons whose intents return here as msg 5, and most handler cases first poll
 * until ActivityLifecycleHelper reports ready.
 */
package org.bravidor.moneyiq;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Pair;
import android.view.View;

import java.util.Calendar;

import org.bravidor.moneyiq.a.AccountUtils;
import org.bravidor.moneyiq.a.ActivityLifecycleHelper;
import org.bravidor.moneyiq.a.Account;
import org.bravidor.moneyiq.a.AppSettings;
import org.bravidor.moneyiq.a.DayFormatter;
import org.bravidor.moneyiq.a.Period;
import org.bravidor.moneyiq.a.Settings;
import org.bravidor.moneyiq.a.TextFormatter;
import org.bravidor.moneyiq.a.Transaction;
import org.bravidor.moneyiq.b.AppContext;
import org.bravidor.moneyiq.b.DateUtils;
import org.bravidor.moneyiq.b.Dimens;
import org.bravidor.moneyiq.views.account.AccountViews;

public class Service1Money extends Service {

    /**
     * Renders a view that has already been measured into a new ARGB bitmap of its measured size.
     * It lays the view out at the origin first so draw() has valid bounds; an unmeasured view
     * gives a zero size, which Bitmap.createBitmap rejects.
     */
    public static Bitmap captureView(View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.layout(0, 0, width, height);
        view.draw(c);
        return bitmap;
    }
    /**
     * Created together with handler in getHandler(), so onDestroy checks only handler before
     * quitting this looper.
     */
    private Looper looper;
    private ServiceHandler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Drops queued messages before quitting the looper so the background thread ends
            // without running leftover work.
            handler.removeCallbacksAndMessages(null);
            looper.quit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Codes: 2 daily summary, 3 weekly slot, 4 transaction reminder, 5 notification
            // button, 6 daily premium job. A missing extra gives -1 and matches no case.
            int msg = intent.getIntExtra("msg", -1);
            switch (msg) {
                case 2:
                case 3:
                case 6:
                    getHandler().sendEmptyMessage(msg);
                    break;
                case 4: {
                    Message m = Message.obtain();
                    m.what = msg;
                    // The id is boxed into a Long here because handleMessage casts obj back to
                    // Long; a missing extra becomes 0.
                    m.obj = intent.getLongExtra("tr_id", 0L);
                    getHandler().sendMessage(m);
                  } break;
                case 5: {
                    // Dismisses the notification whose button was tapped; its id travels in
                    // "id_not", set by showTransactionNotification.
                    try {
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("id_not", -1));
                    } catch (Exception e) {
                        // ignored
                    }
                    Message m = Message.obtain();
                    m.what = msg;
                    // The action is decoded by ordinal, so it must match the
                    // ReminderAction.ordinal() written by the sender; without the extra it falls
                    // back to OPEN.
                    m.obj = Pair.create(
                            intent.getLongExtra("tr_id", 0L),
                            ReminderAction.values()[intent.getIntExtra("tr_scheduled_action",ReminderAction.OPEN.ordinal())]);
                    getHandler().sendMessage(m);
                  }  break;
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which the null
        // check above skips.
        return START_STICKY;
    }

    /**
     * Sets or cancels one repeating weekly alarm that sends msg 3. The request code id is what
     * tells the weekly alarms apart, because PendingIntent equality ignores extras. Example:
     * called on a Thursday at 15:00 with WEDNESDAY and 20, the calendar lands on this week's
     * Wednesday 20:00, which is already past. The loop adds 7 days, and the alarm then repeats
     * every 604800000 ms (7 days).
     */
    private static void scheduleWeekly(AlarmManager am, Context ctx, boolean add, int id, int day, int hour) {
        Intent i = new Intent(ctx, Service1Money.class);
        i.putExtra("msg", 3);
        PendingIntent pi = PendingIntent.getService(ctx, id, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (add) {
            Calendar cc = Calendar.getInstance();
            cc.setTimeInMillis(System.currentTimeMillis());
            cc.set(Calendar.DAY_OF_WEEK, day);
            cc.set(Calendar.HOUR_OF_DAY, hour);
            cc.set(Calendar.MINUTE, 0);
            cc.set(Calendar.SECOND, 0);
            // Moves the first trigger forward a week at a time until it is not before
            // DateUtils.now(), so the alarm does not fire at once for an already passed slot.
            while (cc.getTimeInMillis() < DateUtils.now()) {
                cc.add(Calendar.DAY_OF_MONTH, 7);
            }
            am.setRepeating(AlarmManager.RTC_WAKEUP, cc.getTimeInMillis(), 604800000L, pi);
        } else {
            am.cancel(pi);
        }
    }

    public static void scheduleWeeklyReminders(Context ctx, boolean add) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Three weekly slots, using request codes 1, 3 and 4: Wednesday 20:00, Thursday 12:00 and
        // Saturday 12:00. Codes 2 and 5 are taken by the daily summary and daily premium alarms.
        scheduleWeekly(am, ctx, add, 1, Calendar.WEDNESDAY, 20);
        scheduleWeekly(am, ctx, add, 3, Calendar.THURSDAY, 12);
        scheduleWeekly(am, ctx, add, 4, Calendar.SATURDAY, 12);
    }

    /**
     * One-shot alarm at noon of dateFrom's day that sends msg 4. When adding, it returns without
     * setting anything if that noon is before DateUtils.now(). Example: dateFrom is 09:00 today;
     * at 10:00 the alarm goes to noon today, but at 13:00 nothing is scheduled. Cancelling skips
     * the time check, so add=false always reaches am.cancel.
     */
    public static void scheduleTransaction(Context ctx, Transaction tr, long dateFrom, boolean add) {
        if (add) {
            Calendar cc = Calendar.getInstance();
            cc.setTimeInMillis(dateFrom);
            cc.set(Calendar.HOUR_OF_DAY, 12);
            cc.set(Calendar.MINUTE, 0);
            cc.set(Calendar.SECOND, 0);
            dateFrom = cc.getTimeInMillis();
            if (dateFrom < DateUtils.now()) {
                return;
            }
        }
        // Scheduled instances use their base id, so every instance of one series shares one alarm.
        // For a Long, hashCode() is (int)(value ^ (value >>> 32)), and that value is the request
        // code below.
        Long id = tr.isScheduled() ? tr.getBaseId() : tr.getId();
        Intent i = new Intent(ctx, Service1Money.class);
        i.putExtra("msg", 4);
        i.putExtra("tr_id", id);
        PendingIntent pi = PendingIntent.getService(ctx, id.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (add) {
            am.set(AlarmManager.RTC_WAKEUP, dateFrom, pi);
        } else {
            am.cancel(pi);
        }
    }

    /**
     * Daily alarm sending msg 2 at 20:00 with request code 2, repeating every 86400000 ms.
     * Example: called at 21:00, today's 20:00 is past, so the first trigger is tomorrow at 20:00.
     */
    public static void scheduleDailySummary(Context ctx, boolean add) {
        Intent i = new Intent(ctx, Service1Money.class);
        i.putExtra("msg", 2);
        PendingIntent pi = PendingIntent.getService(ctx, 2, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (add) {
            Calendar cc = Calendar.getInstance();
            cc.setTimeInMillis(System.currentTimeMillis());
            cc.set(Calendar.HOUR_OF_DAY, 20);
            cc.set(Calendar.MINUTE, 0);
            cc.set(Calendar.SECOND, 0);
            while (cc.getTimeInMillis() < DateUtils.now()) {
                cc.add(Calendar.DAY_OF_MONTH, 1);
            }
            am.setRepeating(AlarmManager.RTC_WAKEUP, cc.getTimeInMillis(), 86400000L, pi);
        } else {
            am.cancel(pi);
        }
    }

    /**
     * Same timing as the daily summary but sends msg 6. The separate request code 5 keeps it a
     * distinct PendingIntent, since intents differing only in extras would otherwise match.
     */
    public static void scheduleDailyPremium(Context ctx, boolean add) {
        Intent i = new Intent(ctx, Service1Money.class);
        i.putExtra("msg", 6);
        PendingIntent pi = PendingIntent.getService(ctx, 5, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (add) {
            Calendar cc = Calendar.getInstance();
            cc.setTimeInMillis(System.currentTimeMillis());
            cc.set(Calendar.HOUR_OF_DAY, 20);
            cc.set(Calendar.MINUTE, 0);
            cc.set(Calendar.SECOND, 0);
            while (cc.getTimeInMillis() < DateUtils.now()) {
                cc.add(Calendar.DAY_OF_MONTH, 1);
            }
            am.setRepeating(AlarmManager.RTC_WAKEUP, cc.getTimeInMillis(), 86400000L, pi);
        } else {
            am.cancel(pi);
        }
    }

    /**
     * Builds and posts the reminder for one transaction. The id is both the notification id and
     * the base for the PendingIntent request codes (id, id+1, id+2). A null transaction posts
     * nothing.
     */
    private void showTransactionNotification(Transaction tr, int id) {
        if (tr == null) return;
        Account ac = tr.getAccount();
        String acs = ac == null ? "" : ac.getName();
        // Walks the getLinked() chain and appends each linked account name, so a chain of accounts
        // A, B and C shows "A, B, C". Linked accounts are dereferenced without a null check.
        if (tr.hasLinked()) {
            StringBuilder sb = new StringBuilder(acs);
            Transaction _tr = tr;
            // the last linked account is the one shown in the icon below
            while ((_tr = _tr.getLinked()) != null) {
                ac = _tr.getAccount();
                sb.append(", ").append(ac.getName());
            }
            acs = sb.toString();
        }
        String s = TextFormatter.formatAmount(AppSettings.getAmount(tr), AppSettings.getCurrency(tr), false);

        // The view is measured to a 40dp square because captureView sizes its bitmap from the
        // measured width and height.
        AccountViews.AccountItemView aiv = new AccountViews.AccountItemView(AppContext.getContext());
        aiv.measure(View.MeasureSpec.makeMeasureSpec(Dimens.dp[40], View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Dimens.dp[40], View.MeasureSpec.EXACTLY));
        if (ac != null) {
            aiv.setIcon(AccountUtils.getIcon(ac), ac.getColor(), ac.getIconStyle());
        }

        long today = DateUtils.now();
        long d = tr.getDate();
        DateUtils.DayRelation dr = DateUtils.getDayRelation(d);
        // Today or tomorrow uses the short text; any other day relation uses the long text with a
        // day count appended.
        boolean soon = dr == DateUtils.DayRelation.TODAY || dr == DateUtils.DayRelation.TOMORROW;
        String ds = DateUtils.formatDate(tr.getDate(), DateUtils.DateStyle.MEDIUM);
        // Ceiling division of the millisecond gap into days. Example: a 36-hour gap gives
        // (129600000 + 86399999) / 86400000 = 2.
        int days = (int) ((d - today + 86400000L - 1) / 86400000L);
        String text = soon ?
                AppContext.formatString(R.string.transaction_reminder_content, acs, s, AppContext.formatString(R.string.transaction_date, DayFormatter.formatDay(tr.getDate()), ds)) :
                AppContext.formatString(R.string.transaction_reminder_content_long, acs, s, AppContext.formatString(R.string.transaction_date, DayFormatter.formatDay(tr.getDate()), ds), AppContext.getQuantityString(R.plurals.prefs_time_reminder_days_after, days, days));

        Calendar cc = Calendar.getInstance();
        cc.setTimeInMillis(today);
        cc.set(Calendar.HOUR_OF_DAY, 12);
        cc.set(Calendar.MINUTE, 0);
        cc.set(Calendar.SECOND, 0);
        // Tapping the notification opens the main activity in a fresh cleared task and passes both
        // the transaction id and its base id.
        Intent ai = new Intent(AppContext.getContext(), ActivityMoneyIQ.class);
        ai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ai.putExtra("tr_id", tr.getId());
        ai.putExtra("tr_base_id", tr.getBaseId());
        NotificationCompat.Builder b = new NotificationCompat.Builder(AppContext.getContext(), getChannelId())
                .setContentTitle(AppContext.getString(R.string.transaction_scheduled))
                .setColor(-15044131)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.icon_notification_simple)
                .setLargeIcon(captureView(aiv))
                .setWhen(cc.getTimeInMillis() + days)
                .setContentIntent(PendingIntent.getActivity(AppContext.getContext(), id, ai, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true);
        // Buttons appear only for scheduled transactions not due today. Both return to this
        // service as msg 5 with a ReminderAction ordinal. Their request codes id+1 and id+2, plus
        // distinct actions, keep the two PendingIntents separate from each other.
        if (tr.isScheduled() && dr != DateUtils.DayRelation.TODAY) {
            Intent i = new Intent(AppContext.getContext(), Service1Money.class);
            i.putExtra("msg", 5);
            i.putExtra("id_not", id);
            i.putExtra("tr_id", tr.getId());
            i.putExtra("tr_scheduled_action", ReminderAction.SNOOZE.ordinal());
            i.setAction(ReminderAction.SNOOZE.name());
            Intent i2 = new Intent(AppContext.getContext(), Service1Money.class);
            i2.putExtra("id_not", id);
            i2.putExtra("msg", 5);
            i2.putExtra("tr_id", tr.getId());
            i2.putExtra("tr_scheduled_action", ReminderAction.ADD_NOW.ordinal());
            i2.setAction(ReminderAction.ADD_NOW.name());
            b.addAction(R.drawable.ic_date_reminder_snooze, AppContext.getString(R.string.menu_tomorrow), PendingIntent.getService(AppContext.getContext(), id + 1, i, PendingIntent.FLAG_UPDATE_CURRENT))
                    .addAction(R.drawable.ic_apply, AppContext.getString(R.string.menu_add_now), PendingIntent.getService(AppContext.getContext(), id + 2, i2, PendingIntent.FLAG_UPDATE_CURRENT));   
        }
        NotificationManagerCompat.from(this).notify(id, b.build());
    }

    /**
     * Passed between intents by ordinal, so reordering these constants changes what already posted
     * buttons do.
     */
    public enum ReminderAction {
        OPEN, SNOOZE, ADD_NOW
    }

    /**
     * Posts the premium sale notification under fixed id 1. When no sale is active the percent is
     * 0 and the generic sale text is used instead of the one with the number.
     */
    private void showPremiumNotification() {
        String title = AppContext.formatString(R.string.prefs_general_currency_default_value, AppContext.getString(R.string.app_name), AppContext.getString(R.string.prefs_premium_feature_sale));
        int percent = !ActivityLifecycleHelper.hasSale() ? 0 : ActivityLifecycleHelper.getSale().getDiscount();
        String text = percent == 0 ? AppContext.getString(R.string.prefs_premium_sale) : AppContext.formatString(R.string.prefs_premium_sale_n, percent);
        Intent i = new Intent(AppContext.getContext(), ActivityPremium.class);
        Notification n = new NotificationCompat.Builder(AppContext.getContext(), getChannelId())
                .setContentIntent(PendingIntent.getActivity(AppContext.getContext(), 0, i, 0))
                .setColor(-15044131)
                .setLargeIcon(BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.icon_notification_simple)
                .setWhen(DateUtils.now())
                .setAutoCancel(true)
                .setContentTitle(title).setContentText(text)
                .build()
                ;
        NotificationManagerCompat.from(this).notify(1, n);
    }

    /**
     * Posts the daily reminder notification under fixed id 2, opening the main activity when
     * tapped.
     */
    private void showGeneralNotification() {
        String title = AppContext.getString(R.string.app_name);
        String text = AppContext.getString(R.string.transaction_notification);
        Intent i = new Intent(AppContext.getContext(), ActivityMoneyIQ.class);
        Notification n = new NotificationCompat.Builder(AppContext.getContext(), getChannelId())
                .setContentIntent(PendingIntent.getActivity(AppContext.getContext(), 0, i, 0))
                .setColor(-15044131)
                .setLargeIcon(BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.icon_notification_simple)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title).setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .build();
        NotificationManagerCompat.from(this).notify(2, n);
    }

    /**
     * On API 26 and above, creates the channel on every call before returning its id, since
     * notifications there need an existing channel; re-creating an existing channel id is allowed.
     * Older versions just return the same id string.
     */
    public static String getChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "1Money";
            NotificationManager n = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel(id, AppContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            n.createNotificationChannel(ch);
            return id;
        } else {
            return "1Money";
        }
    }

    /**
     * Starts a background-priority HandlerThread on first use and keeps its looper for onDestroy.
     * It is only called from onStartCommand, which runs on the main thread.
     */
    ServiceHandler getHandler() {
        if (handler == null) {
            HandlerThread t = new HandlerThread(Service1Money.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
            t.start();
            looper = t.getLooper();
            handler = new ServiceHandler(looper);
        }
        return handler;
    }

    /**
     * Runs on the HandlerThread, so a blocking wait in one message delays every message queued
     * behind it.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Polls every 100 ms until ActivityLifecycleHelper.isReady() is true, blocking this thread
         * meanwhile. Case 2 is the only case that skips it.
         */
        private void waitUntilReady() {
            while (!ActivityLifecycleHelper.isReady()) {
                AppContext.sleep(100L);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            Runnable r;
            switch (msg.what) {
                // Premium users have the weekly alarms cancelled, so they stop firing. Other users
                // get the sale notification only while a sale is active and notifications are
                // enabled. Exceptions are swallowed so a failure cannot break the handler.
                case 3:
                    waitUntilReady();
                    r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (ActivityLifecycleHelper.isPremium()) {
                                    Service1Money.scheduleWeeklyReminders(AppContext.getContext(), false);
                                } else if (!ActivityLifecycleHelper.isPremium() && ActivityLifecycleHelper.getSale().isActive() && Settings.isEnabled(Settings.SettingKey.NOTIFICATIONS)) {
                                    showPremiumNotification();
                                }
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    };
                    AppContext.execute(r, null);
                    break;
                // Shown only when notifications and the daily reminder preference are both
                // enabled.
                case 2:
                    r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (Settings.isEnabled(Settings.SettingKey.NOTIFICATIONS) && ActivityLifecycleHelper.getPreferences().isDailyReminderEnabled()) {
                                    showGeneralNotification();
                                }
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    };
                    AppContext.execute(r, null);
                    break;
                case 6:
                    waitUntilReady();
                    r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ActivityLifecycleHelper.runScheduledJob(Period.PeriodType.DAILY, 7);
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    };
                    AppContext.execute(r, null);
                    break;
                // The id may belong to a regular transaction, a scheduled one, or a series base
                // id, so several lookups are tried in turn.
                case 4:
                    waitUntilReady();
                    final Long trId = (Long) msg.obj;
                    r = new Runnable() {
                        @Override
                        public void run() {
                            // The active id is cleared before the lookups run.
                            AppSettings.setActiveId((Long)null);
                            Transaction tr = AppSettings.findTransaction(trId);
                            Transaction next = tr == null ? AppSettings.findScheduled(trId) : null;
                            // If no regular transaction was found, or its reminder is DAY_0, it
                            // falls back to the instance found by base id. That instance is kept
                            // only if DateUtils.isUpcoming accepts its date.
                            if (tr == null || tr.getReminder() == Transaction.DayStatus.DAY_0) {
                                if (next == null) {
                                    next = AppSettings.findByBaseId(trId);
                                }
                                if (next != null && !DateUtils.isUpcoming(next.getDate())) {
                                    next = null;
                                }
                            }
                            // Nothing is shown or rescheduled when neither lookup found a
                            // transaction.
                            if (tr != null || next != null) {
                                if (Settings.isEnabled(Settings.SettingKey.NOTIFICATIONS)) {
                                    // The id's hashCode matches the alarm's request code, so each
                                    // series replaces its own earlier notification.
                                    showTransactionNotification(next == null ? tr : next, trId.hashCode());
                                }
                                if (tr != null && tr.getRepeatType() != Transaction.RepeatType.NONE) {
                                    // Repeating transactions schedule their next reminder at the
                                    // next date minus the reminder offset, which keeps the chain
                                    // of one-shot alarms going.
                                    scheduleTransaction(AppContext.getContext(), tr, tr.getNextDate() - Transaction.getReminderOffset(tr.getReminder()), true);
                                }
                            }
                        }
                    };
                    AppContext.execute(r, null);
                    break;
                case 5:
                    waitUntilReady();
                    // msg.obj was built as this Pair in onStartCommand case 5.
                    final Pair<Long, ReminderAction> action = (Pair<Long, ReminderAction>) msg.obj;
                    r = new Runnable() {
                        @Override
                        public void run() {
                            // OPEN matches neither case and only clears the active id.
                            Transaction tr = AppSettings.findScheduled(action.first);
                            if (tr != null) {
                                switch (action.second) {
                                    case SNOOZE:
                                        // Snooze adds 24 hours, which scheduleTransaction then
                                        // moves to noon of that day. Example: snoozing at 15:00
                                        // sets the alarm for noon tomorrow.
                                        scheduleTransaction(AppContext.getContext(), tr, DateUtils.now() + 86400000L, true);
                                        break;
                                    case ADD_NOW:
                                        AppSettings.addNow(tr);
                                        break;
                                }
                            }
                            AppSettings.setActiveId((Long)null);
                        }
                    };
                    AppContext.execute(r, null);
                    break;
            }
        }
    }
}
