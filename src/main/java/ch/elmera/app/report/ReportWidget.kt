/*
 * Builds the home-screen widget's single button. The button launches MainActivity with the
 * report-now action, which ReportNow.preset turns into a report at the tap time.
 */
package ch.elmera.app.report

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import ch.elmera.app.R
import ch.elmera.app.ui.MainActivity

/** The home-screen widget: one button that opens a noise report at the tap time. */
class ReportWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        val intent = Intent(context, MainActivity::class.java)
            .setAction(ReportNow.ACTION)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE is needed for PendingIntents on newer Android versions.
        // FLAG_UPDATE_CURRENT reuses the intent stored under the same request code.
        val tap = PendingIntent.getActivity(context, REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val views = RemoteViews(context.packageName, R.layout.report_widget)
        views.setOnClickPendingIntent(R.id.report_widget_button, tap)
        // One RemoteViews is applied to every widget instance in appWidgetIds.
        manager.updateAppWidget(appWidgetIds, views)
    }

    private companion object {
        const val REQUEST = 4
    }
}
