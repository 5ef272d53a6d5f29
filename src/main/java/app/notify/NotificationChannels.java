/*
 * Builds an Android notification channel from an id, display name and importance level, unchanged.
 */
package app.notify;

import android.app.NotificationChannel;

/***
 * Notification Channel 객체를 생성
 */
public abstract class NotificationChannels {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        // The channel is only constructed here, so it takes effect once registered with the
        // notification manager.
        return new NotificationChannel(id, name, importance);
    }
}
