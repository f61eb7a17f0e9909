package com.norretra.celpcbackup

import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.norretra.celpcbackup.sync.SyncBus
import com.norretra.celpcbackup.ui.AppLock
import com.norretra.celpcbackup.ui.MainActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BackupTest : Base() {
    @Test fun backupCopiesNewMediaAndItsLogToThePc() {
        val pc = pc(); pair(pc); grant()
        val bytes = ByteArray(1_500_000) { (it % 251).toByte() }
        photo("DCIM/Camera/", "a.jpg", bytes, 1_700_000_000)
        val r = sync()
        assertEquals(1, r.uploaded)
        assertArrayEquals(bytes, File(pcDir, "DCIM/Camera/a.jpg").readBytes())
        // El registro del celular queda en la PC.
        assertTrue(pc.logs().values.any { "a.jpg" in it })
    }

    @Test fun backUpNowOnTheMainScreenCopiesToThePc() {
        pair(pc()); grant(); AppLock.unlocked = true
        val bytes = ByteArray(300_000) { (it % 13).toByte() }
        photo("DCIM/Camera/", "a.jpg", bytes, 1_700_000_000)
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            c.get().findViewById<View>(R.id.btnSyncNow).performClick()
            esperar { trabajo().state.isFinished && !c.get().syncing }
            assertEquals(WorkInfo.State.SUCCEEDED, trabajo().state)
            assertArrayEquals(bytes, File(pcDir, "DCIM/Camera/a.jpg").readBytes())
            val fin = app.getString(R.string.sync_done_ok, 1, 0)
            assertEquals(fin, SyncBus.resumen.value)
            assertEquals(fin, c.get().findViewById<TextView>(R.id.tvProgress).text.toString())
            assertEquals(1L, prefs.totalCopied)
        }
    }

    @Test fun stopButtonCancelsARunningBackup() {
        pair(pc()); grant(); AppLock.unlocked = true
        val total = 40
        for (i in 1..total) photo("DCIM/Many/", "m$i.jpg", ByteArray(2_000) { i.toByte() }, 1_000L + i)
        val enPc = { File(pcDir, "DCIM/Many").list()?.count { !it.startsWith(".") } ?: 0 }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
            val boton = c.get().findViewById<View>(R.id.btnSyncNow)
            boton.performClick()
            esperar { c.get().syncing && enPc() > 0 }
            boton.performClick()
            esperar { trabajo().state.isFinished && !c.get().syncing }
            assertEquals(WorkInfo.State.CANCELLED, trabajo().state)
            assertFalse(c.get().syncing)
        }
        assertTrue(enPc() < total)
        // El motor quedó libre y lo ya hecho no se repite.
        val r = sync()
        assertTrue(r.scanned < total)
        assertEquals(total, enPc())
    }

    @Test fun failedFileIsRetriedNextRunAndWhatThePcHasIsSkipped() {
        val pc = pc(); pair(pc); grant()
        photo("DCIM/Camera/", "a.jpg", byteArrayOf(1, 2, 3), 1_000)
        photo("DCIM/Camera/", "b.jpg", byteArrayOf(4, 5, 6), 2_000)
        // La PC no puede guardar a.jpg: ocupa su lugar una carpeta.
        val estorbo = File(pcDir, "DCIM/Camera/a.jpg").apply { mkdirs(); resolve("x").writeText("x") }
        val r1 = sync()
        assertEquals(1, r1.uploaded); assertEquals(1, r1.failed)
        // b.jpg (más nuevo) subió, pero la marca queda antes de a.jpg.
        assertEquals(999L, prefs.folderWatermarks["DCIM/"])
        estorbo.deleteRecursively()
        val r2 = sync()
        assertEquals(1, r2.uploaded); assertEquals(1, r2.skipped)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(pcDir, "DCIM/Camera/a.jpg").readBytes())
        // b.jpg se salteó por /check: la última subida fue a.jpg.
        assertEquals("a.jpg", pc.lastUploadMeta()["n"])
        assertEquals(2_000L, prefs.folderWatermarks["DCIM/"])
    }

    @Test fun backupGivesUpAfterTwoFilesFailWithoutSendingAByte() {
        pair(pc()); grant()
        for (i in 1..3) photo("DCIM/Camera/", "g$i.jpg", byteArrayOf(i.toByte()), 1_000L + i)
        // Los archivos ya no se pueden leer: ninguno llega a mandar un byte.
        File(tmp.root, "storage/DCIM/Camera").listFiles()!!.forEach { it.delete() }
        val events = mutableListOf<String>()
        val r = sync(events = events)
        assertEquals(2, r.failed)
        assertTrue(app.getString(R.string.sync_gave_up) in events)
    }

    @Test fun discoveryFindsThePcWhenItsAddressChanged() {
        val pc = pc(udpPort = Prefs.DEFAULT_PORT); pair(pc); grant()
        val muerto = closedPort()
        prefs.pcPort = muerto
        photo("DCIM/Camera/", "d.jpg", byteArrayOf(9), 1_000)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        wifi.setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007F; netmask = -1 })
        assertEquals(1, sync(discover = true).uploaded)
        assertEquals("127.0.0.1", prefs.pcHost); assertEquals(pc.port(), prefs.pcPort)
        // Sin IP en el Wi-Fi no se busca.
        prefs.pcPort = muerto
        wifi.setDhcpInfo(DhcpInfo().apply { ipAddress = 0; netmask = -1 })
        val events = mutableListOf<String>()
        assertNull(sync(discover = true, events = events).target)
        assertTrue(app.getString(R.string.sync_no_pc) in events)
    }

    private fun trabajo(): WorkInfo =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("celpc-backup-now").get().single()
}
