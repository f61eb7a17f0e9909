package com.norretra.celpcbackup

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.norretra.celpcbackup.media.MediaRepository
import com.norretra.celpcbackup.net.RelayUploader
import com.norretra.celpcbackup.net.UploadResult
import com.norretra.celpcbackup.ui.SettingsActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubs.RelayServer

class WebTest : Base() {
    private val token = "tok-123"
    private val relayDir by lazy { tmp.newFolder("relay") }
    private fun relay(port: Int = 0) = RelayServer(relayDir, port, token).also { it.start(); onStop(it::stop) }

    /** Emparejado, pero la PC no contesta (puerto cerrado); hay una foto nueva. */
    private fun pcAway(bytes: Int) {
        pair(pc()); prefs.pcPort = closedPort()
        grant(); photo("DCIM/Camera/", "w.jpg", ByteArray(bytes) { (it % 253).toByte() }, 1_700_000_000)
    }

    private fun webPlan(r: RelayServer) { prefs.plan = "web"; prefs.relayUrl = r.url(); prefs.relayToken = token }

    @Test fun savingTheWebPlanWithAnUnpaidRelaySaysInactiveAndUploadsNothing() {
        val r = relay(); pcAway(1000)
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { c ->
            val a = c.get()
            a.findViewById<CompoundButton>(R.id.switchWeb)!!.isChecked = true
            a.findViewById<EditText>(R.id.etRelayUrl)!!.setText(r.url())
            a.findViewById<EditText>(R.id.etRelayToken)!!.setText(token)
            a.findViewById<View>(R.id.btnSaveWeb)!!.performClick()
            val estado = a.findViewById<TextView>(R.id.tvWebStatus)!!
            waitFor(app.getString(R.string.web_inactive)) { estado.text.toString() }
        }
        assertEquals(r.url(), prefs.relayUrl)
        assertEquals(token, prefs.relayToken)
        val events = mutableListOf<String>()
        val res = sync(events = events)
        assertTrue(events.toString(), app.getString(R.string.sync_relay_inactive) in events)
        assertEquals(0, res.uploaded)
        assertEquals(emptyMap<String, Long>(), r.stored())
    }

    @Test fun withTheRelayActiveABackupGoesThroughItAndResumesACutChunk() {
        val r = relay(); pcAway(1_500_000); webPlan(r)
        r.setActive(true)
        r.failNextChunk()
        val res = sync()
        assertTrue(res.viaRelay)
        assertEquals(1, res.uploaded)
        val id = r.finished().single()
        assertEquals(1_500_000L + 2 * 32, r.cuerpoDe(id).length())
    }

    @Test fun aRefusedChunkResyncsToTheRelayCountButARefusalWithoutCountFails() {
        val size = 4 * 1048576 + 1   // dos partes: 4 trozos y 1 trozo de 33 bytes cifrados
        val cuerpo = size + 5 * 32L
        var r = relay(); pcAway(size); webPlan(r); r.setActive(true)
        val item = MediaRepository.newSince(app, 0, null, prefs.mediaFilter()).single()
        val subir = { otraVez: (RelayServer) -> Unit ->
            var hecho = false
            RelayUploader(app, prefs).upload(item) { _, _ -> if (!hecho) { hecho = true; otraVez(r) } }
        }

        // Tras la 1.ª parte el relay se reinicia y olvida la subida: el rechazo no trae cuenta.
        val puerto = r.port()
        assertEquals(UploadResult.Failure("id desconocido"), subir { it.stop(); r = relay(puerto) })

        // Tras la 1.ª parte la última llega al relay por otro lado y se cierra (como si se perdiera
        // su respuesta): el envío propio se rechaza con "recibidos" = todo el cuerpo, y se sigue desde ahí.
        val http = OkHttpClient()
        val ok = subir {
            val id = it.stored().keys.single()
            for (paso in listOf("chunk?id=$id&offset=${4 * 1048608}", "finish?id=$id")) {
                http.newCall(Request.Builder().url("${it.url()}/relay/upload/$paso").header("X-Auth-Token", token)
                    .post(ByteArray(33).toRequestBody()).build()).execute().use { c -> assertTrue(c.isSuccessful) }
            }
        }
        assertEquals(UploadResult.Success, ok)
        assertEquals(cuerpo, r.stored().values.single())
        assertEquals(1, r.finished().size)
    }

    @Test fun aPartTheRelayStoredOnlyInPartIsResentFromItsChunkBoundary() {
        val size = 8 * 1048576 + 1   // tres partes: 4, 4 y 1 trozos
        val r = relay(); pcAway(size); webPlan(r); r.setActive(true)
        r.storeOnlyPartOfNextChunk(1048608 + 5)   // la 1.ª parte queda 5 bytes dentro del 2.º trozo
        assertEquals(1, sync().uploaded)
        val cuerpo = r.cuerpoDe(r.finished().single()).readBytes()
        assertArrayEquals(ByteArray(size) { (it % 253).toByte() }, descifrar(cuerpo, prefs.secretKey, 0, 9))
    }
}
