/*
 * Finishes pairing by trying the offered IPs on the given port and closing the waiting dialog. On
 * the first IP that answers, it saves that address to prefs and offers an immediate backup. If
 * none answers, it offers to retry pairing. The status is redrawn in both cases.
 */
package com.norretra.celpcbackup.ui

import androidx.appcompat.app.AlertDialog
import com.norretra.celpcbackup.Permissions
import com.norretra.celpcbackup.R
import org.json.JSONArray

/**
 * Procesa el resultado del emparejamiento: encuentra qué IP alcanza y avisa.
 * Si no llega a ninguna, lo explica y ofrece reintentar.
 */
suspend fun MainActivity.applyPairingResult(
    dlg: AlertDialog, name: String, ips: JSONArray?, port: Int
) {
    val reached = findReachedIp(ips, port)
    // The dialog stays open while findReachedIp suspends, so it covers the whole search.
    dlg.dismiss()
    if (reached != null) {
        prefs.manualHost = "${reached.first}:${reached.second}"
        prefs.pcHost = reached.first
        prefs.pcPort = reached.second
        AlertDialog.Builder(this)
            .setTitle(R.string.pair_ok_title)
            .setMessage(getString(R.string.pair_ok_msg, name, reached.first))
            .setPositiveButton(R.string.pair_backup_now) {
                // The backup starts only if media permission is already granted; otherwise the
                // permission is requested instead.
                _, _ -> if (Permissions.granted(this)) startSync() else askMediaPermission()
            }
            .setNegativeButton(R.string.help_ok, null)
            .show()
    } else {
        AlertDialog.Builder(this)
            .setTitle(R.string.pair_half_title)
            .setMessage(getString(R.string.pair_half_msg, name))
            .setPositiveButton(R.string.pair_retry) { _, _ -> startPairing() }
            .setNegativeButton(R.string.help_ok, null)
            .show()
    }
    renderStatus()
}
