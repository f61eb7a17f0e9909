package com.norretra.celpcbackup.ui

import com.norretra.celpcbackup.sync.SyncBus

suspend fun MainActivity.observeAvance() {
    SyncBus.avance.collect { pct ->
        // Un porcentaje negativo significa que el avance no se conoce.
        if (pct < 0) {
            binding.barProgress.isIndeterminate = true
        } else {
            binding.barProgress.isIndeterminate = false
            // The maximum is reset on every value, so pct is read as a percentage out of 100.
            binding.barProgress.max = 100
            binding.barProgress.setProgressCompat(pct, true)
        }
    }
}
