/*
 * Runs both background backup paths against the paired PC server with media permission granted.
 * The periodic test enables SyncScheduler, finds the unique periodic work, has the WorkManager
 * test driver mark its constraints and period as met, then waits until the file is in pcDir and
 * SyncBus.corriendo is false. The instant test creates InstantSyncService and follows its
 * notification text. Pausing stops automatic copies, but ACTION_SYNC_NOW still copies.
 */
package com.norretra.celpcbackup

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.norretra.celpcbackup.sync.InstantSyncService
import com.norretra.celpcbackup.sync.SyncBus
import com.norretra.celpcbackup.sync.SyncScheduler
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServiceTest : Base() {
    @Test fun periodicBackupRunsTheWorkerThatBacksUp() {
        pair(pc()); grant()
        photo("DCIM/Camera/", "p.jpg", byteArrayOf(7, 8, 9), 1_000)
        SyncScheduler.enable(app)
        // single() fails unless exactly one periodic work item is enqueued under this name.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("celpc-backup-periodic").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        val f = File(pcDir, "DCIM/Camera/p.jpg")
        // The wait also requires the run to be over, so the file is read only after the backup has
        // finished.
        esperar { f.isFile && !SyncBus.corriendo.value }
        assertArrayEquals(byteArrayOf(7, 8, 9), f.readBytes())
    }

    @Test fun instantBackupCopiesNewPhotosUnlessPaused() {
        pair(pc()); grant()
        prefs.plan = "web"; prefs.syncIntervalMinutes = 0
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val texto = { nm.getNotification(InstantSyncService.NOTIF_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty() }
        // Each single-photo backup should end with this summary, built from 1 and 0.
        val hecho = app.getString(R.string.sync_done_ok, 1, 0)
        val c = Robolectric.buildService(InstantSyncService::class.java).create()
        try {
            // El respaldo inicial no encuentra nada.
            esperar { texto().startsWith(app.getString(R.string.instant_uptodate, "")) }
            photo("DCIM/Camera/", "n1.jpg", byteArrayOf(1), 1_000)
            val f1 = File(pcDir, "DCIM/Camera/n1.jpg")
            esperar { f1.isFile && hecho in texto() }
            assertTrue(f1.isFile)

            // En pausa, una foto nueva no se respalda sola...
            c.get().onStartCommand(Intent(InstantSyncService.ACTION_TOGGLE_PAUSE), 0, 2)
            photo("DCIM/Camera/", "n2.jpg", byteArrayOf(2), 2_000)
            val f2 = File(pcDir, "DCIM/Camera/n2.jpg")
            // The photo is given 4.5 seconds to be picked up, and while paused it must still be
            // missing.
            esperar(4_500) { f2.isFile }
            assertFalse(f2.isFile)
            // ...pero "respaldar ahora" sí.
            c.get().onStartCommand(Intent(InstantSyncService.ACTION_SYNC_NOW), 0, 3)
            esperar { f2.isFile && hecho in texto() }
            assertTrue(f2.isFile)
            // La notificación muestra el último respaldo ("... a las HH:mm: <resumen>").
            val (antes, despues) = app.getString(R.string.instant_last, "\u0000", hecho).split("\u0000")
            assertTrue(texto().startsWith(antes) && texto().endsWith(despues))
        } finally {
            // Destroying in finally stops the service even when an assertion fails.
            c.destroy()
        }
    }
}
