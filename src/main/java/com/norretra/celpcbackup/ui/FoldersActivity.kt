/*
 * Lets the user choose which content kinds and folders are backed up, which folders may have old
 * files deleted, and which extra document-tree folders are included, and stores these choices in
 * Prefs. loadFolders lists folders off the main thread from MediaRepository, from FileRepository
 * when all-files access is granted, and from prefs.safFolders. It then rebuilds the checkbox list,
 * keeping ticks that have not been saved yet. The rows and safRows lists are the state that
 * saveAndFinish and deleteNow read. Deletion runs in two steps: deleteNow stores pendingDelete and
 * opens the system delete request, and deleteLauncher consumes that value when the result arrives.
 */
package com.norretra.celpcbackup.ui

import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.divider.MaterialDivider
import com.norretra.celpcbackup.Permissions
import com.norretra.celpcbackup.Prefs
import com.norretra.celpcbackup.R
import com.norretra.celpcbackup.databinding.ActivityFoldersBinding
import com.norretra.celpcbackup.media.FileRepository
import com.norretra.celpcbackup.media.MediaFolder
import com.norretra.celpcbackup.media.MediaRepository
import com.norretra.celpcbackup.media.SafRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FoldersActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFoldersBinding
    /**
     * Assigned in onCreate before any listener is registered or any load starts, because every
     * handler below reads or writes through it.
     */
    lateinit var prefs: Prefs

    /**
     * Rebuilt from scratch by each loadFolders call, with one entry per folder row. The first
     * element is the key written to selectedFolders and deleteFolders.
     */
    private val rows = mutableListOf<Triple<String, MaterialCheckBox, MaterialCheckBox>>()
                              // (relativePath, respaldar, borrar checkbox)
    private var pendingDelete: MediaRepository.DeleteCandidates? = null

    // Carpetas extra vía SAF
    private val safRows = mutableListOf<Pair<String, MaterialCheckBox>>()

    /**
     * A null uri means the picker was dismissed. The persistable read grant keeps the tree
     * readable later. If taking it throws, the error is swallowed and the URI is still stored.
     */
    private val addFolderLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri == null) return@registerForActivityResult
            try {
                contentResolver.takePersistableUriPermission(
                    uri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (e: Exception) {
            }
            prefs.safFolders = prefs.safFolders + uri.toString()
            Toast.makeText(
                this,
                getString(R.string.saf_added, SafRepository.displayName(this, uri.toString())),
                Toast.LENGTH_LONG,
            ).show()
            loadFolders()
        }

    /**
     * pendingDelete is cleared before the check, so a later result can never reuse old candidates.
     * Freed counts and bytes are recorded only when the user confirmed the system dialog.
     */
    private val deleteLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val pend = pendingDelete
            pendingDelete = null
            if (result.resultCode == RESULT_OK && pend != null) {
                prefs.addFreed(pend.uris.size, pend.bytes)
                Toast.makeText(
                    this,
                    getString(R.string.delete_done_size, pend.uris.size, fmtSize(pend.bytes)),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }

    /**
     * Values under 1024 are returned as a plain number. Otherwise the value is divided by 1024
     * until it drops below 1024 or the last unit index is reached. For example, 5242880 bytes
     * gives 5120.0 and then 5.0, with i = 1.
     */
    private fun fmtSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes"
        val u = arrayOf("", "", "", "")
        var v = bytes / 1024.0
        var i = 0
        while (v >= 1024 && i < u.size - 1) { v /= 1024; i++ }
        return (if (v >= 10) "" else "").format(java.util.Locale.getDefault(), v, u[i])
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFoldersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applyBarInsets()
        // Must come before the listener setup below, since the initial checkbox states are read
        // from prefs.
        prefs = Prefs(this)

        binding.etDeleteDays.setText(prefs.deleteAfterDays.toString())
        binding.btnSaveFolders.setOnClickListener { saveAndFinish() }
        binding.btnDeleteOld.setOnClickListener { deleteNow() }

        binding.btnAddFolder.setOnClickListener {
            addFolderLauncher.launch(null)
        }

        binding.btnAllFiles.setOnClickListener {
            showDisclosure(
                this, R.string.disclosure_allfiles,
            ) {
                try { startActivity(Permissions.allFilesSettingsIntent(this)) } catch (e: Exception) {}
            }
        }
        // Snapshot of the permission, taken so onResume can tell whether it changed while the user
        // was away.
        lastAllFiles = Permissions.hasAllFiles()

        // Qué tipos de contenido respaldar (filtro global del servicio)
        val kinds = prefs.contentKinds
        binding.cbPhotos.isChecked = Prefs.KIND_PHOTOS in kinds
        binding.cbVideos.isChecked = Prefs.KIND_VIDEOS in kinds
        binding.cbDocs.isChecked = Prefs.KIND_DOCS in kinds
        // The all-files box starts ticked only when the mode is saved and the plan is PLAN_WEB.
        binding.cbAllFiles.isChecked = prefs.allFilesMode && prefs.plan == Prefs.PLAN_WEB

        // Each toggle saves the kinds at once, refreshes the permission prompt, and reloads the
        // list so it is queried again with the updated prefs.
        val kindListener = android.widget.CompoundButton.OnCheckedChangeListener { _, _ ->
            saveKinds()
            updateAllFilesUi()
            loadFolders()
        }
        binding.cbPhotos.setOnCheckedChangeListener(kindListener)
        binding.cbVideos.setOnCheckedChangeListener(kindListener)
        binding.cbDocs.setOnCheckedChangeListener(kindListener)
        // On a plan other than PLAN_WEB, resetting isChecked to false fires this listener again
        // with checked false. That second pass saves allFilesMode as false and reloads.
        binding.cbAllFiles.setOnCheckedChangeListener { _, checked ->
            if (checked && prefs.plan != Prefs.PLAN_WEB) {
                Toast.makeText(this, getString(R.string.kind_allfiles_paid), Toast.LENGTH_LONG).show()
                binding.cbAllFiles.isChecked = false
                return@setOnCheckedChangeListener
            }
            saveKinds(); updateAllFilesUi(); loadFolders()
        }

        loadFolders()
    }

    private var lastAllFiles = false

    override fun onResume() {
        super.onResume()
        updateAllFilesUi()
        // al volver de Ajustes del sistema, si cambió el permiso de todos los
        // archivos, recarga las carpetas
        val nowAllFiles = Permissions.hasAllFiles()
        // The list is reloaded only when the permission actually flipped, so ordinary resumes do
        // not rebuild the rows.
        if (nowAllFiles != lastAllFiles) {
            lastAllFiles = nowAllFiles
            loadFolders()
        }
    }

    /**
     * Writes the three kind flags and the all-files mode together, so both always reflect the
     * current checkboxes.
     */
    private fun saveKinds() {
        val set = mutableSetOf<String>()
        if (binding.cbPhotos.isChecked) set.add(Prefs.KIND_PHOTOS)
        if (binding.cbVideos.isChecked) set.add(Prefs.KIND_VIDEOS)
        if (binding.cbDocs.isChecked) set.add(Prefs.KIND_DOCS)
        prefs.contentKinds = set
        prefs.allFilesMode = binding.cbAllFiles.isChecked
    }

    /** Pide "Acceso a todos los archivos" solo si el alcance lo necesita y falta. */
    private fun updateAllFilesUi() {
        // The button and hint appear only when the current settings need all-files access and it
        // is not granted.
        val need = prefs.needsAllFiles() && !Permissions.hasAllFiles()
        binding.btnAllFiles.visibility = if (need) View.VISIBLE else View.GONE
        binding.tvAllFilesHint.visibility = if (need) View.VISIBLE else View.GONE
    }

    /** Borra en el celular lo viejo de las carpetas marcadas, según la umbral. */
    private fun deleteNow() {
        // MediaStore.createDeleteRequest exists only from API 30 (R), so older devices stop here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Toast.makeText(this, getString(R.string.delete_needs11), Toast.LENGTH_LONG).show()
            return
        }
        // Text that is empty or not a number becomes 0 days.
        val days = binding.etDeleteDays.text?.toString()?.toIntOrNull() ?: 0
        val delFolders = rows.filter { it.third.isChecked }.map { it.first }.toSet()
        // The threshold and folders are saved before the query runs, so they persist even if the
        // user later cancels the dialog.
        prefs.deleteAfterDays = days
        prefs.deleteFolders = delFolders

        lifecycleScope.launch {
            val cand = withContext(Dispatchers.IO) {
                MediaRepository.deleteCandidates(
                    applicationContext, delFolders, prefs.folderWatermarks, days, prefs.mediaFilter(),
                )
            }
            // When nothing qualifies, no system dialog is shown and pendingDelete stays untouched.
            if (cand.uris.isEmpty()) {
                Toast.makeText(this@FoldersActivity, getString(R.string.delete_none), Toast.LENGTH_LONG).show()
                return@launch
            }
            // Must be set before launching, because deleteLauncher reads it when the result
            // returns.
            pendingDelete = cand
            Toast.makeText(this@FoldersActivity, getString(R.string.delete_confirm, cand.uris.size), Toast.LENGTH_SHORT).show()
            val pi = MediaStore.createDeleteRequest(contentResolver, cand.uris)
            deleteLauncher.launch(IntentSenderRequest.Builder(pi.intentSender).build())
        }
    }

    /**
     * Both buttons are disabled until the rows exist, because saving or deleting reads rows, which
     * is empty or stale while loading.
     */
    private fun loadFolders() {
        binding.tvFoldersHint.text = getString(R.string.folders_loading)
        // Sin lista cargada no hay qué guardar ni borrar: los dos botones esperan a que termine.
        binding.btnSaveFolders.isEnabled = false
        binding.btnDeleteOld.isEnabled = false
        lifecycleScope.launch {
            val folders = withContext(Dispatchers.IO) {
                val media = MediaRepository.listFolders(applicationContext, prefs.mediaFilter()).toMutableList()
                // Top-level storage folders are added only with all-files access, and only when
                // MediaStore shows no folder under the same first path segment.
                if (Permissions.hasAllFiles()) {
                    // carpetas de primer nivel del almacenamiento que no están ya
                    // entre las carpetas de primer nivel que ve MediaStore
                    val seen = media.map { it.relativePath.trim(*charArrayOf()).substringBefore('/') }.toSet()
                    val native = FileRepository.listTopFolders()
                        .filter { it.relativePath.trim(*charArrayOf()) !in seen }
                    media += native
                }
                media
            }
            val safList = withContext(Dispatchers.IO) {
                prefs.safFolders.map { it to SafRepository.displayName(applicationContext, it) }
            }
            // A null value means nothing has been saved yet, so each row falls back to isCommon.
            val saved = prefs.selectedFolders          // null = sin guardar (usar defaults)
            val savedDelete = prefs.deleteFolders
            // Lo marcado y aún sin guardar se conserva al recargar.
            val antes = rows.associateBy { it.first }
            val safAntes = safRows.toMap()
            binding.foldersContainer.removeAllViews()
            rows.clear()
            safRows.clear()

            val dp = resources.displayMetrics.density

            // Detectar nombres de carpeta repetidos (varios paths con el mismo nombre):
            // en ese caso se muestra además la ruta completa para distinguirlos.
            val prettyCount = folders.groupBy { FolderNames.pretty(this@FoldersActivity, it.relativePath) }
            val ambiguous = prettyCount.filterValues { it.size > 1 }.keys

            folders.forEachIndexed { i, f ->
                val row = LinearLayout(this@FoldersActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, (6 * dp).toInt(), 0, (6 * dp).toInt())
                }
                val backup = MaterialCheckBox(this@FoldersActivity).apply {
                    text = label(f, FolderNames.pretty(this@FoldersActivity, f.relativePath) in ambiguous)
                    // Priority order is the tick shown before the reload, then the saved
                    // selection, then isCommon. For example, an unseen "DCIM/Camera/" with nothing
                    // saved starts ticked.
                    isChecked = antes[f.relativePath]?.second?.isChecked
                        ?: saved?.contains(f.relativePath) ?: isCommon(f.relativePath)
                }
                val del = MaterialCheckBox(this@FoldersActivity).apply {
                    text = getString(R.string.folder_delete_old)
                    textSize = 12f
                    isChecked = antes[f.relativePath]?.third?.isChecked ?: (f.relativePath in savedDelete)
                    setPadding((28 * dp).toInt(), 0, 0, 0)
                }
                row.addView(backup)
                row.addView(del)
                binding.foldersContainer.addView(row)
                rows += Triple(f.relativePath, backup, del)
                // Dividers go only between folder rows, never after the last one.
                if (i < folders.size - 1) binding.foldersContainer.addView(MaterialDivider(this@FoldersActivity))
            }

            // Carpetas añadidas vía SAF
            if (safList.isNotEmpty()) {
                binding.foldersContainer.addView(MaterialDivider(this@FoldersActivity))
                val hdr = TextView(this@FoldersActivity).apply {
                    text = getString(R.string.saf_section)
                    textSize = 13f
                    setPadding(0, (12 * dp).toInt(), 0, (4 * dp).toInt())
                }
                binding.foldersContainer.addView(hdr)
                safList.forEach { (uri, name) ->
                    val cb = MaterialCheckBox(this@FoldersActivity).apply {
                        text = getString(R.string.saf_row_label, name)
                        // A newly added tree folder starts ticked.
                        isChecked = safAntes[uri]?.isChecked ?: true   // si se agregó, se respalda por defecto
                        setPadding(0, (6 * dp).toInt(), 0, (6 * dp).toInt())
                    }
                    binding.foldersContainer.addView(cb)
                    safRows += uri to cb
                }
            }

            // The empty message appears only when neither source returned anything.
            binding.tvFoldersHint.text = getString(
                if (folders.isEmpty() && safList.isEmpty()) R.string.folders_empty else R.string.folders_hint,
            )
            binding.btnSaveFolders.isEnabled = true
            binding.btnDeleteOld.isEnabled = true
        }
    }

    private fun label(f: MediaFolder, ambiguo: Boolean): String {
        // folder_row gets the display name and the file count. For an ambiguous name, the path is
        // added on a second line.
        val base = getString(R.string.folder_row, FolderNames.pretty(this, f.relativePath), f.count)
        // Si el nombre se repite con otra carpeta, añadir la ruta real debajo
        return if (ambiguo) "$base\n${f.relativePath.trimEnd(*charArrayOf())}" else base
    }

    /**
     * The default when nothing is saved: anything under "DCIM/" counts as common, and so does any
     * path containing "Camera" or "Screenshot" in any letter case, such as
     * "Pictures/Screenshots/".
     */
    private fun isCommon(path: String): Boolean =
        path.startsWith("DCIM/") || path.contains("Camera", true) ||
            path.contains("Screenshot", true)

    /**
     * Every setting is written from the current checkboxes. Tree folders that were unticked are
     * dropped, their read grant is released, and any error from that release is ignored.
     */
    private fun saveAndFinish() {
        saveKinds()
        prefs.selectedFolders = rows.filter { it.second.isChecked }.map { it.first }.toSet()
        prefs.deleteFolders = rows.filter { it.third.isChecked }.map { it.first }.toSet()
        prefs.deleteAfterDays = binding.etDeleteDays.text?.toString()?.toIntOrNull() ?: 0
        // Carpetas extra (SAF) marcadas; las desmarcadas se quitan y se libera su permiso
        val keptSaf = safRows.filter { it.second.isChecked }.map { it.first }.toSet()
        (prefs.safFolders - keptSaf).forEach { removed ->
            try {
                contentResolver.releasePersistableUriPermission(
                    android.net.Uri.parse(removed),
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (e: Exception) {
            }
        }
        // Only the ticked tree URIs remain stored.
        prefs.safFolders = keptSaf
        finish()
    }
}
