/*
 * Checks, under Robolectric, when ChangeNotifier posts a change notification and what the home
 * screen widget shows. The notification test feeds totals in sequence to one AppSettings and
 * inspects the shadow NotificationManager. The widget test empties the shared database's daily
 * snapshots, creates a widget and runs the main looper until it redraws.
 */
package com.zallavo.portfolio

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zallavo.portfolio.data.AppSettings
import com.zallavo.portfolio.data.db.AppDatabase
import com.zallavo.portfolio.data.model.DailySnapshot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NotificationWidgetTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Test fun notifiesOnlyWhenOnAndTheMoveReachesTheThreshold() {
        val settings = AppSettings(ctx).apply { notificationThresholdPercent = 5f }
        val posted = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The first total has nothing to compare with, so no notification can follow from it.
        ChangeNotifier.notifyIfChanged(ctx, settings, 1000.0) // no earlier total
        ChangeNotifier.notifyIfChanged(ctx, settings, 1040.0) // +4 %
        assertEquals(0, posted.allNotifications.size)
        assertEquals(1040f, settings.lastKnownTotal)

        // Against the stored 1040, 936 is (936 - 1040) / 1040 = -10 %, beyond the 5 % threshold,
        // so exactly one notification is posted.
        ChangeNotifier.notifyIfChanged(ctx, settings, 936.0) // -10 %
        val n = posted.allNotifications.single()
        assertEquals("Portfolio down 10.0%", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Total now $936.00", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        settings.notificationsEnabled = false
        // With notifications off nothing is posted, yet the stored total still moves to 2000 for
        // the next comparison.
        ChangeNotifier.notifyIfChanged(ctx, settings, 2000.0)
        assertEquals(1, posted.allNotifications.size)
        assertEquals(2000f, settings.lastKnownTotal)
    }

    @Test fun widgetShowsTheLatestSnapshotAndOpensTheApp() {
        val dao = AppDatabase.getInstance(ctx).dailySnapshotDao()
        // A cutoff later than any real date empties the snapshot table, which getInstance shares
        // with other tests.
        runBlocking { dao.deleteOlderThan("9999-12-31") }
        val manager = shadowOf(AppWidgetManager.getInstance(ctx))
        val view = manager.getViewFor(manager.createWidget(PortfolioWidgetProvider::class.java, R.layout.widget_portfolio))
        val total = view.findViewById<TextView>(R.id.widget_total)!!
        val times = view.findViewById<TextView>(R.id.widget_times)!!
        waitFor { view.hasOnClickListeners() }
        assertEquals("--", total.text.toString()) // no snapshot yet: the layout's text stays

        val taken = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-12-17 15:04")!!.time
        // The widget's time line comes from this timestamp, 15:04 local time, shown as "3:04 PM".
        runBlocking { dao.upsert(DailySnapshot("2024-12-17", 1234.5, 1000.0, 200.0, 34.5, taken)) }
        PortfolioWidgetProvider.refresh(ctx)
        waitFor { total.text.toString() == "$1,234.50" }
        assertEquals("Updated Dec 17, 3:04 PM", times.text.toString())
        assertEquals("Portfolio", view.findViewById<TextView>(R.id.widget_title)!!.text.toString())

        view.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
    }

    /** The widget reads the database off the main thread and redraws on it. */
    private fun waitFor(done: () -> Boolean) {
        // Polls for up to 5 seconds, running queued main-looper work every 10 ms; on timeout it
        // returns quietly and the next assertion reports the failure.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
