/*
 * Runs one backup pass. It checks pairing and plan, finds a reachable PC or falls back to the web
 * relay, gathers new items from the file, media and SAF sources, and uploads them one at a time
 * under a watchdog. A process-wide flag refuses overlapping runs. Per-folder watermarks read from
 * prefs move forward on success or skip and back on failure. They are written back in a finally
 * block, so cancellation or giving up still keeps progress. For PC runs, a background coroutine
 * reports the batch while it runs, and a final report is sent under NonCancellable.
 */
package com.norretra.celpcbackup.sync

import android.content.Context
import android.text.format.Formatter
import com.norretra.celpcbackup.BuildConfig
import com.norretra.celpcbackup.Permissions
import com.norretra.celpcbackup.Prefs
import com.norretra.celpcbackup.R
import com.norretra.celpcbackup.discovery.PcDiscovery
import com.norretra.celpcbackup.discovery.Target
import com.norretra.celpcbackup.media.FileRepository
import com.norretra.celpcbackup.media.MediaItem
import com.norretra.celpcbackup.media.MediaRepository
import com.norretra.celpcbackup.media.SafRepository
import com.norretra.celpcbackup.net.Abortable
import com.norretra.celpcbackup.net.Batch
import com.norretra.celpcbackup.net.RelayUploader
import com.norretra.celpcbackup.net.UploadResult
import com.norretra.celpcbackup.net.Uploader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class SyncEngine(internal val context: Context, internal val prefs: Prefs) {

    internal val uploader = Uploader(context, prefs)
    internal val relay = RelayUploader(context, prefs)

    suspend fun run(discover: Boolean, onEvent: (String) -> Unit): SyncResult {
        // enCurso lives in the companion, so at most one run proceeds across all instances. A
        // losing caller returns SyncResult(null) without touching the flag.
        if (!enCurso.compareAndSet(false, true)) {
            onEvent(context.getString(R.string.sync_already))
            return SyncResult(null)
        }
        // The flag is cleared in finally, so an exception or cancellation inside correr cannot
        // leave every later run refused.
        try { return correr(discover, onEvent) } finally { enCurso.set(false) }
    }

    private suspend fun correr(discover: Boolean, onEvent: (String) -> Unit): SyncResult {
        // Sin clave no hay pareo con el PC.
        if (prefs.secretKey.isEmpty()) {
            onEvent(context.getString(R.string.sync_need_pair)); return SyncResult(null)
        }
        // The relay is considered only on the web plan, and only if it is both configured and
        // reports itself active.
        val modoWeb = prefs.plan == Prefs.PLAN_WEB
        var relayActivo = false
        if (modoWeb) {
            if (!relay.configured()) onEvent(context.getString(R.string.sync_relay_bad))
            else {
                relayActivo = relay.isActive()
                if (!relayActivo) onEvent(context.getString(R.string.sync_relay_inactive))
            }
        }

        onEvent(context.getString(R.string.sync_looking))
        val target = resolveTarget(discover)
        // Example: with no PC and a plan other than web, the run stops here. With no PC, the web
        // plan and an active relay, it continues via the web.
        if (target == null && !(modoWeb && relayActivo)) {
            onEvent(context.getString(R.string.sync_no_pc)); return SyncResult(null)
        }
        val viaWeb = (target == null)   // sin PC alcanzable se sube por la web
        val webInfo = if (viaWeb) context.getString(R.string.sync_via_web)
                      else context.getString(R.string.sync_connected, target!!.name, target.host)
        onEvent(webInfo)
        // Diagnóstico en el registro local: versión y si hay acceso a todos los archivos.
        prefs.addLog("· v${BuildConfig.VERSION_NAME} · acceso directo: ${if (Permissions.hasAllFiles()) "si" else "no"}")
        prefs.addLog("→ $webInfo")

        val folders = prefs.selectedFolders
        val marks = prefs.folderWatermarks
        // The file walker is used only when prefs ask for all-files mode and the permission is
        // actually granted.
        val useFileEngine = prefs.needsAllFiles() && Permissions.hasAllFiles()
        val items: List<MediaItem> = (if (useFileEngine) {
            // Con acceso a todos los archivos se recorren las carpetas directamente.
            FileRepository.newSince(folders, marks, prefs.contentKinds, prefs.allFilesMode)
        } else {
            // One media query must cover every selected folder, so it starts at the lowest folder
            // mark, and the filter then applies each folder's own mark. Example: marks A=100 and
            // B=300 query since 100, and an item in B at 200 is dropped. A folder with no mark
            // counts as 0.
            val globalSince = if (!folders.isNullOrEmpty()) folders.minOf { marks[it] ?: 0L } else 0L
            MediaRepository.newSince(context, globalSince, folders, prefs.mediaFilter())
                .filter { it.dateModified > (marks[it.folder] ?: 0L) }
        } + SafRepository.newSince(context, prefs.safFolders, marks)).sortedWith(MediaItemByDateModified())

        onEvent(context.getString(R.string.sync_found, items.size))
        var uploaded = 0; var skipped = 0; var errors = 0; var slowOnly = 0
        var slowRun = 0; var bytesUploaded = 0L
        var consecErrores = 0; var firstError: String? = null
        // This single id ties together every Batch object, the periodic report and the closing
        // report.
        val batchId = UUID.randomUUID().toString().take(12)
        // The total includes items that later turn out to be already on the PC.
        val batchBytes = items.sumOf { it.size }
        // Tarea de fondo del lote hacia el PC; se cancela al terminar.
        val latido = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val lotePC = if (!viaWeb) target else null
        if (lotePC != null) latido.launch { enviarLogPeriodico(lotePC, batchId) }
        // Marcas nuevas por carpeta: lo subido o que ya estaba la avanza; lo fallido la retrocede.
        val newMarks = HashMap(marks)
        // Tope de reintento para la próxima sync: el archivo más viejo que NO se logró guardar.
        // Se deja en la carpeta justo antes de él, así el siguiente lo vuelve a buscar.
        val topeReintento = HashMap<String, Long>()
        val total = items.size

        try {
            for ((idx, item) in items.withIndex()) {
                currentCoroutineContext().ensureActive()
                val n = idx + 1
                onEvent(context.getString(R.string.sync_copying, n, total, item.name))
                val batch = Batch(batchId, n, total, batchBytes)
                // Per-item state shared with subirArchivo: the in-flight HTTP call, the time of
                // the last progress, and the bytes previously counted.
                val enVuelo = AtomicReference<Call?>(null)
                val ultimoAvance = AtomicLong(System.currentTimeMillis())
                val bytesPrevios = AtomicLong(0L)
                // Si se cancela el backup, se corta la petición en curso.
                val corte = currentCoroutineContext()[Job]?.invokeOnCompletion { enVuelo.get()?.cancel() }
                onEvent(context.getString(R.string.sync_preparing, n, total, item.name))
                SyncBus.avance.value = -1
                onEvent(context.getString(R.string.sync_stage, n, total, item.name, context.getString(R.string.stage_ask)))

                // Ya está en el PC: se saltea sin subir.
                if (!viaWeb && uploader.yaEsta(target!!.host, target.port, item, item.size)) {
                    skipped++; consecErrores = 0
                    newMarks[item.folder] = maxOf(newMarks[item.folder] ?: 0L, item.dateModified)
                    prefs.addLog("• ${item.name} (ya estaba)")
                    corte?.dispose()
                    continue
                }

                // GRANDE_BYTES is 1048576, so files of 1 MiB or more get an extra opening log
                // line.
                val grande = item.size >= GRANDE_BYTES
                val tam = Formatter.formatShortFileSize(context, item.size)
                if (grande) prefs.addLog("▶ ${item.name} ($tam) abriendo…")
                val avisado = AtomicLong(0L)
                val fluyendo = AtomicBoolean(false)
                val cortar = AtomicReference<Abortable?>(null)
                // The upload runs in its own scope rather than as a child of this coroutine, so
                // the loop below can abandon it. The finally cancels the scope.
                val aparte = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                val resultado: UploadResult = try {
                    val tarea = aparte.async {
                        subirArchivo(viaWeb, this@SyncEngine, item, target, batch, ultimoAvance, bytesPrevios, idx, total, grande, avisado, tam, onEvent, enVuelo, fluyendo, cortar)
                    }
                    // Se espera de a 2 s; sin avance o pasado el tope por archivo, se aborta la subida.
                    val inicio = System.currentTimeMillis()
                    var res: UploadResult? = null
                    // Polls every 2 s. Before bytes flow the stall limit is ARRANQUE_MS (45 s),
                    // afterwards SIN_AVANCE_MS (60 s), and TOPE_ARCHIVO_MS caps the whole file at
                    // 20 min. Example: no bytes yet and the last progress was 46 s ago, so the
                    // upload is aborted.
                    while (res == null) {
                        res = withTimeoutOrNull(2000L) { awaitResultado(tarea) }
                        if (res == null) {
                            val sinAvance = System.currentTimeMillis() - ultimoAvance.get()
                            val transcurrido = System.currentTimeMillis() - inicio
                            val tope = if (fluyendo.get()) SIN_AVANCE_MS else ARRANQUE_MS
                            if (sinAvance > tope || transcurrido > TOPE_ARCHIVO_MS) {
                                // Abort is layered: the uploader's own abort hook, the HTTP call
                                // and the coroutine. Then a timeout failure is synthesized so the
                                // loop ends.
                                cortar.get()?.abortar()
                                enVuelo.get()?.cancel()
                                tarea.cancel()
                                res = UploadResult.Failure(context.getString(R.string.err_timeout))
                            }
                        }
                    }
                    res
                } finally {
                    corte?.dispose()
                    enVuelo.set(null)
                    aparte.cancel()
                }
                when (resultado) {
                    is UploadResult.Success -> {
                        uploaded++; bytesUploaded += item.size; consecErrores = 0
                        slowRun = 0
                        newMarks[item.folder] = maxOf(newMarks[item.folder] ?: 0L, item.dateModified)
                        prefs.addLog("✔ ${item.name}")
                    }
                    is UploadResult.Skipped -> {
                        skipped++; consecErrores = 0; slowRun = 0
                        newMarks[item.folder] = maxOf(newMarks[item.folder] ?: 0L, item.dateModified)
                        prefs.addLog("• ${item.name} (ya estaba)")
                    }
                    is UploadResult.Failure -> {
                        errors++; consecErrores++
                        // Falla sin que llegaran a fluir bytes = "se trabó".
                        if (!fluyendo.get()) { slowOnly++; slowRun++ } else slowRun = 0
                        if (firstError == null) firstError = "${item.name}: ${resultado.message}"
                        prefs.addLog("✕ ${item.name} (${Formatter.formatShortFileSize(context, item.size)}): ${resultado.message}")
                        prefs.lastError = "${item.name}|${resultado.message}"; prefs.lastErrorTime = System.currentTimeMillis()
                        onEvent(context.getString(R.string.sync_file_failed, item.name, resultado.message))
                        // La marca retrocede hasta justo antes de este archivo para reintentarlo.
                        newMarks[item.folder] = minOf(newMarks[item.folder] ?: Long.MAX_VALUE, item.dateModified - 1)
                        // Later successes in the same folder raise the mark again with maxOf, so
                        // the lowest failure is kept here and reapplied in finally. Example: fail
                        // at 300 sets 299, a success at 400 sets 400, and finally restores 299.
                        topeReintento[item.folder] = minOf(topeReintento[item.folder] ?: Long.MAX_VALUE, item.dateModified - 1)
                        // Gives up after 5 failures in a row, or 2 consecutive failures where
                        // nothing flowed.
                        if (consecErrores >= 5 || slowRun >= 2) { onEvent(context.getString(R.string.sync_gave_up)); break }
                    }
                }
            }
        } finally {
            // El archivo que falló queda re-buscable en el próximo backup.
            for ((folder, tope) in topeReintento) newMarks[folder] = minOf(newMarks[folder] ?: Long.MAX_VALUE, tope)
            // Persisted in finally, so marks survive a break, an exception or cancellation.
            prefs.folderWatermarks = newMarks
            latido.cancel()
            // Cierre del lote en el PC, aunque el backup se haya cancelado.
            if (lotePC != null) {
                try {
                    // NonCancellable lets the closing report run even when the backup was
                    // cancelled. Any exception from it is ignored.
                    withContext(NonCancellable) { enviarLogAhora(lotePC, batchId) }
                } catch (_: Exception) {}
            }
        }
        prefs.addCopied(uploaded, bytesUploaded)
        // The last-sync time moves only when at least one item reached the destination or was
        // already there.
        if (uploaded > 0 || skipped > 0) prefs.lastSyncTime = System.currentTimeMillis()
        // The stored last error is cleared only by a run with no failures.
        if (errors == 0) { prefs.lastError = ""; prefs.lastErrorTime = 0L }

        val msg = if (errors > 0) {
            val head = context.getString(R.string.sync_done_errors, uploaded, errors, firstError ?: "")
            // The hint is added only when some failures stalled before any bytes flowed and
            // all-files access is missing.
            if (slowOnly > 0 && !Permissions.hasAllFiles()) "$head ${context.getString(R.string.sync_slow_hint)}" else head
        } else context.getString(R.string.sync_done_ok, uploaded, skipped)
        onEvent(msg)
        // The full local log is sent to the PC again with the final message. A web-only run sends
        // nothing.
        if (target != null) { prefs.addLog(msg); uploader.enviarLog(target.host, target.port, prefs.getLog(), batchId) }
        return SyncResult(target, uploaded, skipped, errors, items.size, viaWeb)
    }

    /**
     * Tries the saved host, then discovery if requested, then the manual host. Each candidate must
     * answer ping, and ping's non-null result becomes the target name. Only discovered or manual
     * targets are saved; the saved host is reused as is.
     */
    private suspend fun resolveTarget(discover: Boolean): Target? {
        prefs.pcHost?.let { host ->
            uploader.ping(host, prefs.pcPort)?.let { return Target(host, prefs.pcPort, it) }
        }
        if (discover) {
            val d = PcDiscovery.discover(context)
            if (d != null && uploader.ping(d.host, d.port) != null) { save(d); return d }
        }
        prefs.manualHost?.takeIf { it.isNotBlank() }?.let { raw ->
            val (host, port) = parseHostPort(raw, prefs.pcPort)
            uploader.ping(host, port)?.let { name ->
                val t = Target(host, port, name); save(t); return t
            }
        }
        return null
    }

    private fun save(t: Target) { prefs.pcHost = t.host; prefs.pcPort = t.port; prefs.pcName = t.name }

    /**
     * Splits at the last colon. A missing colon, a colon at index 0 or a non-numeric port falls
     * back to defaultPort. Example: "pc:8080" gives ("pc", 8080), and "pc:abc" gives ("pc",
     * defaultPort).
     */
    private fun parseHostPort(raw: String, defaultPort: Int): Pair<String, Int> {
        val s = raw.trim()
        val colon = s.lastIndexOf(':')
        return if (colon > 0) s.substring(0, colon) to (s.substring(colon + 1).toIntOrNull() ?: defaultPort)
        else s to defaultPort
    }

    companion object {
        /**
         * Shared by every SyncEngine instance, which is what makes the single-run guard
         * process-wide.
         */
        private val enCurso = AtomicBoolean(false)
        // Plazos de la vigilancia de cada subida.
        private const val ARRANQUE_MS = 45000L
        private const val GRANDE_BYTES = 1048576L
        private const val SIN_AVANCE_MS = 60000L
        private const val TOPE_ARCHIVO_MS = 1200000L
    }
}
