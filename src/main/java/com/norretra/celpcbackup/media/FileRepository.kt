package com.norretra.celpcbackup.media

import android.net.Uri
import android.os.Environment
import com.norretra.celpcbackup.Prefs
import java.io.File

/**
 * Enumera archivos nuevos (con mtime > watermark) bajo carpetas elegidas del
 * almacenamiento interno, y lista las carpetas de primer nivel con su cantidad
 * de archivos. Recorre el disco con la File API.
 */
object FileRepository {

    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "gif", "", "heic", "heif", "bmp", "", "", "tiff")
    private val VIDEO_EXT = setOf("", "", "", "", "", "", "", "", "", "")
    private val DOC_EXT = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "")

    private val root: File get() = Environment.getExternalStorageDirectory()

    private fun matches(file: File, kinds: Set<String>, allFiles: Boolean): Boolean {
        if (allFiles) return true
        val ext = file.extension.lowercase()
        return (kinds.contains(Prefs.KIND_PHOTOS) && ext in IMAGE_EXT) ||
            (kinds.contains(Prefs.KIND_VIDEOS) && ext in VIDEO_EXT) ||
            (kinds.contains(Prefs.KIND_DOCS) && ext in DOC_EXT)
    }

    /**
     * Archivos no vacios modificados despues del watermark de su carpeta elegida
     * (segun los tipos configurados). [folders] = rutas relativas ("DCIM/", ...);
     * null = default DCIM. [watermarks] = watermark por ruta.
     */
    fun newSince(
        folders: Set<String>?,
        watermarks: Map<String, Long>,
        kinds: Set<String>,
        allFiles: Boolean,
    ): List<MediaItem> {
        val rels = folders ?: setOf("DCIM/")
        val out = mutableListOf<MediaItem>()
        for (rel in rels) {
            val clean = rel.trim(*charArrayOf())
            if (clean.isEmpty()) continue
            val sub = File(root, clean)
            if (!sub.isDirectory) continue
            val wm = watermarks[rel] ?: 0L
            try {
                sub.walkTopDown()
                    .onEnter { !it.name.startsWith(".") }   // salta carpetas ocultas (.git, .thumbnails…)
                    .filter { it.isFile }
                    .filter { matches(it, kinds, allFiles) }
                    .filter { it.length() > 0 && it.lastModified() / 1000 > wm }
                    .forEach { f ->
                        val dateS = f.lastModified() / 1000
                        val relInside = f.absolutePath.removePrefix(sub.absolutePath).trimStart(*charArrayOf())
                        out.add(
                            MediaItem(
                                uri = Uri.fromFile(f),
                                name = f.name,
                                relativePath = "$clean/$relInside",
                                folder = rel,
                                size = f.length(),
                                dateModified = dateS,
                            )
                        )
                    }
            } catch (_: Exception) { /* permiso o error de E/S: se deja de recorrer esa carpeta */ }
        }
        return out
    }

    /** Carpetas de primer nivel del almacenamiento interno con su cantidad de archivos. */
    fun listTopFolders(): List<MediaFolder> {
        val kids = root.listFiles() ?: return emptyList()
        return kids
            .filter { it.isDirectory && !it.name.startsWith(".") && it.name != "Android" }
            .mapNotNull { d ->
                val count = try {
                    d.walkTopDown().filter { it.isFile }.take(50_000).count()
                } catch (_: Exception) { 0 }
                if (count > 0) MediaFolder("${d.name}/", count) else null
            }
            .sortedBy { it.relativePath.lowercase() }
    }
}
