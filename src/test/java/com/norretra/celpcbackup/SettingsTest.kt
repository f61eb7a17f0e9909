package com.norretra.celpcbackup

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.textfield.TextInputLayout
import com.norretra.celpcbackup.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PcServer

class SettingsTest : Base() {
    @Test fun settingsSaveAndTestTheAddressRescanScheduleAndFeedback() {
        val pc = pc(); pair(pc)
        prefs.pcPort = closedPort()
        prefs.folderWatermarks = mapOf("DCIM/Camera/" to 1_700_000_000L)
        withSettings { a ->
            assertEquals(app.getString(R.string.host_invalid), saveHost(a, "pc.lan"))
            assertNull(prefs.manualHost)
            val host = "127.0.0.1:${pc.port()}"
            assertNull(saveHost(a, host))
            assertEquals(app.getString(R.string.host_saved, host), text(a, R.id.tvHostMsg))
            assertEquals(host, prefs.manualHost)
            click(a, R.id.btnTestPc)
            waitFor(app.getString(R.string.test_ok, PcServer.NOMBRE)) { text(a, R.id.tvHostMsg) }

            click(a, R.id.btnRescan)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(emptyMap<String, Long>(), prefs.folderWatermarks)

            click(a, R.id.switchAuto)
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("celpc-backup-periodic").get()
            assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })

            click(a, R.id.btnFeedback)
            val web = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, web.action)
            assertEquals("https", web.data!!.scheme)
        }
    }

    @Test fun addressNeedsOctetsUpTo255AndAPortIn1To65535() {
        val pc = pc(); pair(pc)
        withSettings { a ->
            for (mala in listOf("300.1.1.1", "10.0.0.1:0", "10.0.0.1:65536")) {
                assertEquals(mala, app.getString(R.string.host_invalid), saveHost(a, mala))
            }
            assertNull(prefs.manualHost)
            assertNull(saveHost(a, "10.0.0.1:65535"))
            // Sin puerto vale, y la prueba usa el puerto guardado.
            assertNull(saveHost(a, "127.0.0.1"))
            assertEquals("127.0.0.1", prefs.manualHost)
            click(a, R.id.btnTestPc)
            waitFor(app.getString(R.string.test_ok, PcServer.NOMBRE)) { text(a, R.id.tvHostMsg) }
        }
    }

    @Test fun changingThePinNeedsTheCurrentOne() {
        prefs.setAppPassword("1234")
        withSettings { a ->
            click(a, R.id.btnChangePin)
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            val (actual, nueva) = editTexts(d.window!!.decorView)
            actual.setText("9999"); nueva.setText("5678")
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(app.getString(R.string.pin_wrong), actual.error?.toString())
            assertTrue(d.isShowing)
            actual.setText("1234")
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertFalse(d.isShowing)
        }
        assertTrue(prefs.verifyAppPassword("5678"))
        assertFalse(prefs.verifyAppPassword("1234"))
    }

    private fun withSettings(body: (SettingsActivity) -> Unit) =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().use { body(it.get()) }

    private fun click(a: SettingsActivity, id: Int) {
        a.findViewById<View>(id)!!.performClick(); shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(a: SettingsActivity, id: Int) = a.findViewById<TextView>(id)!!.text.toString()

    /** Escribe la dirección, la guarda y devuelve el error del campo (null = aceptada). */
    private fun saveHost(a: SettingsActivity, s: String): String? {
        a.findViewById<EditText>(R.id.etManualHost)!!.setText(s)
        click(a, R.id.btnSaveHost)
        return a.findViewById<TextInputLayout>(R.id.tilManualHost)!!.error?.toString()
    }
}
