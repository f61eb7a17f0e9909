package com.norretra.celpcbackup.net

import android.content.ContentResolver
import android.content.Context
import com.norretra.celpcbackup.Prefs
import com.norretra.celpcbackup.R
import com.norretra.celpcbackup.media.MediaItem
import java.io.File
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.EMPTY_REQUEST

/**
 * Sube archivos al servidor de la PC:
 *  - Cifra sobre la marcha (EncryptedRequestBody), leyendo directo desde el URI.
 *  - Autentica cada pedido con una firma HMAC en headers (timestamp + metadatos).
 *  - "Tiene o no": /check pregunta si el servidor ya guarda ese archivo.
 *  - Timeouts proporcionales al tamaño de cada archivo, cancelables desde afuera.
 */
class Uploader(context: Context, private val prefs: Prefs) {

    private val resolver = context.applicationContext.contentResolver

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    // Contexto de aplicación para traducir los errores (no retiene una Activity).
    private val appContext = context.applicationContext

    /** Mensaje al usuario según lo que dijo la PC (código HTTP + error en el cuerpo). */
    private fun explain(code: Int, body: String): String {
        // This takes the first "error" string value in the body. If there is none, err is empty
        // and the generic HTTP message is used.
        val err = Regex("\"error\"\\s*:\\s*\"([^\"]*)\"")
            .find(body)?.groupValues?.get(1).orEmpty()
        val via = when (err) {
            "sin-firma", "sin-clave" -> R.string.err_nokey
            "firma-invalida" -> R.string.err_badkey
            "firma-vencida" -> R.string.err_clock
            "contenido alterado o clave distinta" -> R.string.err_tampered
            "se requiere contenido cifrado" -> R.string.err_plain
            "ruta_invalida" -> R.string.err_badname
            "archivo_muy_grande" -> R.string.err_toobig
            "disco_lleno" -> R.string.err_diskfull
            "paused" -> R.string.err_paused
            else -> 0
        }
        if (via != 0) return appContext.getString(via)
        // An unknown or absent error code still shows the HTTP status to the user.
        return appContext.getString(R.string.err_http, code)
    }

    /** Metadatos del archivo, cifrados con la clave del cofre. */
    private fun metaDe(item: MediaItem, size: Long, batch: Batch? = null): String = encryptMeta(mapOf(
        "n" to item.name,
        "p" to item.relativePath,   // ruta relativa en el celular
        "s" to size,
        "m" to item.dateModified * 1000L,
        // Identidad del celular.
        "d" to prefs.deviceId,
        "dn" to prefs.deviceName,
        // Datos del lote, si lo hay.
        "b" to batch?.id, "bi" to batch?.index, "bt" to batch?.total, "bb" to batch?.bytes,
    ), prefs.secretKey)

    /**
     * Tamaño real del archivo: primero la entrada en disco, después MediaOriginal,
     * después el descriptor nativo y, como último recurso, el SIZE del MediaStore.
     */
    private fun realSize(item: MediaItem): Long {
        // Entrada real en disco, si se puede leer y no está vacía.
        item.path?.let(::File)?.takeIf(File::canRead)?.length()
            ?.takeIf { it > 0 }?.let { return it }
        // A result of 0 means unknown, so the lookup falls through to the next source.
        MediaOriginal.tamano(appContext, resolver, item.uri).takeIf { it > 0L }?.let { return it }
        return try {
            // descriptor nativo: statSize es el tamaño vivo del contenido
            resolver.openFileDescriptor(item.uri, "r")?.use { pfd ->
                if (pfd.statSize > 0L) pfd.statSize else item.size
            } ?: item.size
        } catch (_: Exception) { item.size }
    }

    /** Tiempo máximo PARA ESTE ARCHIVO: 1 min + 30 s/MB, tope 45 min, mínimo 2 min. */
    private fun callTimeoutMs(size: Long): Long {
        // A 10 MB file gives 60000 + 30000·10 = 360000 ms (6 min). A 1 MB file gives 90000, which
        // is raised to the 120000 floor. A file of about 88 MB or more hits the 2700000 ms (45 min)
        // cap.
        val ms = (60_000L + 30_000L * (size / (1024.0 * 1024.0))).toLong()
        return ms.coerceIn(120_000L, 45 * 60_000L)
    }

    /** "ya la tenías?" con autenticación.
     *  Falla ⇒ false: subiendo, el servidor decide. */
    fun yaEsta(host: String, port: Int, item: MediaItem, size: Long): Boolean {
        val secret = prefs.secretKey
        // Without a key the answer is "not present", so the upload path runs and reports the
        // unpaired error itself.
        if (secret.isEmpty()) return false
        return try {
            val ts = System.currentTimeMillis().toString()
            val meta = metaDe(item, size)
            val sig = hmacHex(secret, "check|$ts|$meta")
            val req = Request.Builder()
                .url("http://$host:$port/check")
                .post(EMPTY_REQUEST)
                .header("X-Meta", meta).header("X-Auth-Ts", ts).header("X-Auth-Sig", sig)
                .build()
            // The check gets its own short 10 s cap instead of the size-based one, since it
            // carries no body.
            client.newBuilder().callTimeout(10, TimeUnit.SECONDS).build()
                .newCall(req).execute().use { r ->
                    r.isSuccessful && r.body?.string().orEmpty().contains("\"have\":true")
                }
        } catch (_: Exception) { false }
    }

