/*
 * Tests pairing through MainActivity's QR flow. scan taps the pair card and hands text back as the
 * barcode scanner's result, and waitFor polls the message of the latest AlertDialog. A code from
 * the PC server stores key, host and port. A code that is not the expected JSON shows pair_bad and
 * stores nothing. A JSON code whose address does not answer keeps the key but leaves the host
 * null.
 */
package com.norretra.celpcbackup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import com.norretra.celpcbackup.ui.AppLock
import com.norretra.celpcbackup.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PcServer

class PairTest : Base() {
    @Test fun pairingWithThePcCodeSavesKeyAndAddress() {
        val pc = pc()
        withMain { a ->
            scan(a, pc.pairingText())
            // The success message names the PC and the address that answered.
            waitFor(app.getString(R.string.pair_ok_msg, PcServer.NOMBRE, "127.0.0.1"))
        }
        assertEquals(pc.secret(), prefs.secretKey)
        assertEquals("127.0.0.1", prefs.pcHost)
        assertEquals(pc.port(), prefs.pcPort)
    }

    @Test fun aForeignCodeIsRefusedAndASilentPcIsHalfPaired() {
        val cerrado = closedPort()
        withMain { a ->
            scan(a, "https://example.org/no-es-json")
            waitFor(app.getString(R.string.pair_bad))
            assertEquals("", prefs.secretKey)
            // The code carries name, ips, port and key, and the port is closed, so no listed
            // address answers.
            scan(a, """{"name":"Mudo","ips":["127.0.0.1"],"port":$cerrado,"key":"k1"}""")
            waitFor(app.getString(R.string.pair_half_msg, "Mudo"))
        }
        assertEquals("k1", prefs.secretKey)
        assertNull(prefs.pcHost)
    }

    private fun withMain(body: (MainActivity) -> Unit) {
        // Setting helpSeen keeps the first-run help screen from opening over the main screen.
        AppLock.unlocked = true; prefs.helpSeen = true
        Robolectric.buildActivity(MainActivity::class.java).setup().use { body(it.get()) }
    }

    /** Toca "emparejar" y devuelve [text] como lo hace el lector de QR. */
    private fun scan(a: MainActivity, text: String) {
        a.findViewById<android.view.View>(R.id.cardPair)!!.performClick()
        val pedido = shadowOf(a).nextStartedActivityForResult
        // The card must start the scanner's CaptureActivity for a result; the test replies with
        // Intents.Scan.RESULT as the scanner would.
        assertEquals(CaptureActivity::class.java.name, pedido.intent.component!!.className)
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Espera un diálogo con ese mensaje. */
    private fun waitFor(msg: String) = waitFor(msg) {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }
}
