package com.norretra.celpcbackup.net

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Cuerpo de la subida: el archivo se cifra AL VUELO mientras se manda,
 * en bloques AES-GCM.
 *
 * Formato por bloque: [nonce 12][largo 4 big-endian][ciphertext+tag].
 * Cada bloque es su propio GCM (nonce + tag), así que se puede descifrar
 * independiente.
 *
 * En memoria pico ~ un bloque + su cifrado, sin importar el tamaño del archivo.
 */
class EncryptedRequestBody(
    private val context: Context,
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val plainLength: Long,
    private val secret: String,
    private val onProgress: ((Long) -> Unit)? = null,
    /** Ruta en disco del archivo (si se puede leer, se lee de ahí). */
    private val path: String? = null,
    private val onEtapa: ((String) -> Unit)? = null,
    private val abortable: Abortable? = null,
) : RequestBody() {

    /**
     * Block count rounds up, for example 2.5 MiB gives 3 blocks, and an empty or unknown length
     * gives 0 blocks, so no bytes are written.
     */
    private val trozos = if (plainLength <= 0) 0L
        else (plainLength + BLOQUE - 1) / BLOQUE
    /**
     * The AAD is 9 bytes: the block index as an 8-byte big-endian long plus 1 when it is the last
     * block. Reordering, dropping or cutting off blocks then fails the tag check.
     */
    private fun aad(indice: Long, ultimo: Boolean): ByteArray =
        ByteBuffer.allocate(9).apply { putLong(indice); put(if (ultimo) 1.toByte() else 0.toByte()) }.array()

    override fun contentType(): MediaType? = null
    /**
     * Each block adds 32 bytes, so 2.5 MiB plain gives 2621440 + 3*32 = 2621536. This only holds
     * if the source yields exactly plainLength bytes.
     */
    override fun contentLength(): Long = plainLength + trozos * CABEZAL_EXTRA

    override fun writeTo(sink: BufferedSink) {
        // Si hay una copia en disco legible, leemos de ahí; si no, del
        // ORIGINAL (MediaOriginal) y, como último recurso, del ContentResolver.
        val archivo = path?.let { File(it) }
        // The disk copy is only used when it is readable and non-empty. Otherwise the MediaStore
        // original is tried, then a plain ContentResolver stream.
        val input = when {
            archivo != null && archivo.canRead() && archivo.length() > 0L -> {
                onEtapa?.invoke("disco"); archivo.inputStream()
            }
            else -> {
                onEtapa?.invoke(if (archivo == null) "sin-ruta" else "sin-lectura")
                MediaOriginal.abrir(context, resolver, uri)
                    ?.let { onEtapa?.invoke("original"); ParcelFileDescriptor.AutoCloseInputStream(it) }
                    ?: run {
                        onEtapa?.invoke("sistema")
                        runCatching { resolver.openInputStream(uri) }.getOrNull()
                            ?: throw IOException("no se pudo abrir $uri")
                    }
            }
        }
        onEtapa?.invoke("abierto")
        // The stream is handed to the abortable before reading so it can be closed from outside
        // while a blocking read is waiting.
        abortable?.stream = input
        val key = aesKey(secret)
        input.use { stream ->
            val buf = ByteArray(BLOQUE)
            var indice = 0L
            var enviado = 0L
            var ultimoReporte = 0L
            var ultimoTiempo = 0L
            var primero = true
            // The loop is bounded by plainLength, so a source longer than declared is cut at the
            // last declared block. A shorter source ends at EOF.
            while (enviado < plainLength) {
                if (primero) onEtapa?.invoke("leyendo")
                // Llena el bloque a lo sumo (read puede leer de a poco).
                var n = 0
                while (n < buf.size) {
                    val r = stream.read(buf, n, buf.size - n)
                    if (r < 0) break
                    n += r
                }
                // At EOF with nothing read, no empty block is written.
                if (n <= 0) break
                if (primero) onEtapa?.invoke("leido")

                // The last block is marked from the declared length, not from EOF, so it matches
                // the AAD the receiver derives from the size.
                val ultimo = enviado + n >= plainLength
                // A fresh random 12-byte nonce is made for every block, because the same key is
                // reused across all blocks.
                val nonce = ByteArray(GCM_IV_BYTES).also { SecureRandom().nextBytes(it) }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, nonce))
                    updateAAD(aad(indice, ultimo))   // liga posición + final
                }
                val cifrado = cipher.doFinal(buf, 0, n)
                sink.write(nonce)
                // The plaintext length goes out as 4 bytes big-endian. The ciphertext that follows
                // is n + 16 bytes because of the tag.
                sink.writeInt(n)
                sink.write(cifrado)
                sink.flush()   // empuja el bloque
                if (primero) { onEtapa?.invoke("enviado"); primero = false }

                indice++
                enviado += n
                val ahora = System.currentTimeMillis()
                // Progress is reported on the first block, then every 700 ms or every 256 KiB.
                // With 1 MiB blocks the size condition fires on every block.
                if (ultimoTiempo == 0L || ahora - ultimoTiempo >= 700 ||
                    enviado - ultimoReporte >= 256 * 1024) {
                    ultimoReporte = enviado; ultimoTiempo = ahora
                    onProgress?.invoke(enviado.coerceAtMost(plainLength))
                }
            }
            sink.flush()
            // A final report of plainLength is always sent, even if the loop ended early.
            onProgress?.invoke(plainLength)
        }
    }

    companion object {
        // Bloque de 1 MiB. Cada bloque paga +32B.
        private const val BLOQUE = CHUNK_BYTES
        private const val CABEZAL_EXTRA = GCM_IV_BYTES + 4 + 16 // nonce + largo + tag, por bloque
    }
}
