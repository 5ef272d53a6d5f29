/*
 * On any broadcast it receives, sets the sales alarms and the daily add-transactions reminder
 * again through ReceiverNotifications, ignoring the intent's contents.
 */
package org.bravidor.moneyiq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverBootUp extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReceiverNotifications.scheduleSalesAlarms(context, true);
        ReceiverNotifications.scheduleTransactionsReminder(context, true);
    }
}
