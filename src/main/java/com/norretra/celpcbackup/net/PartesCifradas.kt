package com.norretra.celpcbackup.net

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Proveedor por ÍNDICE DE TROZO del cuerpo cifrado (mismo formato que
 * EncryptedRequestBody: trozos planos de 1 MiB, cada uno
 * [nonce 12][largo 4][cifrado+tag]).
 *
 * Cada trozo es INDEPENDIENTE: el nonce va explícito por trozo y el AAD liga
 * trozo+final. Por eso se puede cifrar a partir de cualquier trozo sin
 * materializar todo el body.
 *
 * UNA instancia por archivo: el proveedor no es thread-safe y lee el
 * archivo secuencialmente. Un salto de posición fuerza reubicar la lectura.
 */
class PartesCifradas(
    private val context: Context,
    private val resolver: ContentResolver,
    private val uri: Uri,
    /** Copia en disco (puede ser null). */
    private val path: String?,
    private val plainLength: Long,
    private val secret: String,
) {
    /** Trozos del cuerpo (igual que EncryptedRequestBody). */
    val trozos: Int = if (plainLength <= 0) 0
        else ((plainLength + CHUNK_BYTES - 1) / CHUNK_BYTES).toInt()
    /** Largo del cuerpo cifrado (+32 bytes por trozo). */
    val largoCuerpo: Long = plainLength + trozos.toLong() * 32
    /**
     * The key is derived only once per instance, and the same key is used for every part.
     */
    private val clave = aesKey(secret)
    private var stream: InputStream? = null
    private var trozoActual = 0

    // Largo de un trozo cifrado: 1 MiB plano + 32 de cabezal y tag.
    private val tamTrozo = 1048608

    /** ¿`offset` cae EXACTAMENTE al inicio de un trozo (dentro del cuerpo)? */
    fun esBordeDeTrozo(offset: Long): Boolean =
        offset in 0..largoCuerpo && offset % tamTrozo == 0L
    /** Índice del trozo que EMPIEZA en un offset alineado a borde. */
    fun trozoEn(offset: Long): Int = (offset / tamTrozo).toInt()
    /** Inverso de trozoEn: offset donde empieza el trozo `indice`. */
    fun offsetDe(indice: Int): Long = indice.toLong() * tamTrozo

    private fun aad(indice: Int, ultimo: Boolean): ByteArray =
        ByteBuffer.allocate(9).apply {
            putLong(indice.toLong()); put(if (ultimo) 1.toByte() else 0.toByte())
        }.array()

    /** Deja el stream listo en el inicio del trozo con `indice`. Si ya está
     *  ahí no hace nada; si no, reabre la fuente y salta hasta el trozo. */
    private fun ubicar(indice: Int) {
        // If the stream is already at the requested chunk, sequential calls keep reading with no
        // reopen and no seek.
        if (stream != null && trozoActual == indice) return
        cerrar()
        // The offset is counted in plaintext bytes, 1 MiB per chunk, not in encrypted-body
        // offsets.
        val salteo = indice.toLong() * CHUNK_BYTES
        val f = path?.let { File(it) }
        val s: InputStream = if (f == null || !f.canRead() || f.length() <= 0L) {
            val original = MediaOriginal.abrir(context, resolver, uri)
                ?.let { ParcelFileDescriptor.AutoCloseInputStream(it) }
                ?: (resolver.openInputStream(uri)
                    ?: throw IOException("no se pudo abrir $uri"))
            var falta = salteo
            // skip may advance less than asked, so it repeats. If it stops early, reading begins
            // at the wrong offset and the AAD index no longer matches the data.
            while (falta > 0) { val n = original.skip(falta); if (n <= 0) break; falta -= n }
            original
        } else {
            // Archivo en disco: se posiciona el canal directo en el trozo.
            val fis = FileInputStream(f)
            // FileChannel.position moves directly to the offset without reading the skipped bytes.
            if (salteo > 0) fis.channel.position(salteo)
            fis
        }
        stream = s
        trozoActual = indice
    }

    /** El contenido cifrado de los trozos [desde, desde+cuantos) como bytes,
     *  o null si no hay nada (fuera de rango). Cada trozo se cifra con la
     *  misma clave, nonce aleatorio y AAD que el body. */
    fun parte(desde: Int, cuantos: Int): ByteArray? {
        // An out-of-range start or a non-positive count returns null without opening the source.
        if (desde >= trozos || cuantos <= 0) return null
        ubicar(desde)
        val entrada = stream ?: return null
        // The buffer is pre-sized for full chunks, for example 3 chunks take 3*1048608 bytes.
        val salida = ByteArrayOutputStream(tamTrozo * cuantos)
        val buf = ByteArray(CHUNK_BYTES)
        var indice = desde
        var puestos = 0
        while (puestos < cuantos && indice < trozos) {
            var n = 0
            while (n < buf.size) {
                val r = entrada.read(buf, n, buf.size - n)
                if (r < 0) break
                n += r
            }
            if (n <= 0) break
            // The last chunk is found by index from trozos, the same rule EncryptedRequestBody
            // uses, so the AAD matches.
            val ultimo = indice == trozos - 1
            val iv = ByteArray(GCM_IV_BYTES).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, clave, GCMParameterSpec(GCM_TAG_BITS, iv))
                updateAAD(aad(indice, ultimo))
            }
            val cifrado = cipher.doFinal(buf, 0, n)
            salida.write(iv)
            // Manual big-endian encoding, identical to sink.writeInt in EncryptedRequestBody.
            salida.write(byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
            salida.write(cifrado)
            indice++; puestos++
        }
        // The position is saved so the next call starting at indice skips ubicar's reopen.
        trozoActual = indice
        // If the source ended before any chunk was read, this returns null rather than an empty
        // array.
        return if (salida.size() == 0) null else salida.toByteArray()
    }

    fun cerrar() {
        // Close errors are ignored. Clearing stream makes the next ubicar reopen the source.
        runCatching { stream?.close() }
        stream = null
    }
}
