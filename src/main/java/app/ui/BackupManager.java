/*
 * Stores app data in the private "DataPreferences" store by passing the work to registered
 * Listener objects. The first register call creates one instance, which subscribes itself to
 * AppUtils and ListenerRegistry. restore checks the stored version, then runs every listener
 * through a start pass, a read pass and an end pass in registration order, and ends with save.
 * save rewrites the whole store only after markDirty has set the shared pendingWrite flag, so a
 * restore on its own writes nothing unless something marked the data dirty.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BackupManager implements ListenerRegistry.Listener, AppUtils.Callback {
    /**
     * Registration order, which both restore and save follow when visiting listeners.
     */
    private static final List listeners;
    private static BackupManager instance;
    /**
     * Set by markDirty and cleared right after commit in save; it stays set while no listeners are
     * registered, because save returns early in that case.
     */
    private static boolean pendingWrite;

    private BackupManager() {
        AppUtils.addListener(this);
        ListenerRegistry.addListener(this);
    }

    public static void register(Listener listener) {
        if (instance == null) {
            instance = new BackupManager();
        }
        // Removing first means each listener is held at most once, and a listener that registers
        // again moves to the end.
        listeners.remove(listener);
        listeners.add(listener);
    }

    public static void restore() {
        if (listeners.isEmpty()) {
            return;
        }
        Context context = AppUtils.getContext();
        SharedPreferences prefs = context.getSharedPreferences("DataPreferences", Context.MODE_PRIVATE);
        int version = prefs.getInt("DataPreferencesVersion", 0);
        // A missing version key reads as 0, so a store with no version passes this check just as
        // version 1 does.
        if (version > 1) {
            AppUtils.showToast("Unsupported backup version!", true);
        } else {
            // Every listener gets onRestoreStart before any readFrom runs, and all reads finish
            // before any onRestoreEnd.
            Iterator iterator = listeners.iterator();

            Listener listener;
            while (iterator.hasNext()) {
                listener = (Listener) iterator.next();
                listener.onRestoreStart();
            }

            iterator = listeners.iterator();

            while (iterator.hasNext()) {
                listener = (Listener) iterator.next();
                listener.readFrom(prefs);
            }

            iterator = listeners.iterator();

            while (iterator.hasNext()) {
                listener = (Listener) iterator.next();
                listener.onRestoreEnd();
            }

            save();
        }
    }

    public static void save() {
        if (!listeners.isEmpty()) {
            if (pendingWrite) {
                Context context = AppUtils.getContext();
                SharedPreferences prefs = context.getSharedPreferences("DataPreferences", Context.MODE_PRIVATE);
                Editor editor = prefs.edit();
                // Clearing drops keys that no current listener writes, so the store ends up
                // holding only the version key plus what this pass writes.
                editor.clear();
                editor.putInt("DataPreferencesVersion", 1);
                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    Listener listener = (Listener) iterator.next();
                    listener.writeTo(editor);
                }

                // commit writes synchronously; its boolean result is ignored, and the flag is
                // cleared either way.
                editor.commit();
                pendingWrite = false;
            }
        }
    }

    public static void markDirty() {
        pendingWrite = true;
    }

    @Override
    public void onNotify(boolean foreground) {
    }

    static {
        listeners = new ArrayList();
    }

    public interface Listener {
        void onRestoreStart();

        void onRestoreEnd();

        void readFrom(SharedPreferences prefs);

        void writeTo(Editor editor);
    }
}
