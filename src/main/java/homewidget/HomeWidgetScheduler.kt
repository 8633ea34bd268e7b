/*
 * Keeps each widget provider's update times in private shared preferences and turns a list of
 * times into wake-up alarms. Each alarm broadcasts a widget update to that provider. save and
 * clear only change the stored list. scheduleUpdates works from the list it is given rather than
 * the stored one.
 */
package homewidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.json.JSONArray

/**
 * Keeps each widget provider's scheduled update times (epoch millis, as a JSON array) and sets the
 * alarms that update its widgets at those times.
 */
object HomeWidgetScheduler {
    private const val PREFERENCES = "InternalHomeWidgetPreferences"

    /**
     * The prefix keeps each provider's entry apart: name MyWidget gives scheduledUpdates.MyWidget.
     */
    private fun key(name: String) = "scheduledUpdates.$name"

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun clearScheduledUpdates(context: Context, name: String) {
        // apply writes in the background; removing a key that is absent changes nothing.
        preferences(context).edit().remove(key(name)).apply()
    }

    fun saveScheduledUpdates(context: Context, name: String, times: List<Long>) {
        // Times 1000 and 2000 are stored as the string [1000,2000].
        preferences(context).edit().putString(key(name), JSONArray(times).toString()).apply()
    }

    /** Sets one alarm a time; each broadcasts APPWIDGET_UPDATE to provider class [name]'s widgets. */
    fun scheduleUpdates(context: Context, name: String, times: List<Long>) {
        val provider = ComponentName(context, name)
        // The widget ids are read once here, so each alarm updates the widgets that existed when
        // scheduling ran.
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(provider))
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for ((requestCode, time) in times.withIndex()) {
            // A request code of its own keeps each time's PendingIntent, and so its alarm, apart.
            val operation = PendingIntent.getBroadcast(
                context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC_WAKEUP reads time as epoch millis and wakes the device; set is inexact, so the
            // system may deliver the alarm later.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation)
        }
    }
}