    /** Manda el log al servidor para que quede guardado en la PC.
     *  Best-effort: una falla acá devuelve false y no afecta el backup. */
    fun enviarLog(host: String, port: Int, texto: String, sesion: String = ""): Boolean {
        val secret = prefs.secretKey
        // Blank logs are never sent, and nothing is sent when there is no key.
        if (secret.isEmpty() || texto.isBlank()) return false
        return try {
            // Cuerpo acotado a los primeros 60000 caracteres.
            val cuerpo = if (texto.length > 60000) texto.take(60000) else texto
            val ts = System.currentTimeMillis().toString()
            val meta = encryptMeta(mapOf(
                "s" to cuerpo.length,
                "d" to prefs.deviceId,
                "dn" to prefs.deviceName,
                "ls" to sesion,
            ), secret)
            val sig = hmacHex(secret, "log|$ts|$meta")
            val req = Request.Builder()
                .url("http://$host:$port/log")
                .post(cuerpo.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                .header("X-Meta", meta).header("X-Auth-Ts", ts).header("X-Auth-Sig", sig)
                .build()
            client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()
                .newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) { false }
    }

    /** @param onProgress (bytesEnviados, totalBytes).
     *  @param onCall se llama con el Call antes de ejecutarlo, para poder cancelarlo. */
    fun upload(
        host: String,
        port: Int,
        item: MediaItem,
        batch: Batch? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
        onCall: ((Call) -> Unit)? = null,
        onEtapa: ((String) -> Unit)? = null,
        // Recibe el Abortable de la lectura antes de que empiece.
        onAbortable: ((Abortable) -> Unit)? = null,
    ): UploadResult {
        val secret = prefs.secretKey
        if (secret.isEmpty()) return UploadResult.Failure(appContext.getString(R.string.err_unpaired))

        return try {
            // Tamaño que viaja como metadato y que usa el cuerpo cifrado (ver realSize).
            val size = realSize(item)
            // Firma sobre timestamp + metadatos, en headers.
            val ts = System.currentTimeMillis().toString()
            // The size is computed once and used both in the signed metadata and in the encrypted
            // body. The header and the stream must agree on the length.
            val meta = metaDe(item, size, batch)
            // Each endpoint signs with its own prefix (check, log, upload, ping). A signature made
            // for one request type therefore cannot be replayed against another.
            val sig = hmacHex(secret, "upload|$ts|$meta")
            val abortable = Abortable()
            // The Abortable is handed out before the body exists, so the caller can stop the read
            // even if it starts right away.
            onAbortable?.invoke(abortable)
            val body = EncryptedRequestBody(
                appContext, resolver, item.uri, size, secret,
                onProgress = { done -> onProgress?.invoke(done, size) },
                path = item.path,
                onEtapa = onEtapa,
                abortable = abortable,
            )
            val req = Request.Builder()
                .url("http://$host:$port/upload")
                .post(body)
                .header("X-Meta", meta)
                .header("X-Encrypted", ENC_ALGO)
                .header("X-Auth-Ts", ts).header("X-Auth-Sig", sig)
                .build()
            // Timeout proporcional al tamaño del archivo.
            val call = client.newBuilder()
                .callTimeout(callTimeoutMs(size), TimeUnit.MILLISECONDS).build()
                .newCall(req)
            // The Call is exposed before execute() blocks, so another thread can cancel it
            // mid-transfer.
            onCall?.invoke(call)
            call.execute().use { resp ->
                val bodyStr = resp.body?.string().orEmpty()
                when {
                    !resp.isSuccessful -> UploadResult.Failure(explain(resp.code, bodyStr))
                    bodyStr.contains(SKIPPED_MARK) -> UploadResult.Skipped
                    else -> UploadResult.Success
                }
            }
        } catch (_: InterruptedIOException) {
            UploadResult.Failure(appContext.getString(R.string.err_timeout))
        } catch (_: Exception) {
            // Sin stacktrace a la UI; se ve un mensaje genérico.
            UploadResult.Failure(appContext.getString(R.string.err_network))
        }
    }

    /** nombre del servidor si la respuesta autentica, null si no. */
    fun ping(host: String, port: Int): String? {
        val secret = prefs.secretKey
        if (secret.isEmpty()) return null
        return try {
            val nonce = randomNonce()
            // Quien pregunta también prueba: HMAC del nonce con la clave del cofre.
            val mine = hmacHex(secret, "ping-req|$nonce")
            client.newBuilder().callTimeout(4, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url("http://$host:$port/ping?n=$nonce&s=$mine").build())
                .execute().use { r ->
                    if (!r.isSuccessful) return null
                    val body = r.body?.string().orEmpty()
                    // Only lowercase hex is accepted. A missing or differently cased sig makes the
                    // ping return null.
                    val sig = Regex("\"sig\"\\s*:\\s*\"([0-9a-f]*)\"").find(body)
                        ?.groupValues?.get(1) ?: return null
                    // The reply must carry HMAC("ping|nonce"), not the "ping-req|" value we sent.
                    // A server without the key cannot just echo our own signature back. The
                    // comparison runs in constant time.
                    if (!constantTimeEquals(sig, hmacHex(secret, "ping|$nonce"))) return null
                    // An authenticated server that sends no name is still accepted and shown as
                    // "PC".
                    Regex("\"name\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1) ?: "PC"
                }
        } catch (_: Exception) { null }
    }

    private companion object {
        /**
         * The literal "skipped":true. It is only a substring match on the raw body, so the server
         * must send it without spaces to be recognised.
         */
        const val SKIPPED_MARK = "\"skipped\":true"
    }
}
