/*
 * Hosts the Compose UI and passes it an optional start-tab extra from the launching intent.
 * onCreate reads the extra, requests notification permission when it is missing and then sets the
 * content. onNewIntent updates the same state, so an activity that is already running switches tab
 * without being recreated.
 */
package com.zendario.studio

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.zendario.studio.ui.ZendaRioApp
import com.zendario.studio.ui.theme.ZendaRioTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Kept in Compose state so a change from onNewIntent recomposes ZendaRioApp with the new tab.
     */
    private var requestedTab by mutableStateOf<String?>(null)

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. The grant result is not acted on here.
     */
    private val notifications = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedTab = intent.getStringExtra(EXTRA_START_TAB)

        // Notification permission is a runtime permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        enableEdgeToEdge()
        setContent {
            ZendaRioTheme {
                ZendaRioApp(requestedTab)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this one rather than the
        // launch intent.
        setIntent(intent)
        requestedTab = intent.getStringExtra(EXTRA_START_TAB)
    }

    companion object {
        const val EXTRA_START_TAB = "start_tab"
    }
}
