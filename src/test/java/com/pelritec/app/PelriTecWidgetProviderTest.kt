/*
 * Tests the home-screen widget provider under Robolectric. Enabling reads a JSON list of update
 * times from the internal preferences file, keeps only future times, writes them back and sets one
 * alarm per time. Updating reads calorie, streak and water values from the HomeWidgetPreferences
 * file and fills the widget's views, and tapping starts MainActivity. The helpers write the
 * preferences, create a widget through the shadow AppWidgetManager and read the views back.
 */
package com.pelritec.app

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PelriTecWidgetProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The schedule is keyed by the provider's class name inside the internal preferences file.
     */
    private val key = "scheduledUpdates.${PelriTecWidgetProvider::class.java.name}"
    private val schedule = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE)

    private fun alarms() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    private fun enableWith(persisted: String?) {
        // commit writes synchronously, so onEnabled sees the value. A null value removes the key,
        // which is how the no-schedule case is set up.
        schedule.edit().putString(key, persisted).commit()
        PelriTecWidgetProvider().onEnabled(context)
    }

    private fun widget(vararg values: Pair<String, Any>): View {
        val editor = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
        // Values are stored by their type; anything that is not a String or Boolean is cast to
        // Int, so any other type throws.
        for ((name, value) in values) when (value) {
            is String -> editor.putString(name, value)
            is Boolean -> editor.putBoolean(name, value)
            else -> editor.putInt(name, value as Int)
        }
        editor.commit()
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // createWidget runs the provider's update for the new widget, and getViewFor returns the
        // resulting view.
        return manager.getViewFor(manager.createWidget(PelriTecWidgetProvider::class.java, R.layout.widget_layout))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun View.progress() = findViewById<ProgressBar>(R.id.widget_calories_progress)!!.progress

    @Test
    fun enableKeepsFutureTimesAndSetsAnAlarmForEach() {
        val now = System.currentTimeMillis()
        // One time is a minute in the past and two are in the future. Only the future pair
        // survives, written back without spaces, with one alarm at each time whose intent is an
        // update broadcast aimed at the provider.
        enableWith("[${now - 60_000}, ${now + 60_000}, ${now + 120_000}]")

        assertEquals("[${now + 60_000},${now + 120_000}]", schedule.getString(key, null))
        assertEquals(listOf(now + 60_000, now + 120_000), alarms().map { it.triggerAtTime })
        val update = shadowOf(alarms()[0].operation).savedIntent
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.action)
        assertEquals(PelriTecWidgetProvider::class.java.name, update.component!!.className)
    }

    @Test
    fun enableClearsTheScheduleWhenNoFutureTimeIsLeft() {
        val now = System.currentTimeMillis()
        // None of these leaves a usable future time: no value, a past time only, a list with a
        // non-number entry (the future time beside it is dropped too) and text that is not JSON.
        // The persisted string doubles as the assertion message.
        for (persisted in listOf(null, "[${now - 1}]", "[${now + 60_000}, \"soon\"]", "not json")) {
            enableWith(persisted)
            assertNull(persisted, schedule.getString(key, null))
            assertTrue(persisted, alarms().isEmpty())
        }
    }

    @Test
    fun updateShowsTheCaloriesLeftStreakAndWater() {
        val view = widget(
            "updated_at" to "2026-12-15", "has_targets" to true, "calories_remaining" to 420,
            "calories_percent" to 70, "streak_days" to 5, "water_ml" to 750
        )
        assertEquals("420", view.text(R.id.widget_calories_remaining))
        assertEquals("kcal left", view.text(R.id.widget_calories_label))
        assertEquals(70, view.progress())
        assertEquals("5 day streak", view.text(R.id.widget_status))
        assertEquals("750 ml water", view.text(R.id.widget_water))
    }

    @Test
    fun updateShowsCaloriesOverTargetAndClampsTheBar() {
        // Remaining -150 shows as 150 with "kcal over", and percent 130 is clamped to 100. Unset
        // streak and water values give empty text.
        val view = widget("updated_at" to "2026-12-15", "has_targets" to true, "calories_remaining" to -150, "calories_percent" to 130)
        assertEquals("150", view.text(R.id.widget_calories_remaining))
        assertEquals("kcal over", view.text(R.id.widget_calories_label))
        assertEquals(100, view.progress())
        assertEquals("", view.text(R.id.widget_status))
        assertEquals("", view.text(R.id.widget_water))
    }

    @Test
    fun updateWithoutTargetsShowsNetCaloriesEaten() {
        // Without has_targets, the number shown is calories_net rather than calories_remaining,
        // and percent -5 is clamped to 0.
        val view = widget("updated_at" to "2026-12-15", "calories_net" to 1800, "calories_remaining" to 200, "calories_percent" to -5)
        assertEquals("1800", view.text(R.id.widget_calories_remaining))
        assertEquals("kcal eaten", view.text(R.id.widget_calories_label))
        assertEquals(0, view.progress())
    }

    @Test
    fun updateWithoutDataShowsTheEmptyState() {
        // With no updated_at, the widget shows the empty state even though other values are
        // present.
        val view = widget("has_targets" to true, "calories_remaining" to 420, "streak_days" to 5)
        assertEquals("--", view.text(R.id.widget_calories_remaining))
        assertEquals("", view.text(R.id.widget_calories_label))
        assertEquals("", view.text(R.id.widget_status))
        assertEquals(0, view.progress())
    }

    @Test
    fun tapOpensMainActivityAtTheNutritionLink() {
        // The container's click launches MainActivity with the nutrition URI and the home_widget
        // launch action.
        widget().findViewById<View>(R.id.widget_container)!!.performClick()

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("pelritec://nutrition", started.dataString)
        assertEquals("es.antonborri.home_widget.action.LAUNCH", started.action)
    }
}
