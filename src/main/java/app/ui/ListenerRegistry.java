/*
 * Holds a static list of listeners, adding each at most once; a repeat add moves it to the end.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public abstract class ListenerRegistry {
    private static List listeners = new ArrayList();

    public static void addListener(Listener listener) {
        listeners.remove(listener);
        listeners.add(listener);
    }

    public static interface Listener {
    }

}
