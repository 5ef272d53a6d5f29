/*
 * Helpers that start the app under Robolectric the way a device does, and move the main thread
 * forward. A test first installs the manifest's content providers, then launches the launcher
 * activity, and idles the main looper after each step. firstStart chains these with clicking
 * ACCEPT on the welcome page. findByText searches only views that are on screen, so hidden pages
 * never match.
 */
package org.bravidor.moneyiq;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part of a start under Robolectric, for the start and the tests. */
public final class AppHost {
    /**
     * Only static helpers, so the class is never instantiated.
     */
    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the manifest's content providers, as the host does before the app runs (androidx.startup starts WorkManager). */
    public static void installProviders() throws Exception {
        Context context = context();
        // Each provider listed in the package info is loaded by class name and created with its
        // manifest info.
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** Starts the launcher's activity from its MAIN/LAUNCHER intent, with the given extras, and lets the main thread run. */
    public static ActivityController<ActivityApplicationIQ> launch(Intent extras) {
        // The intent is the one the launcher would send. With null extras it is used unchanged.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        if (extras != null) {
            launch.putExtras(extras);
        }
        // setup runs the activity through create, start and resume before the queue is idled.
        ActivityController<ActivityApplicationIQ> controller = Robolectric.buildActivity(ActivityApplicationIQ.class, launch).setup();
        idle();
        return controller;
    }

    /** Runs the main thread's queue, delayed tasks included (the splash waits a second). */
    public static void idle() {
        // The clock moves forward three seconds and every task due by then runs. A task posted
        // with a longer delay would still be waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The first start: the welcome page, accepted as the user does. */
    public static ActivityController<ActivityApplicationIQ> firstStart() throws Exception {
        installProviders();
        ActivityController<ActivityApplicationIQ> controller = launch(null);
        // findByText returns null when the welcome page is not shown, so a start without it fails
        // here.
        findByText(controller.get().getWindow().getDecorView(), "ACCEPT").performClick();
        idle();
        return controller;
    }

    /** The shown view whose text is the given one, or null. */
    public static View findByText(View view, String text) {
        // A hidden view ends the search for its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares the text's characters, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The search is depth-first in child order, and the first match wins.
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
