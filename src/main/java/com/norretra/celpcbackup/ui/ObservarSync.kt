/*
 * Starts one child coroutine per observer in the receiver scope, so all run concurrently and end
 * when that scope is cancelled.
 */
package com.norretra.celpcbackup.ui

import com.norretra.celpcbackup.sync.SyncBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Observa los canales del [SyncBus] y actualiza la UI.
 */
internal suspend fun CoroutineScope.observarSync(activity: MainActivity) {
    // Each launch returns at once, so this function finishes while the collectors keep running.
    launch { activity.observeCorriendo() }
    launch { activity.observeProgreso() }
    launch { activity.observeAvance() }

    // Velocidad y resumen
    launch { SyncBus.velocidad.collect(SpeedCollector(activity)) }

    launch {
        // Empty texts are skipped, leaving the last non-empty summary on screen.
        SyncBus.resumen.collect { texto ->
            if (texto.isNotEmpty()) activity.binding.tvProgress.text = texto
        }
    }
}
