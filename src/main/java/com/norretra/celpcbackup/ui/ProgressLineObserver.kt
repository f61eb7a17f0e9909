/*
 * Shows each non-empty progress line from SyncBus and skips empty ones.
 */
package com.norretra.celpcbackup.ui

import com.norretra.celpcbackup.sync.SyncBus

suspend fun MainActivity.observeProgreso() {
    SyncBus.progreso.collect { linea ->
        if (linea.isNotEmpty()) showProgress(linea)
    }
}
