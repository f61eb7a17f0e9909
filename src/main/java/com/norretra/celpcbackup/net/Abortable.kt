package com.norretra.celpcbackup.net

import java.io.Closeable

/**
 * Permite abortar al instante una subida que está BLOQUEADA escribiendo en el socket:
 * se guarda en stream el stream del cuerpo, y abortar() lo cierra desde OTRO hilo,
 * con lo que el write() en curso lanza IOException.
 */
class Abortable {
    @Volatile var stream: Closeable? = null
    /**
     * Clears the field before closing, so a second call (or a racing one) finds null and never
     * closes the same stream twice; close errors are swallowed.
     */
    fun abortar() { stream?.let { s -> stream = null; try { s.close() } catch (_: Throwable) {} } }
}
