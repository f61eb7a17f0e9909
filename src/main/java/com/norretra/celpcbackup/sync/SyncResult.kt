package com.norretra.celpcbackup.sync

import com.norretra.celpcbackup.discovery.Target

data class SyncResult(
    val target: Target?,   // null si no se alcanzó el escritorio
    val uploaded: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val scanned: Int = 0,
    val viaRelay: Boolean = false,  // el destino fue el relay
) {
    /**
     * The desktop counts as reached either with a target or through the relay, where target may be
     * null.
     */
    val reached: Boolean get() = target != null || viaRelay
}
