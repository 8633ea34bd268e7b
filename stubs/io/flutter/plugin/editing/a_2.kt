// Stand-in for a Flutter engine helper kept under its obfuscated name: it lets a PendingIntent start
// an activity from the background.
package io.flutter.plugin.editing

import android.app.ActivityOptions

object a_2 {
    /** SDK 35 and up: the creator of the PendingIntent allows the background activity start. */
    @JvmStatic
    fun u(options: ActivityOptions) {
        options.setPendingIntentCreatorBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
    }

    /** SDK 34: the sender of the PendingIntent allows it. */
    @JvmStatic
    fun D(options: ActivityOptions) {
        options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
    }
}
