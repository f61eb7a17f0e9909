/*
 * Tests MainActivity with AppLock set open before each test. The status card test changes
 * permissions and Prefs one step at a time and runs pause/resume so the activity re-reads them.
 * The card title moves through permission, pairing, device name, folders and ready. Other tests
 * cover the permission button, the device-name dialog and that name arriving at the PC as upload
 * metadata "dn", notices served by AvisosServer, and the help screen, which opens only until
 * helpSeen is set.
 */
package com.norretra.celpcbackup

import android.content.pm.PackageManager
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norretra.celpcbackup.ui.AppLock
import com.norretra.celpcbackup.ui.HelpActivity
import com.norretra.celpcbackup.ui.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AvisosServer

class MainScreenTest : Base() {
    @Before fun desbloquear() { AppLock.unlocked = true }

    @Test fun statusCardWalksTheStepsAndStatsAndLogShowPrefs() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val a = c.get()
            // The card is checked only after a pause/resume, which is how the test makes the
            // activity pick up Prefs changed behind its back.
            fun titulo(): String { c.pause().resume(); return texto(a, R.id.tvStatusTitle) }
            assertEquals(a.getString(R.string.st_perm_title), titulo())
            grant()
            assertEquals(a.getString(R.string.st_pair_title), titulo())
            // Any non-empty secret is enough to move the card past the pairing step.
            prefs.secretKey = "clave"
            assertEquals(a.getString(R.string.st_name_title), titulo())
            prefs.deviceName = "Moto"
            assertEquals(a.getString(R.string.st_folders_title), titulo())
            prefs.selectedFolders = setOf("DCIM/Camera/")
            assertEquals(a.getString(R.string.st_ready_title), titulo())
            // In the ready state the fix button is hidden.
            assertEquals(View.GONE, a.findViewById<View>(R.id.btnStatusFix).visibility)

            // addCopied and addFreed take a count and a byte total. The card shows the count, with
            // the bytes formatted by Formatter.formatShortFileSize in the subtitle.
            prefs.addCopied(3, 2048); prefs.addFreed(2, 5_000_000); prefs.addLog("copiado a.jpg")
            c.pause().resume()
            assertEquals("3", texto(a, R.id.tvStatCopied))
            assertEquals(a.getString(R.string.stat_copied, Formatter.formatShortFileSize(a, 2048)), texto(a, R.id.tvStatCopiedSub))
            assertEquals("2", texto(a, R.id.tvStatFreed))
            assertTrue(texto(a, R.id.tvStatFreedSub).contains(Formatter.formatShortFileSize(a, 5_000_000)))
            assertTrue(texto(a, R.id.tvLog).endsWith("copiado a.jpg"))
            // Clearing empties both the view and the stored log.
            a.findViewById<View>(R.id.btnClearLog).performClick()
            assertEquals("", texto(a, R.id.tvLog))
            assertEquals("", prefs.getLog())
        }
    }

    @Test fun grantButtonAsksForMediaAccessAndHidesOnceGranted() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val a = c.get()
            val boton = a.findViewById<View>(R.id.btnGrant)
            assertEquals(View.VISIBLE, boton.visibility)
            boton.performClick()
            val pedido = shadowOf(a).lastRequestedPermission
            // The button asks for exactly Permissions.required().
            assertArrayEquals(Permissions.required(), pedido.requestedPermissions)
            grant()
            @Suppress("DEPRECATION")
            a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            assertEquals(View.GONE, boton.visibility)
        }
    }

    @Test fun thePhonesNameIsSentWithItsBackups() {
        val pc = pc(); pair(pc); grant()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            c.get().findViewById<View>(R.id.cardName).performClick()
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            // The first EditText under the dialog's decor view is the name field.
            editTexts(d.window!!.decorView).first().setText("Moto de Ana")
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Moto de Ana", prefs.deviceName)
            assertEquals("Moto de Ana", texto(c.get(), R.id.tvDeviceName))
        }
        photo("DCIM/Camera/", "a.jpg", ByteArray(1000) { it.toByte() }, 1_700_000_000)
        // One 1000-byte photo gives one upload, and the metadata the PC recorded for it carries
        // the saved name under "dn".
        assertEquals(1, sync().uploaded)
        assertEquals("Moto de Ana", pc.lastUploadMeta()["dn"])
    }

    @Test fun aNoticeIsShownUntilClosed() {
        val json = tmp.newFile("avisos.json")
        // Three notices: a1 is complete, a0 has blank text and an empty link, and a2 has a
        // non-https link.
        json.writeText("""[{"id":"a1","titulo":"Novedad","texto":"Hay versión nueva","boton":"Ver","url":"https://example.com/n"},
            {"id":"a0","titulo":"Vacío","texto":"  ","boton":"","url":""},
            {"id":"a2","titulo":"Otro","texto":"Segundo aviso","boton":"Ver","url":"http://example.com/n"}]""")
        AvisosServer(json, 443).also { it.start(); onStop(it::stop) }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val a = c.get()
            // Notices are fetched asynchronously; esperarAviso waits for the card to appear and
            // asserts it did.
            esperarAviso(a)
            assertEquals("Novedad", texto(a, R.id.tvAvisoTitulo))
            assertEquals("Hay versión nueva", texto(a, R.id.tvAvisoTexto))
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnAvisoAccion).visibility)
            // Closing hides the card and records the notice id in avisosVistos.
            a.findViewById<View>(R.id.btnAvisoCerrar).performClick()
            assertEquals(View.GONE, a.findViewById<View>(R.id.cardAviso).visibility)
            assertEquals(setOf("a1"), prefs.avisosVistos)
        }
        // El cerrado no vuelve; el de texto en blanco se descarta y un enlace que no es https también.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            esperarAviso(c.get())
            assertEquals("Otro", texto(c.get(), R.id.tvAvisoTitulo))
            // a2 is still shown, but without its link the action button is hidden.
            assertEquals(View.GONE, c.get().findViewById<View>(R.id.btnAvisoAccion).visibility)
        }
    }

    @Test fun helpOpensOnTheFirstRunOnly() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val i = shadowOf(c.get()).nextStartedActivity
            assertEquals(HelpActivity::class.java.name, i.component!!.className)
            Robolectric.buildActivity(HelpActivity::class.java, i).setup().use { h ->
                h.get().findViewById<View>(R.id.btnHelpOk).performClick()
                assertTrue(h.get().isFinishing)
            }
        }
        // prefs is a separate Prefs instance, so this reads what the activities stored.
        assertTrue(prefs.helpSeen)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            assertNull(shadowOf(c.get()).nextStartedActivity)
        }
    }

    private fun texto(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()


    /**
     * Fails the test if the notice card never becomes visible within esperar's default timeout.
     */
    private fun esperarAviso(a: MainActivity) {
        val card = a.findViewById<View>(R.id.cardAviso)
        esperar { card.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, card.visibility)
    }
}
