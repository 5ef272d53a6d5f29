/*
 * Two-button home-screen widget: each button opens ActivityNewTransaction, one with the income
 * type ordinal and one with the expense type ordinal under "type". onUpdate sets the click intents
 * for every widget id passed in and pushes the views. The enable, disable and delete callbacks
 * only call the platform defaults, so the widget holds no state.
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
public class WidgetIncomeExpense_2x1 extends AppWidgetProvider {
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_income_expense_2x1);
        Intent intent = new Intent(context, ActivityNewTransaction.class);
        // Both buttons share the request code appWidgetId and the target activity, and matching
        // skips extras, so only these distinct actions give the income and expense buttons
        // separate PendingIntents; without them, the expense button would reuse the income one.
        intent.setAction(Transaction.TransactionType.INCOME.toString());
        intent.putExtra("type", Transaction.TransactionType.INCOME.ordinal());
        views.setOnClickPendingIntent(R.id.action_income, PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE));
        intent = new Intent(context, ActivityNewTransaction.class);
        intent.setAction(Transaction.TransactionType.EXPENSE.toString());
        intent.putExtra("type", Transaction.TransactionType.EXPENSE.ordinal());
        // Using the widget id as the request code keeps each placed copy's intents separate from
        // those of other copies.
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
