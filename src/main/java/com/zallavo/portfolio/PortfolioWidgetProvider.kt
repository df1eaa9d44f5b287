package com.zallavo.portfolio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.zallavo.portfolio.data.db.AppDatabase
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Home-screen widget showing the latest daily snapshot's total and when it was taken; a tap opens
 * the app.
 */
class PortfolioWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        refresh(context)
    }

    companion object {
        private val scope = MainScope()

        /** Redraws every placed widget from the latest snapshot; the database read runs in a coroutine. */
        fun refresh(context: Context) {
            val appContext = context.applicationContext
            scope.launch {
                val snapshot = AppDatabase.getInstance(appContext).dailySnapshotDao().getLatest()
                val views = RemoteViews(appContext.packageName, R.layout.widget_portfolio)
                views.setTextViewText(R.id.widget_title, appContext.getString(R.string.widget_name))
                // Until the first snapshot exists the layout's own placeholder text stays.
                if (snapshot != null) {
                    views.setTextViewText(R.id.widget_total, NumberFormat.getCurrencyInstance(Locale.US).format(snapshot.totalUsd))
                    views.setTextViewText(
                        R.id.widget_times,
                        "Updated " + SimpleDateFormat("MMM d, h:mm a", Locale.US).format(Date(snapshot.timestamp))
                    )
                }
                val openApp = PendingIntent.getActivity(
                    appContext, 0,
                    Intent(appContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                views.setOnClickPendingIntent(R.id.widget_root, openApp)
                val manager = AppWidgetManager.getInstance(appContext)
                manager.updateAppWidget(
                    manager.getAppWidgetIds(ComponentName(appContext, PortfolioWidgetProvider::class.java)),
                    views
                )
            }
        }
    }
}
