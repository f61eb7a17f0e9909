package com.norretra.celpcbackup.net

import android.content.ContentResolver
import android.content.Context
import com.norretra.celpcbackup.Prefs
import com.norretra.celpcbackup.media.MediaItem
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.EMPTY_REQUEST

/**
 * Sube los archivos al relay, cifrados.
 *
 * La subida es reanudable: al empezar (`/relay/upload/begin`) el relay dice cuántos bytes ya
 * recibió y se sigue desde el borde del trozo correspondiente.
 *
 * El archivo se cifra con [PartesCifradas], por trozos, de modo que retomar cuesta cifrar los
 * trozos que faltan y nada más.
 */
class RelayUploader(context: Context, private val prefs: Prefs) {
    private val appContext = context.applicationContext
    private val resolver: ContentResolver = appContext.contentResolver
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun base(): String? {
        val u = prefs.relayUrl?.trim()?.trimEnd('/')
        if (u.isNullOrEmpty()) return null
        // Plain http is refused outright, so upload reports failure instead of sending the token
        // or data without TLS.
        if (!u.startsWith("https://", ignoreCase = true)) return null
        return u
    }

    fun configured(): Boolean =
        base() != null && prefs.relayToken.isNotEmpty() && prefs.secretKey.isNotEmpty()

    /** ¿El relay responde que está activo? */
    fun isActive(): Boolean {
        if (!configured()) return false
        val b = base() ?: return false
        val r = pedir(
            Request.Builder().url("$b/relay/status")
                .header("X-Auth-Token", prefs.relayToken).build(),
            20_000L,
        ) ?: return false
        if (!r.first) return false
        // Plain text match: the field must come exactly without spaces around the colon.
        return r.second.contains("\"active\":true")
    }

    /**
     * Sube UN archivo. Bloqueante.
     *
     * @param onProgress reporta el avance escalado al tamaño del original: (enviados, total).
     */
    fun upload(item: MediaItem, onProgress: ((Long, Long) -> Unit)? = null): UploadResult {
        val b = base() ?: return UploadResult.Failure("el relay debe ser https")
        val token = prefs.relayToken
        if (token.isEmpty()) return UploadResult.Failure("sin token")
        val secret = prefs.secretKey
        if (secret.isEmpty()) return UploadResult.Failure("sin clave: no se sube sin cifrar")

        // Tamaño: el del archivo si se puede leer; si no, el del descriptor original (el que lee
        // PartesCifradas); si no, el de MediaStore.
        val size = try {
            // A missing descriptor counts as zero, so the next fallback is used.
            fun leer(): Long = MediaOriginal.tamano(appContext, resolver, item.uri)
            val directo = item.path?.let { File(it) }
            if (directo != null && directo.canRead() && directo.length() > 0L) directo.length()
            else leer().takeIf { it > 0L } ?: item.size
        } catch (_: Exception) { item.size }
        // A size of zero or less stops the upload before anything is encrypted or sent.
        if (size <= 0L) return UploadResult.Failure("archivo vacío")

        // Cifra el origen por trozos, a medida que se piden las partes.
        val origen = PartesCifradas(
            appContext, resolver, item.uri, item.path, size, secret,
        )

        // Los metadatos van cifrados con la misma clave.
        val meta = encryptMeta(
            mapOf(
                "n" to item.name,
                "p" to item.relativePath,
                "s" to size,
                "m" to item.dateModified * 1000L,
                "d" to prefs.deviceId,
                "dn" to prefs.deviceName,
            ),
            secret,
        )

        return try {
            // ¿Desde dónde sigo? No se asume "de cero".
            val inicio = pedir(
                Request.Builder().url("$b/relay/upload/begin")
                    .post(EMPTY_REQUEST)
                    .header("X-Auth-Token", token)
                    .header("X-Meta", meta)
                    .header("X-File-Size", size.toString())
                    .header("X-Body-Size", origen.largoCuerpo.toString())
                    .header("X-Device-Id", encHeader(prefs.deviceId))
                    .header("X-Encrypted", ENC_ALGO)
                    .build(),
                30_000L,
            ) ?: return UploadResult.Failure("no se pudo hablar con el relay")
            if (!inicio.first) return UploadResult.Failure(motivo(inicio.second))
            val id = campo(inicio.second,"id") ?: return UploadResult.Failure("el relay no dio un identificador")

            // Si el relay ya lo tiene completo, no se manda nada.
            if (inicio.second.contains("\"completo\":true")) {
                onProgress?.invoke(size, size)
                return UploadResult.Skipped
            }
            val retomadoDe = campo(inicio.second,"recibidos")?.toLongOrNull() ?: 0L
            val porParte = campo(inicio.second,"chunkBytes")?.toIntOrNull() ?: 4194304
            // Se agrupan trozos hasta llenar lo que el relay acepta por parte.
            val trozosPorParte = maxOf(1, porParte / 1048608)

            // Se retoma desde el borde del trozo, no desde el contador del relay.
            var pos = alBorde(origen, retomadoDe)
            var fallosSeguidos = 0

            // The loop runs on the encrypted body length, not the original size, so position and
            // the relay's count are both measured in ciphertext bytes.
            while (pos < origen.largoCuerpo) {
                val buf = origen.parte(origen.trozoEn(pos), trozosPorParte)
                    ?: return UploadResult.Failure("no se pudo leer el archivo")
                val r = pedir(
                    Request.Builder().url("$b/relay/upload/chunk?id=$id&offset=$pos")
                        .post(buf.toRequestBody("application/octet-stream".toMediaType()))
                        .header("X-Auth-Token", token)
                        .build(),
                    180_000L,
                )
                if (r == null) {
                    fallosSeguidos++
                    if (fallosSeguidos > 5) return UploadResult.Failure("se cortó y no se pudo retomar")
                    // The wait grows with each failure in a row: 1.5 s, 3 s, up to 7.5 s before
                    // the sixth failure gives up.
                    Thread.sleep(1_500L * fallosSeguidos)
                    // Preguntar dónde quedó y seguir desde ahí, no reenviar todo.
                    estadoRemoto(b, id)?.let { pos = alBorde(origen, it) }
                    continue
                }
                if (!r.first) {
                    // Rechazo: si el relay dice cuánto tiene, resincronizo; si insiste, me rindo.
                    val siguiente = campo(r.second,"recibidos")?.toLongOrNull()
                    // A rejection without a count ends the upload at once; with a count it
                    // resyncs, sharing the same limit of five consecutive failures with network
                    // drops.
                    if (siguiente == null || ++fallosSeguidos > 5) {
                        return UploadResult.Failure(motivo(r.second))
                    }
                    pos = alBorde(origen, siguiente)
                    continue
                }
                // Only consecutive failures count; any accepted part resets the limit.
                fallosSeguidos = 0
                // Avanzo con lo que el relay confirmó, no con lo que le mandé.
                val oficial = campo(r.second,"recibidos")?.toLongOrNull()
                // The relay's count wins over the local sum, brought to its chunk boundary, so a part
                // it only partly stored is resent from there on the next pass.
                pos = oficial?.let { alBorde(origen, it) } ?: (pos + buf.size)
                // Progress is scaled from ciphertext to original bytes: at half the body with a 10
                // MB file it reports 5 MB; maxOf avoids dividing by zero and minOf keeps it at
                // most the size.
                onProgress?.invoke(minOf(size, pos * size / maxOf(1L, origen.largoCuerpo)), size)
            }

            // Cerrar la subida.
            val fin = pedir(
                Request.Builder().url("$b/relay/upload/finish?id=$id")
                    .post(EMPTY_REQUEST)
                    .header("X-Auth-Token", token)
                    .build(),
                60_000L,
            ) ?: return UploadResult.Failure("no se pudo cerrar la subida")
            if (fin.first) UploadResult.Success
            else UploadResult.Failure(motivo(fin.second))
        } catch (e: Exception) {
            // Exceptions outside pedir, such as reading the file, end here as a failure instead of
            // escaping.
            UploadResult.Failure(e.message ?: "error de red")
        } finally {
            // Runs on every exit, including the early returns inside the loop, so the encrypted
            // source is always closed.
            origen.cerrar()
        }
    }

