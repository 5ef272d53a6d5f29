/*
 * Static app-wide helpers keep the application context, the main thread and a Handler made on that
 * thread, and build on them: resource strings and HTML text, toasts, keyboard calls, store links,
 * locale and layout direction, error logging and listener broadcasts. initialize must run on the
 * main thread before anything posts work, because it records that thread and creates the Handler
 * there. setAppContext must run before any resource, toast or log call. Error entries are queued
 * in memory, appended to a file and shown as a long toast. notifyListeners moves every broadcast
 * onto the main thread and makes a calling background thread wait until the listeners have run.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.text.TextUtilsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.account.AppSettings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class AppUtils {
    private static final String brand = Build.BRAND;
    private static final String manufacturer = Build.MANUFACTURER;
    private static final String model = Build.MODEL;
    // Queue of Pair(timestamp in millis, formatted entry) waiting for flushLogs; entries leave it
    // only after a write succeeds.
    private static final List logEntries = new ArrayList();

    // Prefix on every log entry and the name of the log subfolder; replaced by initialize.
    private static String appTag = "DemoStudio";
    private static Handler handler;
    private static Thread uiThread;
    private static Context appContext;
    // Chooses the link scheme in getStoreUri; set by initialize.
    private static Store store = Store.GOOGLE_PLAY;
    // Null means not computed yet; isRtl fills it and onConfigurationChanged resets it.
    private static Boolean rtlCache;

    public interface Callback {
        void onNotify(boolean reset);
    }

    public enum Store {
        GOOGLE_PLAY,
        AMAZON,
        OPERA
    }

    private enum LogLevel {
        DEBUG,
        ERROR,
        WARNING
    }

    // Callbacks run by notifyListeners. Because this is a HashSet, adding the same instance twice
    // registers it once, and iteration order is not the order of adding.
    private static final HashSet<Callback> listeners = new HashSet<>();

    public static void setAppContext(Context context) {
        appContext = context;
    }

    static Context getAppContext() {
        return appContext;
    }

    public static Context getContext() {
        return appContext;
    }

    // Call on the main thread: uiThread becomes the reference for isOnMainThread, and new
    // Handler() binds to the calling thread's Looper, which is where every posted action later
    // runs.
    public static void initialize(String tag, AppSettings settings, Store appStore) {
        uiThread = Thread.currentThread();
        handler = new Handler();
        appTag = tag;

        LayoutHelper.initDpToPxCache();
        store = appStore;
    }

    public static boolean isOnMainThread() {
        return uiThread == Thread.currentThread();
    }

    public static Locale getCurrentLocale() {
        if (isApi24OrLater())
            return getAppResources().getConfiguration().getLocales().get(0);
        else
            return getAppResources().getConfiguration().locale;
    }

    public static Uri getStoreUri(String packageName) {
        String uriBase;
        switch (store) {
            case AMAZON: uriBase = "amzn://apps/android?p="; break;
            default: uriBase = "market://details?id="; break;
        }
        return Uri.parse(uriBase + packageName);
    }

    // Computed once from the default locale, and any direction other than LTR counts as
    // right-to-left.
    public static boolean isRtl() {
        if (rtlCache == null)
            rtlCache = (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) != View.LAYOUT_DIRECTION_LTR);
        return rtlCache;
    }

    // Clearing the cache makes the next isRtl call read the new locale; the dp-to-px cache is
    // rebuilt and the locale from AppSettings.getCurrentFont() is applied again.
    public static void onConfigurationChanged(Configuration newConfig) {
        rtlCache = null;
        LayoutHelper.initDpToPxCache();
        setLocale(getContext(), AppSettings.getCurrentFont());
    }

    // Builds "appTag [tag] msg"; for example, tag Net and msg fail give "DemoStudio [Net] fail". A
    // null tag leaves a single space and a null msg becomes "null". Only ERROR entries are queued,
    // written and toasted, and WARNING is passed on as DEBUG. This method and flushLogs both lock
    // the class, so queuing and writing never overlap.
    private static synchronized void logInternal(LogLevel level, String tag, String msg) {
        final String logEntry = appTag + (tag != null ? " ["+tag+"] " : " ") + (msg != null ? msg : "null");

        switch (level) {
            case WARNING: {
                logInternal(LogLevel.DEBUG, tag, msg);
                break;
            }
            case ERROR: {
                logEntries.add(Pair.create(System.currentTimeMillis(), logEntry));
                flushLogs();
                showToast(logEntry, true);
                break;
            }
        }
    }

    public static void logDebug(String tag, String msg) {
        logInternal(LogLevel.DEBUG, tag, msg);
    }

    @SuppressWarnings("SameParameterValue")
    private static CharSequence trimTrailingNewlines(CharSequence text) {
        // Removes every trailing newline; for example, "Hi" followed by two newline characters
        // becomes "Hi". Empty text is returned as is.
        while (text.length() > 0 && '\n' == text.charAt(text.length() - 1))
            text = text.subSequence(0, text.length() - 1);
        return text;
    }

    // Appends all queued entries to DeveloperLog.txt in an appTag subfolder of the app's external
    // files folder. If the folder can't be created or writing throws IOException, the queue is
    // kept and retried on the next error.
    private static synchronized void flushLogs() {
        if (logEntries.isEmpty()) return;
        final String dir = String.format("%s/%s", getContext().getExternalFilesDir(null), appTag);
        final File dirFile = new File(dir);
        if (!dirFile.exists() && !dirFile.mkdirs())
            return;

        try {
            FileWriter fileWriter = new FileWriter(dir + "/DeveloperLog.txt", true);
            PrintWriter printWriter = new PrintWriter(fileWriter);
            DateFormat format = new DateFormat();

            for (final Object o : logEntries) {
                final Pair p = (Pair)o;
                // Each line is the timestamp in yyyy.MM.dd hh:mm:ss (hh is the 12-hour clock),
                // then " > ", then the entry.
                printWriter.println(String.format("%s > %s",
                        format.format("yyyy.MM.dd hh:mm:ss", new Date((long)((Pair) p).first)),
                        ((Pair) p).second));
            }

            printWriter.close();
            logEntries.clear();
        } catch (IOException ignored) {}
    }

    public static void logError(String tag, String msg) {
        logInternal(LogLevel.ERROR, tag, msg);
    }

    public static String getAppPackageName() {
        return getContext().getPackageName();
    }

    public static Resources getAppResources() {
        return appContext.getResources();
    }

    // Resource id 0 gives the literal "(null)" without a lookup.
    public static String getStringOrNull(int res) {
        return res == 0 ? "(null)" : AppUtils.getAppContext().getResources().getString(res);
    }

    public static String getStringFormatted(int res, Object... args) {
        return res == 0 ? "(null)" : AppUtils.getAppContext().getResources().getString(res, args);
    }

    // Id 0 gives an empty string; otherwise cnt picks the plural form and args fill it.
    public static String getPluralString(int res, int cnt, Object... args) {
        return res == 0 ? "" : AppUtils.getAppContext().getResources().getQuantityString(res, cnt, args);
    }

    public static CharSequence getText(int res) {
        return res == 0 ? "(null)" : AppUtils.getAppContext().getResources().getText(res);
    }

    @SuppressWarnings("SameParameterValue")
    public static CharSequence getHtmlText(int res, Object... args) {
        // String args are HTML-escaped in place, so any markup in them shows as text and the
        // caller's array elements are replaced; args of other types go in unchanged.
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String)
                args[i] = TextUtils.htmlEncode((String)args[i]);
        }
        // The styled resource text is turned into HTML, args are formatted into it, and the result
        // is parsed back to styled text. Newlines the round trip leaves at the end are trimmed.
        return trimTrailingNewlines(Html.fromHtml(String.format(Html.toHtml(new SpannedString(
                AppUtils.getAppContext().getResources().getText(res))), args)));
    }

    @SuppressWarnings("SameParameterValue")
    public static CharSequence getHtmlPluralText(int res, int cnt, Object... args) {
        // Same round trip as getHtmlText, with the plural form chosen by cnt; here args are
        // inserted without HTML escaping.
        return trimTrailingNewlines(Html.fromHtml(String.format(Html.toHtml(new SpannedString(
                AppUtils.getAppContext().getResources().getQuantityText(res, cnt))), args)));
    }

    // Uses v, or else the activity's focused view, and the return value tells whether such a view
    // existed. If there is neither, a new unattached View gives the clearFocus and hide calls a
    // target.
    public static boolean hideKeyboard(Activity activity, View v) {
        if (activity == null) return false;

        if (v == null)
            v = activity.getCurrentFocus();

        final boolean reset = (v != null);
        if (v == null)
            v = new View(activity);

        v.clearFocus();
        ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v.getWindowToken(), 0);
        return reset;
    }

    public static void hideSoftInput(View v) {
        ((InputMethodManager)AppUtils.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showSoftInput(View v) {
        ((InputMethodManager)AppUtils.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(v, 0);
    }

    public static void showToast(final CharSequence text, final boolean longToast) {
        // Goes through runOnUiThreadDelayed with no delay, so the toast shows at once on the main
        // thread and is posted from any other thread.
        runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppUtils.getAppContext(), text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        }, null);
    }

    public static void runOnUiThread(Runnable action) {
        runOnUiThreadDelayed(action, null);
    }

    // A null delay on the main thread runs the action now, synchronously. A null delay from
    // another thread, or a delay of 0, posts it for a later loop turn. Any other value posts it
    // after that many milliseconds. A null action is ignored.
    public static void runOnUiThreadDelayed(final Runnable action, final Long delay) {
        if (action == null) return;
        if (isOnMainThread() && delay == null) {
            action.run();
        } else {
            if (delay != null && delay != 0)
                handler.postDelayed(action, delay);
            else
                handler.post(action);
        }
    }

    public static void postOnUiThread(Runnable action) {
        // Passing 0L rather than null sends the action through the Handler every time, deferring
        // it even when already on the main thread.
        runOnUiThreadDelayed(action, 0L);
    }

    public static void sleep(long ms) {
        // An interrupt ends the sleep early without being rethrown.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {}
    }

    public static boolean startActivitySafely(Context context, Intent intent) {
        // Any exception from startActivity, such as ActivityNotFoundException, gives false instead
        // of propagating.
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    // Returns false and shows nothing when the context does not unwrap to a FragmentActivity.
    public static boolean showDialogFragment(Context context, DialogFragment df, String tag) {
        final FragmentManager fm = ViewStyles.getFragmentManager(context);
        if (fm != null) {
            df.show(fm, tag);
            return true;
        }
        return false;
    }

    public static void addListener(Callback listener) {
        listeners.add(listener);
    }

    // lang is split on underscores: "pt_BR" gives language pt and country BR, three parts add a
    // variant, and one part or more than three use the whole string as the language. Empty or null
    // falls back to the default locale. The configuration is rewritten only when the primary
    // locale differs.
    public static void setLocale(Context context, String lang) {
        final Locale locale;
        if (TextUtils.isEmpty(lang)) {
            locale = Locale.getDefault();
        } else {
            final String[] parts = lang.split("_");
            switch (parts.length) {
                case 2: locale = new Locale(parts[0], parts[1]); break;
                case 3: locale = new Locale(parts[0], parts[1], parts[2]); break;
                default: locale = new Locale(lang); break;
            }
        }

        final Resources res = context.getResources();
        final Configuration conf = res.getConfiguration();
        if (!locale.equals(isApi24OrLater() ? conf.getLocales().get(0) : conf.locale)) {
            final Configuration newConf = new Configuration(conf);
            newConf.locale = locale;
            res.updateConfiguration(newConf, null);
        }
    }

    // Target of the runnable that notifyListeners posts; when it runs on the main thread it takes
    // the direct branch of notifyListeners.
    static void notifyListenersOnUiThread(final boolean reset) {
        notifyListeners(reset);
    }

    public static void refreshListeners() {
        notifyListeners(false);
    }

    // Off the main thread, the caller posts a runnable and waits on the handler's monitor. Posting
    // while holding that monitor means the main-thread side cannot reach notifyAll until wait()
    // releases it, so the wake-up is not missed. On the main thread, every listener runs under the
    // same monitor, then all waiters are released. A call made on the main thread never blocks.
    private static void notifyListeners(final boolean reset) {
        if (!isOnMainThread()) {
            // Blocks until the main thread has notified all listeners.
            synchronized (handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListenersOnUiThread(reset);
                    }
                });
                try { handler.wait(); } catch (InterruptedException ignored) {}
            }
        } else {
            synchronized (handler) {
                for (final Callback listener : listeners) {
                    listener.onNotify(reset);
                }
                handler.notifyAll();
            }
        }
    }

    // Always true, so callers such as whenLaidOut take only their modern branch.
    public static boolean supportsModernListenerRemoval() {
        return true;
    }

    public static boolean supportsAdvancedFeatures() {
        return true;
    }

    public static boolean supportsRippleColor() {
        return true;
    }

    public static boolean isApi24OrLater() {
        return Build.VERSION.SDK_INT >= 24;
    }
}
