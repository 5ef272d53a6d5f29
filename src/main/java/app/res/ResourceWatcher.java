/*
 * Keeps one watcher per activity in a static weak map and, on register, puts a single
 * OnBackPressedCallback on that activity's dispatcher. The callback first lets a non-empty
 * fragment back stack have the press, then asks the Callback. If neither keeps the press, it
 * dispatches the press again with itself turned off, so the press reaches whatever lies behind it.
 */
package app.res;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Watches the Back presses of one activity and lets its Callback keep them. get may run before
 * super.onCreate; register adds the watch, tied to the activity's lifecycle, so it is dropped
 * when the activity is destroyed.
 */
public final class ResourceWatcher {

    public interface Callback {
        /**
         * True keeps the Back press: nothing else sees it. False lets it go on to the fragment
         * back stack and then to the activity's default, which finishes it. It is asked only while
         * the fragment back stack is empty: a page put on that stack is popped first.
         */
        boolean isBackHandled();
    }

    // One watcher per activity; its entry is dropped when the activity is destroyed.
    private static final Map<ComponentActivity, ResourceWatcher> watchers = new WeakHashMap<>();

    private final ComponentActivity activity;
    private OnBackPressedCallback backCallback;

    private ResourceWatcher(ComponentActivity activity) {
        this.activity = activity;
    }

    public static ResourceWatcher get(ComponentActivity activity) {
        // Repeated calls for the same activity return the same watcher, so register calls on it
        // replace each other.
        ResourceWatcher watcher = watchers.get(activity);
        if (watcher == null) {
            watcher = new ResourceWatcher(activity);
            watchers.put(activity, watcher);
            activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(LifecycleOwner owner) {
                    // Removes the entry on destroy instead of waiting for the weak key to be
                    // collected.
                    watchers.remove(activity);
                }
            });
        }
        return watcher;
    }

    /**
     * A second call replaces the earlier callback.
     */
    public void register(final Callback callback) {
        if (backCallback != null) {
            // Removing the old callback first keeps two callbacks from answering the same press.
            backCallback.remove();
        }
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!hasBackStack() && callback.isBackHandled()) {
                    return;
                }
                // Passes the press on: with this callback disabled, the dispatcher hands it to the
                // next enabled callback or to the activity's default.
                OnBackPressedDispatcher dispatcher = activity.getOnBackPressedDispatcher();
                // Without disabling itself first, the nested onBackPressed would land back in this
                // callback and loop.
                setEnabled(false);
                try {
                    dispatcher.onBackPressed();
                } finally {
                    // Enabled again in finally, so the next press is watched even if a later
                    // handler throws.
                    setEnabled(true);
                }
            }
        };
        // With the activity as owner, the dispatcher also drops the callback when the activity is
        // destroyed.
        activity.getOnBackPressedDispatcher().addCallback(activity, backCallback);
    }

    private boolean hasBackStack() {
        // An activity without a fragment manager counts as having no back stack.
        return activity instanceof FragmentActivity
                && ((FragmentActivity) activity).getSupportFragmentManager().getBackStackEntryCount() > 0;
    }
}
