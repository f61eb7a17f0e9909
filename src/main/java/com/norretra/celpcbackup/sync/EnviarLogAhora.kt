package com.norretra.celpcbackup.sync

import com.norretra.celpcbackup.discovery.Target

/** Envía el log actual al escritorio. */
internal fun SyncEngine.enviarLogAhora(destinoLog: Target, batchId: String): Boolean =
    uploader.enviarLog(destinoLog.host, destinoLog.port, prefs.getLog(), batchId)
