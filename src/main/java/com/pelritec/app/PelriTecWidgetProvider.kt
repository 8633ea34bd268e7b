/*
 * Renders a home-screen calorie widget from values kept in shared preferences, and restores its
 * scheduled refreshes. onEnabled reads a JSON array of epoch-millisecond timestamps from an
 * internal preferences file and keeps only those later than now. It then either clears the stored
 * schedule or re-saves and re-registers the remaining timestamps through HomeWidgetScheduler.
 * onUpdate builds one RemoteViews per widget id, picking an empty, target-based or net-calorie
 * display, then attaches the tap intent from setLaunchIntent before pushing the views. Both
 * callbacks only read the preference keys they use; nothing here writes them.
 */
package com.pelritec.app

import homewidget.HomeWidgetScheduler
import io.flutter.plugin.editing.a_2

import android.app.ActivityOptions
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import org.json.JSONArray
import org.json.JSONException

class PelriTecWidgetProvider : AppWidgetProvider() {
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Re-register the scheduled updates persisted for this widget that are still in the future.
        val myClass = PelriTecWidgetProvider::class.java
        val prefs = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE)
        // A null result means no schedule was ever stored, which leaves pending empty.
        val persisted = prefs.getString("scheduledUpdates.${myClass.name}", null)
        var pending: List<Long> = emptyList()
        if (persisted != null) {
            try {
                val array = JSONArray(persisted)
                val parsed = mutableListOf<Long>()
                for (i in 0 until array.length()) parsed.add(array.getLong(i))
                // pending is assigned only after the whole loop succeeds, so one bad element
                // discards the entries already parsed as well.
                pending = parsed.toList()
            } catch (_: JSONException) {
                // Malformed data; drop it.
            }
        }
        val now = System.currentTimeMillis()
        // The comparison is strict, so an update due exactly now is dropped: with now=1000, [900,
        // 1000, 1500] becomes [1500].
        val future = pending.filter { it > now }
        if (future.isEmpty()) {
            // Nothing left to reschedule; clear the stored schedule.
            HomeWidgetScheduler.clearScheduledUpdates(context, myClass.name)
            return
        }
        // Saving before scheduling rewrites the stored list with only future entries, so past
        // timestamps don't pile up across enables.
        HomeWidgetScheduler.saveScheduledUpdates(context, myClass.name, future)
        HomeWidgetScheduler.scheduleUpdates(context, myClass.name, future)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // This is a different file from the internal one read in onEnabled.
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            // These reads sit inside the loop but give the same values for every widget id; a
            // missing flag means no targets.
            val hasTargets = prefs.getBoolean("has_targets", false)
            // The elvis operator maps both a missing key and a stored null to the empty state.
            val updatedAt = prefs.getString("updated_at", "") ?: ""
            if (updatedAt.isEmpty()) {
                // The app hasn't pushed data yet — keep the empty state visible.
                views.setTextViewText(R.id.widget_calories_remaining, context.getString(R.string.widget_empty_value))
                views.setTextViewText(R.id.widget_calories_label, "")
                views.setTextViewText(R.id.widget_status, "")
                views.setTextViewText(R.id.widget_water, "")
                views.setProgressBar(R.id.widget_calories_progress, 100, 0, false)
            } else {
                // Missing keys read as 0, so partly pushed data shows zeros instead of failing.
                val remaining = prefs.getInt("calories_remaining", 0)
                val net = prefs.getInt("calories_net", 0)
                val percent = prefs.getInt("calories_percent", 0)
                val streakDays = prefs.getInt("streak_days", 0)
                val waterMl = prefs.getInt("water_ml", 0)

                if (hasTargets) {
                    if (remaining >= 0) {
                        // Under target: the number left to eat is the headline.
                        views.setTextViewText(R.id.widget_calories_remaining, remaining.toString())
                        views.setTextViewText(R.id.widget_calories_label, context.getString(R.string.widget_kcal_left))
                    } else {
                        // Over target: show how much over, not a negative "left".
                        views.setTextViewText(R.id.widget_calories_remaining, (-remaining).toString())
                        views.setTextViewText(R.id.widget_calories_label, context.getString(R.string.widget_kcal_over))
                    }
                } else {
                    // No targets: fall back to net calories, no "left".
                    views.setTextViewText(R.id.widget_calories_remaining, net.toString())
                    views.setTextViewText(R.id.widget_calories_label, context.getString(R.string.widget_kcal_eaten))
                }

                // The clamp keeps the bar in range: 130 fills it to 100, and -5 shows 0.
                views.setProgressBar(R.id.widget_calories_progress, 100, percent.coerceIn(0, 100), false)
                // A streak of zero or less clears the text instead of showing "0 days".
                views.setTextViewText(
                    R.id.widget_status,
                    if (streakDays > 0) context.getString(R.string.widget_streak, streakDays) else ""
                )
                views.setTextViewText(
                    R.id.widget_water,
                    if (waterMl > 0) context.getString(R.string.widget_water, waterMl) else ""
                )
            }

            // Tapping the widget opens the app at the nutrition deep link.
            setLaunchIntent(views, context)
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    companion object {
        // Points the widget's tap target at MainActivity with the pelritec://nutrition deep link.
        @JvmStatic
        fun setLaunchIntent(views: RemoteViews, context: Context) {
            // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent,
            // which is refreshed on each call. FLAG_IMMUTABLE is required for PendingIntents from
            // API 31.
            val intent = Intent(context, MainActivity::class.java)
            intent.data = Uri.parse("pelritec://nutrition")
            intent.action = "es.antonborri.home_widget.action.LAUNCH"
            val sdk = Build.VERSION.SDK_INT
            val launchIntent: PendingIntent
            // Below API 34 no ActivityOptions are attached. From API 34 on, a basic options object
            // is passed to one of the a_2 calls and then attached as a bundle.
            if (sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                launchIntent = PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                val options = ActivityOptions.makeBasic()
                // Inside this branch API 35 and later take the first call and API 34 takes the
                // second.
                if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    a_2.u(options)
                } else if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    a_2.D(options)
                }
                launchIntent = PendingIntent.getActivity(
                    context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    options.toBundle()
                )
            }
            // The whole widget_container is the click target.
            views.setOnClickPendingIntent(R.id.widget_container, launchIntent)
        }
    }
}
