package com.norretra.celpcbackup.sync

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Estado compartido de la sincronizacion en curso.
 */
object SyncBus {
    /**
     * Single process-wide holder; values persist between syncs until overwritten.
     */
    val corriendo = MutableStateFlow(false)
    val progreso = MutableStateFlow("")
    val resumen = MutableStateFlow("")
    val avance = MutableStateFlow(-1)
    val velocidad = MutableStateFlow(0L)
}
