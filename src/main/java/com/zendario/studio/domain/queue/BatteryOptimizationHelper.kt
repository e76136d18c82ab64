/*
 * Helps the user exempt the app from battery optimization: openSettings opens the system settings
 * screen, and guide builds fixed per-brand instructions ending with the device's reported
 * manufacturer.
 */
package com.zendario.studio.domain.queue

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

object BatteryOptimizationHelper {
    fun openSettings(context: Context) {
        // NEW_TASK lets the activity start from a non-Activity context, such as the application
        // context.
        context.startActivity(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Brand-specific steps for allowing unrestricted battery use. */
    fun guide(): String {
        // A blank manufacturer string falls back to the phrase "this phone".
        val brand = Build.MANUFACTURER.ifBlank { "this phone" }
        return buildString {
            append("Allow unrestricted battery use so a long render can finish.\n\n")
            append("Xiaomi, Redmi, and Poco: Settings, Apps, this app, Battery saver, No restrictions.\n")
            append("Oppo and Realme: Battery, App battery management, this app, Allow background activity.\n")
            append("Vivo: Battery, Background power consumption, this app, Don't restrict.\n")
            append("Samsung: Battery, Background usage limits, Never sleeping apps, add this app.\n\n")
            append("This device reports as ")
            append(brand)
            append('.')
        }
    }
}
