/*
 * Drives FoldersActivity under Robolectric against media seeded through Device, then checks what
 * Prefs holds afterwards and what a sync puts in pcDir. The first test covers the MediaStore
 * folder rows, the videos checkbox, adding a document tree through the system picker, and saving.
 * The second uses a row's delete action and completes the system deletion request by hand. Any
 * step that depends on the background folder load goes through cargada, which polls the hint text
 * until it no longer shows the loading string, so clicks land on the rows of the finished list.
 */
package com.norretra.celpcbackup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.checkbox.MaterialCheckBox
import com.norretra.celpcbackup.ui.FoldersActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView
import stubs.Device

class FoldersTest : Base() {
    @Test fun foldersScreenSavesTheChoiceAndAPickedFolderIsBackedUp() {
        val pc = pc(); pair(pc); grant()
        photo("DCIM/Camera/", "a.jpg", byteArrayOf(1, 2, 3), 1_700_000_000)
        photo("DCIM/Camera/", "b.jpg", byteArrayOf(4, 5), 1_700_000_001)
        photo("Pictures/Screenshots/", "s.png", byteArrayOf(6), 1_700_000_002)
        File(Device.media.root, "Docs/notes.txt").apply { parentFile!!.mkdirs(); writeText("hola") }
        Robolectric.buildActivity(FoldersActivity::class.java).setup().use { c ->
            val a = c.get()
            cargada(a)
            // Only the two MediaStore folders appear as rows, in this order: Docs/notes.txt is
            // written as a plain file, not added as media, so it gets no row.
            val f = filas(a)   // DCIM/Camera/ (2), Pictures/Screenshots/ (1); las dos comunes, marcadas
            assertTrue(f.size == 2 && f[0].text.contains("(2)") && f[1].text.contains("(1)") && f.all { it.isChecked })
            // The later assertion that contentKinds is only "photos" shows this click turns videos
            // off; the list reloads afterwards, hence the next cargada.
            a.findViewById<MaterialCheckBox>(R.id.cbVideos).performClick()
            cargada(a)
            a.findViewById<Button>(R.id.btnAddFolder).performClick()
            // The add button must start an ACTION_OPEN_DOCUMENT_TREE request for a result; the
            // test answers it with the tree URI for Docs/, as the system picker would.
            val pedido = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pedido.action)
            shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, Intent().setData(Device.docs.treeUri("Docs/")))
            assertEquals(app.getString(R.string.saf_added, "Docs"), ShadowToast.getTextOfLatestToast())
            // Mientras la lista recarga, un toque en guardar no pierde la carpeta recién agregada.
            runCatching { ShadowView.clickOn(a.findViewById(R.id.btnSaveFolders)) }
            // safFolders must already hold the tree at this point, whether or not the click during
            // the reload went through; runCatching lets a throw from that click pass.
            assertEquals(setOf(Device.docs.treeUri("Docs/").toString()), prefs.safFolders)
            cargada(a)
            // Row 0 is DCIM/Camera/, so this leaves only Pictures/Screenshots/ selected.
            filas(a)[0].performClick()   // DCIM/Camera/ fuera
            a.findViewById<Button>(R.id.btnSaveFolders).performClick()
            assertEquals(setOf("Pictures/Screenshots/"), prefs.selectedFolders)
            assertEquals(setOf("photos"), prefs.contentKinds)
            assertEquals(setOf(Device.docs.treeUri("Docs/").toString()), prefs.safFolders)
            assertTrue(a.isFinishing)
        }
        // This sync runs after the activity is closed, so it works only from the saved Prefs: the
        // tree file lands under its folder name, Screenshots is copied, and the unchecked Camera
        // folder is not.
        sync()
        assertEquals("hola", File(pcDir, "Docs/notes.txt").readText())
        assertTrue(File(pcDir, "Pictures/Screenshots/s.png").exists())
        assertFalse(File(pcDir, "DCIM/Camera/a.jpg").exists())
    }

    /**
     * Dates are in seconds before now. old.jpg is 100 days old, new.jpg is 60 and the watermark is
     * 80, with a 30-day cutoff. Both photos pass the cutoff, but only old.jpg is dated before the
     * watermark, so only it may be deleted.
     */
    @Test fun freeSpaceDeletesOnlyOldBackedUpMediaOnceTheSystemConfirms() {
        val ahora = System.currentTimeMillis() / 1000
        val dia = 86_400L
        val viejo = photo("DCIM/Camera/", "old.jpg", ByteArray(1000), ahora - 100 * dia)
        photo("DCIM/Camera/", "new.jpg", ByteArray(500), ahora - 60 * dia)
        prefs.folderWatermarks = mapOf("DCIM/Camera/" to ahora - 80 * dia)
        Robolectric.buildActivity(FoldersActivity::class.java).setup().use { c ->
            val a = c.get()
            cargada(a)
            (filas(a)[0].parent as LinearLayout).getChildAt(1).performClick()   // borrar viejos
            a.findViewById<EditText>(R.id.etDeleteDays).setText("30")
            a.findViewById<Button>(R.id.btnDeleteOld).performClick()
            // Deletion goes through a system IntentSender request, and only the file in
            // pendingDelete is offered.
            esperar { shadowOf(a).lastIntentSenderRequest != null }
            assertEquals(listOf(viejo), Device.media.pendingDelete)
            // confirmPendingDelete performs the deletion the user would approve and reports one
            // file.
            assertEquals(1, Device.media.confirmPendingDelete())
            // Feeding RESULT_OK back under the request's code is what lets the activity record the
            // freed counters; idling runs the work that handling posts to the main thread.
            shadowOf(a).callOnActivityResult(shadowOf(a).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The counters are one file and 1000 bytes, the size given to old.jpg.
        assertEquals(1L, prefs.freedFiles)
        assertEquals(1000L, prefs.freedBytes)
        assertFalse(File(Device.media.root, "DCIM/Camera/old.jpg").exists())
        assertTrue(File(Device.media.root, "DCIM/Camera/new.jpg").exists())
    }

    /** Casilla "respaldar" de cada fila de carpeta del MediaStore, en orden. */
    private fun filas(a: Activity) = a.findViewById<LinearLayout>(R.id.foldersContainer).children
        .filterIsInstance<LinearLayout>().map { it.getChildAt(0) as MaterialCheckBox }.toList()

    /** Espera a que termine la carga de carpetas (en Dispatchers.IO). */
    private fun cargada(a: Activity) = esperar {
        // esperar returns quietly on timeout, so a load that never ends shows up as a failed
        // assertion further on.
        a.findViewById<TextView>(R.id.tvFoldersHint).text.toString() != app.getString(R.string.folders_loading)
    }
}
