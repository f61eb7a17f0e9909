package com.norretra.celpcbackup.sync

import android.text.format.Formatter

import com.norretra.celpcbackup.R
import com.norretra.celpcbackup.discovery.Target
import com.norretra.celpcbackup.media.MediaItem
import com.norretra.celpcbackup.net.Abortable
import com.norretra.celpcbackup.net.Batch
import com.norretra.celpcbackup.net.UploadResult

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.runInterruptible

import okhttp3.Call

/** Sube el archivo al TARGET elegido o por RELAY. Publica avance, velocidad y ETAPA;
 *  para medios grandes además anota en el log cada etapa y el progreso cada 25 MB. */
internal suspend fun subirArchivo(
    viaRelay: Boolean, engine: SyncEngine, item: MediaItem, target: Target?, batch: Batch,
    ultimoAvance: AtomicLong, bytesPrevios: AtomicLong,
    idx: Int, total: Int,
    grande: Boolean, avisado: AtomicLong, tam: String, onEvent: (String) -> Unit,
    enVuelo: AtomicReference<Call?>,
    fluyendo: AtomicBoolean,
    cortar: AtomicReference<Abortable?>,
): UploadResult = runInterruptible {
    // The relay path ignores target, batch and every callback, so it publishes no progress, speed
    // or stage.
    if (viaRelay) engine.relay.upload(item)
    else engine.uploader.upload(
        target!!.host, target.port, item, batch,
        { enviado, cuanto ->
            // Velocidad: bytes nuevos sobre el tiempo desde el último avance
            // (sólo con intervalos entre 200 ms y 10 s).
            val ahora = System.currentTimeMillis()
            val dt = ahora - ultimoAvance.get()
            if (dt in 200..10_000) {
                // Example: 500,000 new bytes over 250 ms gives 2,000,000 bytes per second. Gaps
                // outside 200 ms–10 s only move the baseline.
                val bps = (enviado - bytesPrevios.get()) * 1000 / dt
                if (bps > 0) SyncBus.velocidad.value = bps
            }
            bytesPrevios.set(enviado); ultimoAvance.set(ahora)
            // An unknown total (zero or less) counts the file as not started, which avoids
            // dividing by zero.
            val parcial = if (cuanto > 0) enviado.toDouble() / cuanto else 0.0
            // Example: idx 2 of 4 at half done gives (2 + 0.5) / 4 * 100 = 62 percent overall.
            SyncBus.avance.value = (((idx + parcial) / total) * 100).toInt()
            // avisado holds the byte count at the last log line, so a new line is written each
            // time another 25 MB has been sent.
            if (grande && enviado - avisado.get() >= 25L * 1024 * 1024) {
                avisado.set(enviado)
                // Log corto (sin %).
                engine.prefs.addLog("▶ ${item.name} ${Formatter.formatShortFileSize(engine.context, enviado)} / $tam")
            }
            onEvent(engine.context.getString(R.string.sync_copying_bytes, idx + 1, total, item.name,
                Formatter.formatShortFileSize(engine.context, enviado),
                Formatter.formatShortFileSize(engine.context, cuanto)))
        },
        { call ->
            // Se guarda la llamada en curso y se anuncia la etapa de conexión.
            enVuelo.set(call)
            // Resets the speed baseline at connection, so the first chunk is measured from this
            // moment.
            ultimoAvance.set(System.currentTimeMillis())
            onEvent(engine.context.getString(R.string.sync_stage, idx + 1, total, item.name,
                engine.context.getString(R.string.stage_connect)))
            if (grande) engine.prefs.addLog("▶ ${item.name} enviando…")
        },
        { etapa ->
            // Cada etapa cuenta como avance; "enviado" marca que ya fluyen los datos.
            ultimoAvance.set(System.currentTimeMillis())
            // Any stage other than "enviado" or "leyendo" shows the loading text.
            if (etapa == "enviado") fluyendo.set(true)
            val clave = if (etapa == "enviado") R.string.stage_sent
                        else if (etapa == "leyendo") {
                            if (grande) R.string.stage_prep else R.string.stage_loading
                        } else R.string.stage_loading
            onEvent(engine.context.getString(R.string.sync_stage, idx + 1, total, item.name,
                    engine.context.getString(clave)))
            if (grande) engine.prefs.addLog("▶ ${item.name} [$etapa]")
        },
        { abortable -> cortar.set(abortable) },
    )
}
