package com.norretra.celpcbackup.sync

import com.norretra.celpcbackup.discovery.Target

import kotlinx.coroutines.delay

/**
 * Reenvía el log al escritorio cada 5 s, sólo si cambió el texto.
 * Los errores de envío se ignoran.
 */
internal suspend fun SyncEngine.enviarLogPeriodico(destinoLog: Target, batchId: String) {
    // Starts empty, so the first non-empty log is sent after the first 5 s wait.
    var previo = ""
    while (true) {
        delay(5_000)
        val ahora = prefs.getLog()
        if (ahora != previo) {
            previo = ahora
            // previo is updated before sending, so a failed send is not retried until the log text
            // changes again.
            try { uploader.enviarLog(destinoLog.host, destinoLog.port, ahora, batchId) } catch (_: Exception) {}
        }
    }
}
