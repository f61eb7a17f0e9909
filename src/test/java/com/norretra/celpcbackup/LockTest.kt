/*
 * Exercises LockActivity and the PIN records stored by Prefs. Helpers work through the real views:
 * teclear fills the PIN fields, presses the button and maps the error text back to a string id;
 * olvidar walks the forgot-PIN dialog and waits out the checking message. With no PIN stored, the
 * screen is in create mode (second field shown, forgot link hidden). Creating a PIN unlocks and
 * starts MainActivity, and later launches ask for the single PIN. AppLock.unlocked is static, so
 * Base clears it before each test and this file clears it again between launches.
 */
package com.norretra.celpcbackup

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norretra.celpcbackup.ui.AppLock
import com.norretra.celpcbackup.ui.LockActivity
import com.norretra.celpcbackup.ui.MainActivity
import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LockTest : Base() {
    @Test fun launcherAsksToCreateAPinFirst() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The launcher entry resolves to LockActivity, so the app opens on the lock screen.
        assertEquals(LockActivity::class.java.name, app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name)
        Robolectric.buildActivity(LockActivity::class.java).setup().use { c ->
            val b = c.get()
            assertEquals(app.getString(R.string.lock_create_title), b.findViewById<android.widget.TextView>(R.id.tvLockTitle).text.toString())
            assertEquals(View.VISIBLE, b.findViewById<View>(R.id.tilPin2).visibility)
            assertEquals(View.GONE, b.findViewById<View>(R.id.tvForgot).visibility)
        }
    }

    @Test fun aCreatedPinIsAskedForAndOpensTheMainScreen() {
        Robolectric.buildActivity(LockActivity::class.java).setup().use { c ->
            assertEquals(R.string.lock_short, teclear(c.get(), "12", "12"))
            assertEquals(R.string.lock_mismatch, teclear(c.get(), "1234", "1235"))
            teclear(c.get(), "1234", "1234")
            assertTrue(AppLock.unlocked)
            assertEquals(MainActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component!!.className)
        }
        // The PIN saved above stays in Prefs, so this second launch opens in enter mode with the
        // repeat field hidden.
        AppLock.unlocked = false
        Robolectric.buildActivity(LockActivity::class.java).setup().use { c ->
            val a = c.get()
            assertEquals(View.GONE, a.findViewById<View>(R.id.tilPin2).visibility)
            // A wrong PIN shows lock_wrong and leaves the flag false.
            assertEquals(R.string.lock_wrong, teclear(a, "9999"))
            assertFalse(AppLock.unlocked)
            teclear(a, "1234")
            assertTrue(AppLock.unlocked)
            assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            // After unlocking, the activity also finishes itself.
            assertTrue(a.isFinishing)
        }
    }

    /**
     * With the paired server running, the reset succeeds and the screen switches to create mode.
     * After pc.stop the paired port no longer answers, so the fail message shows and the screen
     * stays in enter mode.
     */
    @Test fun forgottenPinIsResetOnlyWhenThePairedPcAnswers() {
        prefs.setAppPassword("1234")
        val pc = pc(); pair(pc)
        Robolectric.buildActivity(LockActivity::class.java).setup().use { c ->
            assertEquals(app.getString(R.string.lock_forgot_ok), olvidar(c.get()))
            assertEquals(View.VISIBLE, c.get().findViewById<View>(R.id.tilPin2).visibility)
        }
        pc.stop()
        Robolectric.buildActivity(LockActivity::class.java).setup().use { c ->
            assertEquals(app.getString(R.string.lock_forgot_fail), olvidar(c.get()))
            assertEquals(View.GONE, c.get().findViewById<View>(R.id.tilPin2).visibility)
        }
    }

    @Test fun pinRecordsVerifyWithTheirOwnIterationsAndLegacyHashesMigrate() {
        val sp = app.getSharedPreferences("celpc", Context.MODE_PRIVATE)
        prefs.setAppPassword("1234")
        // New records are written as "pbkdf2:<iterations>:<salt hex>:<hash hex>" with 120000
        // iterations.
        assertTrue(sp.getString("app_pass_hash", "")!!.startsWith("pbkdf2:120000:"))
        assertTrue(prefs.verifyAppPassword("1234"))
        assertFalse(prefs.verifyAppPassword("1243"))
        // Un registro guardado con otra cantidad de iteraciones.
        val sal = ByteArray(16) { it.toByte() }
        // This builds a record by hand: PBKDF2-HMAC-SHA256 over salt bytes 0..15, with 1000
        // iterations and a 256-bit key. Verification must take the count from the record, not
        // assume 120000.
        val h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec("5678".toCharArray(), sal, 1000, 256)).encoded
        sp.edit().putString("app_pass_hash", "pbkdf2:1000:${hex(sal)}:${hex(h)}").commit()
        assertTrue(prefs.verifyAppPassword("5678"))
        assertFalse(prefs.verifyAppPassword("1234"))
        // Hash SHA-256 viejo: entra y pasa a PBKDF2 con la sal borrada.
        val viejo = hex(MessageDigest.getInstance("SHA-256").digest("sal0".toByteArray() + "2468".toByteArray()))
        sp.edit().putString("app_pass_salt", "sal0").putString("app_pass_hash", viejo).commit()
        // A wrong PIN against a legacy record leaves the stored hash untouched.
        assertFalse(prefs.verifyAppPassword("2469"))
        assertEquals(viejo, sp.getString("app_pass_hash", ""))
        // Only a correct PIN triggers the rewrite to pbkdf2, and the separate salt becomes an
        // empty string rather than being removed.
        assertTrue(prefs.verifyAppPassword("2468"))
        assertTrue(sp.getString("app_pass_hash", "")!!.startsWith("pbkdf2:"))
        assertEquals("", sp.getString("app_pass_salt", null))
        assertTrue(prefs.verifyAppPassword("2468"))
        assertFalse(prefs.verifyAppPassword("2469"))
    }

    /**
     * Two lowercase hex digits per byte, the encoding the pbkdf2 record uses for salt and hash.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** Escribe el PIN (y su repetición) y toca el botón; devuelve el error mostrado (id) o 0. */
    private fun teclear(a: LockActivity, pin: String, pin2: String = ""): Int {
        // pin2 defaults to empty for enter mode. The result is 0 when the shown text matches none
        // of the three error strings, including when no error is shown.
        a.findViewById<EditText>(R.id.etPin).setText(pin)
        a.findViewById<EditText>(R.id.etPin2).setText(pin2)
        a.findViewById<View>(R.id.btnLock).performClick()
        val t = a.findViewById<TextView>(R.id.tvLockError).text.toString()
        return listOf(R.string.lock_short, R.string.lock_mismatch, R.string.lock_wrong)
            .firstOrNull { a.getString(it) == t } ?: 0
    }

    /** "Olvidé el PIN" → confirmar; espera la respuesta de la PC y devuelve el texto mostrado. */
    private fun olvidar(a: LockActivity): String {
        // Opens the forgot dialog and confirms it; the PC check is asynchronous, so the result is
        // read once the text leaves lock_forgot_checking.
        a.findViewById<View>(R.id.tvForgot).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val tv = a.findViewById<TextView>(R.id.tvLockError)
        esperar { tv.text.toString() != a.getString(R.string.lock_forgot_checking) }
        return tv.text.toString()
    }
}
