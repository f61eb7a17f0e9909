package com.norretra.celpcbackup.ui

import android.view.View
import com.norretra.celpcbackup.R
import com.norretra.celpcbackup.sync.SyncBus

/**
 * Reacciona al estado "¿hay un respaldo corriendo?".
 */
suspend fun MainActivity.observeCorriendo() {
    SyncBus.corriendo.collect { corriendo ->
        syncing = corriendo
        // The same button starts or stops, so its label follows the running state.
        binding.btnSyncNow.setText(if (corriendo) R.string.stop else R.string.sync_now)
        // Las carpetas no se pueden tocar mientras corre.
        binding.cardFolders.isEnabled = !corriendo

        if (corriendo) {
            binding.barProgress.visibility = View.VISIBLE
            setBotMoving(true)
        } else {
            // El respaldo terminó: limpiar la pantalla.
            binding.barProgress.visibility = View.GONE
            setBotMoving(false)
            binding.tvProgressSub.text = ""
            // Permissions, status, stats and log are refreshed only when a backup ends, once the
            // screen has been cleared.
            refreshPermissionUi(); renderStatus(); renderStats(); renderLog()
        }
    }
}
