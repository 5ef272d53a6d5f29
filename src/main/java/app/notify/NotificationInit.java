/*
 * Holds a single static hook, init, whose body is empty, so calling it changes nothing.
 */
package app.notify;

/**
 * Called before a notification channel is created. Channels need no shared setup here: each one is
 * made on demand by NotificationChannels.createChannel.
 */
public abstract class NotificationInit {
    public static void init() {
    }
}
