/*
 * Home-screen widget with one button that opens ActivityNewTransaction with the expense type
 * ordinal under "type". onUpdate rebuilds and pushes the RemoteViews for every id the system
 * passes in. The enable, disable and delete callbacks only call the platform defaults, so nothing
 * is kept between updates.
 */
package org.bravidor.moneyiq;

import app.account.Transaction;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetExpense_1x1 extends AppWidgetProvider {
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_expense_1x1);
        Intent intent = new Intent(context, ActivityNewTransaction.class);
        intent.putExtra("type", Transaction.TransactionType.EXPENSE.ordinal());
        // appWidgetId as the request code gives each placed copy of the widget its own
        // PendingIntent; the intent never changes, so reusing a match without FLAG_UPDATE_CURRENT
        // loses nothing.
        views.setOnClickPendingIntent(R.id.action_expense, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }
}
