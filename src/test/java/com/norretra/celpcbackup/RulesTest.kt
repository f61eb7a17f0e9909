/*
 * Checks lower layers without UI: the encrypted upload body and its parts, the failure messages
 * from Uploader, and which files MediaRepository picks. Base's descifrar reverses the body format,
 * made of blocks of 12-byte nonce, 4-byte length and ciphertext with a 16-byte tag. Each block is
 * authenticated with its index and a flag for the last block, so parts must be decrypted with
 * their starting index.
 */
package com.norretra.celpcbackup

import com.norretra.celpcbackup.media.MediaItem
import com.norretra.celpcbackup.media.MediaRepository
import com.norretra.celpcbackup.net.EncryptedRequestBody
import com.norretra.celpcbackup.net.PartesCifradas
import com.norretra.celpcbackup.net.UploadResult
import com.norretra.celpcbackup.net.Uploader
import java.io.File
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Device

class RulesTest : Base() {
    private val secreto = "clave-de-prueba"

    @Test fun encryptedBodyAndItsPartsDecryptBlockByBlock() {
        // 2.5 MiB of data splits into 1 MiB blocks, giving 3 blocks with the last one half full.
        // Each block adds 12 + 4 + 16 = 32 bytes, so the body is 2621440 + 96 bytes.
        val datos = ByteArray(2 * 1048576 + 524288) { (it * 7 % 253).toByte() }
        val uri = photo("DCIM/Camera/", "v.jpg", datos, 1_700_000_000)
        val ruta = File(Device.media.root, "DCIM/Camera/v.jpg").path
        val body = EncryptedRequestBody(app, app.contentResolver, uri, datos.size.toLong(), secreto, path = ruta)
        assertEquals(datos.size + 3L * 32, body.contentLength())
        val sink = Buffer().also { body.writeTo(it) }
        val cifrado = sink.readByteArray()
        assertEquals(body.contentLength(), cifrado.size.toLong())
        assertArrayEquals(datos, descifrar(cifrado, secreto, 0, 3))
        // Desde la mitad del archivo, leyendo del MediaStore (sin ruta en disco).
        val partes = PartesCifradas(app, app.contentResolver, uri, null, datos.size.toLong(), secreto)
        // Here the part holds the last two blocks: the full body minus block 0's 1048576 data
        // bytes and its 32 framing bytes. Decrypting from index 1 of 3 gives the data from byte
        // 1048576 on.
        val p = partes.parte(1, 2)!!
        assertEquals(cifrado.size - 1048576 - 32, p.size)
        assertArrayEquals(datos.copyOfRange(1048576, datos.size), descifrar(p, secreto, 1, 3))
    }

    @Test fun uploaderExplainsWhatWentWrong() {
        val pc = pc(); pair(pc)
        val uri = photo("DCIM/Camera/", "a.jpg", byteArrayOf(1, 2, 3), 1_700_000_000)
        val item = MediaItem(uri, "a.jpg", "DCIM/Camera/a.jpg", "DCIM/", 3, 1_700_000_000,
            File(Device.media.root, "DCIM/Camera/a.jpg").path)
        fun subir(i: MediaItem, puerto: Int = pc.port()) =
            (Uploader(app, prefs).upload("127.0.0.1", puerto, i) as UploadResult.Failure).message
        // A relative path with ".." is refused by name, a closed port gives the network error, and
        // a changed key against the live server gives the key error.
        assertEquals(app.getString(R.string.err_badname), subir(item.copy(relativePath = "../x")))
        val cerrado = closedPort()
        assertEquals(app.getString(R.string.err_network), subir(item, cerrado))
        prefs.secretKey = "otra-clave"
        assertEquals(app.getString(R.string.err_badkey), subir(item))
    }

    @Test fun mediaRepositoryPicksChosenFoldersKindsAndNonEmptyFiles() {
        photo("DCIM/Camera/", "c.jpg", byteArrayOf(1), 10)
        photo("DCIM/Otra/", "o.jpg", byteArrayOf(1), 10)
        photo("DCIM/Camera/", "vacia.jpg", ByteArray(0), 10)
        photo("Pictures/", "p.jpg", byteArrayOf(1), 10)
        Device.media.addMedia(app, "DCIM/Camera/", "v.mp4", byteArrayOf(1), 10, video = true)
        // Maps file name to the folder it is reported under.
        fun carpetas(folders: Set<String>?, filtro: String = Prefs.MEDIA_ALL) =
            MediaRepository.newSince(app, 0, folders, filtro).associate { it.name to it.folder }
        // With folders chosen, each file is reported under the most specific chosen folder that
        // holds it. Pictures/ is not chosen, and the empty vacia.jpg never appears.
        assertEquals(mapOf("c.jpg" to "DCIM/Camera/", "o.jpg" to "DCIM/", "v.mp4" to "DCIM/Camera/"),
            carpetas(setOf("DCIM/", "DCIM/Camera/")))
        // With no choice, only DCIM files appear, all reported under DCIM/; the filter then keeps
        // only photos or only videos.
        assertEquals(mapOf("c.jpg" to "DCIM/", "o.jpg" to "DCIM/", "v.mp4" to "DCIM/"), carpetas(null))
        assertEquals(mapOf("c.jpg" to "DCIM/", "o.jpg" to "DCIM/"), carpetas(null, Prefs.MEDIA_PHOTOS))
        assertEquals(mapOf("v.mp4" to "DCIM/"), carpetas(null, Prefs.MEDIA_VIDEOS))
    }
}
