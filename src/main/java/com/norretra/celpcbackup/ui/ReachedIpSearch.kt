package com.norretra.celpcbackup.ui

import com.norretra.celpcbackup.net.Uploader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Busca la primera IP del emparejamiento que responda al ping. Devuelve un par
 * (ip, puerto), o null si ninguna responde.
 */
suspend fun MainActivity.findReachedIp(ips: JSONArray?, port: Int): Pair<String, Int>? =
    withContext(Dispatchers.IO) {
        val up = Uploader(applicationContext, prefs)
        // A null list gives null without trying anything.
        ips ?: return@withContext null
        for (i in 0 until ips.length()) {
            val ip = ips.optString(i, "")
            // Blank entries are skipped without pinging, and the scan stops at the first address
            // that answers, so list order sets priority.
            if (ip.isNotBlank() && up.ping(ip, port) != null) return@withContext ip to port
        }
        null
    }
