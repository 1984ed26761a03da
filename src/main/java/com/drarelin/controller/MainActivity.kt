/*
 * Entry screen: draws edge to edge with dark system bars, initialises the account and update
 * singletons, then hosts the Compose UI, where one controller drives a 100 ms simulation loop and
 * the app appears after a three-second brand splash.
 */
package com.drarelin.controller

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.view.WindowCompat
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so both bars get a fixed dark colour and light
        // icons.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.rgb(8, 13, 19)
        window.navigationBarColor = Color.rgb(8, 13, 19)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false
        DrareLinAccount.initialize(applicationContext)
        DrareLinUpdateManager.initialise(applicationContext)

        setContent {
            MaterialTheme(colorScheme = DrareLinColourScheme) {
                // remember keeps a single controller across recompositions, built from the
                // application context rather than the activity.
                val controller = remember { DrareLinController(applicationContext) }

                DisposableEffect(Unit) {
                    onDispose { controller.close() }
                }

                // Keyed on simulationEnabled: turning it off ends the loop, and turning it on
                // restarts it, ticking about ten times a second.
                LaunchedEffect(controller.simulationEnabled) {
                    while (controller.simulationEnabled) {
                        controller.updateSimulation()
                        delay(100)
                    }
                }

                // rememberSaveable keeps the flag through recreation such as rotation, so once the
                // splash is dismissed it does not return.
                var showDrareLinSplash by rememberSaveable { mutableStateOf(true) }

                LaunchedEffect(Unit) {
                    delay(3000L)
                    showDrareLinSplash = false
                }

                if (showDrareLinSplash) {
                    DrareLinBrandSplash()
                } else {
                    DrareLinApp(controller)
                }
            }
        }
    }
}
