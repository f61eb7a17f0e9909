package com.norretra.celpcbackup.ui

/**
 * Estado de bloqueo SOLO en memoria (no se persiste): si el proceso muere,
 * vuelve a nacer en false.
 */
object AppLock {
    /** true = el contenido ya fue desbloqueado en esta "sesión" del proceso. */
    var unlocked = false
}
