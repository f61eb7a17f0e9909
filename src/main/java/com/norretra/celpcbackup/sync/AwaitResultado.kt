package com.norretra.celpcbackup.sync

import com.norretra.celpcbackup.net.UploadResult

import kotlinx.coroutines.Deferred

/** Espera el resultado de la subida. */
internal suspend fun awaitResultado(tarea: Deferred<UploadResult>): UploadResult =
    tarea.await()
