/*
 * Runs the widget provider end to end under Robolectric and prints what a launcher would show. It
 * stores sample values in the HomeWidgetPreferences file, sends the enabled broadcast and creates
 * a widget with the widget layout. It then prints each text view's resource name and text and the
 * progress value, clicks the container and prints the activity the tap started. It asserts
 * nothing; the output is only for reading.
 */
package com.pelritec.app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the launcher's part for the README's start command: Robolectric is the Android host here. */
@RunWith(RobolectricTestRunner::class)
class WidgetHostExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
            .putString("updated_at", "2026-12-15T12:00:00").putBoolean("has_targets", true)
            .putInt("calories_remaining", 640).putInt("calories_percent", 68)
            .putInt("streak_days", 4).putInt("water_ml", 1250).commit()

        // The enabled broadcast goes through onReceive, as a launcher would send it, rather than
        // calling onEnabled directly.
        PelriTecWidgetProvider().onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val widget = manager.getViewFor(manager.createWidget(PelriTecWidgetProvider::class.java, R.layout.widget_layout))

        for (id in listOf(R.id.widget_calories_remaining, R.id.widget_calories_label, R.id.widget_status, R.id.widget_water)) {
            // Prints each view's resource entry name beside its text.
            println("${context.resources.getResourceEntryName(id)}: ${widget.findViewById<TextView>(id)!!.text}")
        }
        println("widget_calories_progress: ${widget.findViewById<ProgressBar>(R.id.widget_calories_progress)!!.progress}")

        widget.findViewById<View>(R.id.widget_container)!!.performClick()
        val started = shadowOf(context).nextStartedActivity
        println("tap started ${started.component!!.className} with data ${started.dataString} (${started.action})")
    }
}
