/*
 * Home-screen widget with three buttons: one opens ActivityApplicationIQ, and the other two open
 * ActivityNewTransaction with the income or expense type ordinal under "type". onUpdate wires the
 * buttons for every widget id it receives and pushes the views. The other lifecycle callbacks only
 * defer to the platform, so no state is kept.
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
public class WidgetIncomeAppExpense_2x1 extends AppWidgetProvider {
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_income_app_expense_2x1);
        // Request code 0 and an extras-free intent are shared by every copy of this widget, since
        // each copy opens the same screen in the same way.
        views.setOnClickPendingIntent(
                R.id.action_app,
                PendingIntent.getActivity(context, 0, new Intent(context, ActivityApplicationIQ.class), PendingIntent.FLAG_IMMUTABLE));
        Intent intent = new Intent(context, ActivityNewTransaction.class);
        // Both transaction intents use appWidgetId as the request code and target the same
        // activity. Matching ignores extras, so the differing actions are what stop the expense
        // call from getting back the income PendingIntent; otherwise both buttons would open an
        // income entry.
        intent.setAction(Transaction.TransactionType.INCOME.toString());
        intent.putExtra("type", Transaction.TransactionType.INCOME.ordinal());
        views.setOnClickPendingIntent(R.id.action_income, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE));
        intent = new Intent(context, ActivityNewTransaction.class);
        intent.setAction(Transaction.TransactionType.EXPENSE.toString());
        intent.putExtra("type", Transaction.TransactionType.EXPENSE.ordinal());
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