    /** Lleva un offset al comienzo del trozo que lo contiene (o lo deja si ya es un borde o el final). */
    private fun alBorde(origen: PartesCifradas, offset: Long): Long =
        if (offset == origen.largoCuerpo || origen.esBordeDeTrozo(offset)) offset
        else origen.offsetDe(origen.trozoEn(offset))

    /** Un POST/GET con su propio tope. Devuelve (ok, cuerpo) o null si la red se cayó. */
    private fun pedir(req: Request, topeMs: Long): Pair<Boolean, String>? = try {
        // Each call gets its own total limit on a derived client that shares the base client's
        // connections; chunks allow 180 s, status checks 20 s.
        client.newBuilder().callTimeout(topeMs, TimeUnit.MILLISECONDS).build()
            .newCall(req).execute().use { r -> Pair(r.isSuccessful, r.body?.string().orEmpty()) }
    } catch (_: Exception) {
        // Any exception, including a timeout, is reported as null, so callers treat it as a
        // network drop rather than a rejection.
        null
    }

    private fun estadoRemoto(base: String, id: String): Long? {
        val r = pedir(
            Request.Builder().url("$base/relay/upload/status?id=$id")
                .header("X-Auth-Token", prefs.relayToken).build(),
            20_000L,
        ) ?: return null
        return if (r.first) campo(r.second,"recibidos")?.toLongOrNull() else null
    }

    /** Extrae un campo de una respuesta JSON chica sin traer un parser completo. */
    private fun campo(json: String, nombre: String): String? =
        Regex("\"${Regex.escape(nombre)}\"\\s*:\\s*\"?([^,\"}\\s]+)")
            .find(json)?.groupValues?.get(1)

    /**
     * Hyphens in the relay's error code become spaces to make a readable message.
     */
    private fun motivo(json: String): String =
        campo(json, "error")?.replace('-', ' ') ?: "el relay rechazó la subida"
}
