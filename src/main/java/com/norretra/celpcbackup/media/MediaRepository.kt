package com.norretra.celpcbackup.media

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import com.norretra.celpcbackup.Prefs

/**
 * Medios (fotos/videos) del MediaStore: los nuevos desde una marca, las carpetas que los
 * tienen y los viejos ya respaldados que se pueden borrar.
 */
object MediaRepository {

    /** Lo que se puede borrar y cuánto libera. */
    data class DeleteCandidates(val uris: List<Uri>, val bytes: Long)

    private val filesUri: Uri get() = MediaStore.Files.getContentUri("external")

    /**
     * Fotos/videos no vacíos modificados después de [since] (segundos) en las carpetas
     * elegidas; null = nunca se eligió, se usa DCIM como FileRepository.
     */
    fun newSince(context: Context, since: Long, folders: Set<String>?, filter: String): List<MediaItem> =
        consultar(context, filter, folders ?: setOf("DCIM/"), " AND ${FileColumns.DATE_MODIFIED} > ?", listOf(since.toString()))

    /** Cada RELATIVE_PATH con medios del filtro, con su cantidad, ordenadas por ruta. */
    fun listFolders(context: Context, filter: String): List<MediaFolder> =
        consultar(context, filter, null, "", emptyList())
            .groupingBy { it.folder }.eachCount()
            .map { (ruta, n) -> MediaFolder(ruta, n) }
            .sortedBy { it.relativePath }

    /** Medios de [folders] ya pasados por un backup (<= marca de su carpeta) y con más de [days] días. */
    fun deleteCandidates(
        context: Context, folders: Set<String>, watermarks: Map<String, Long>, days: Int, filter: String,
    ): DeleteCandidates {
        val tope = System.currentTimeMillis() / 1000 - days * 86400L
        // Una carpeta sin marca nunca se respaldó: no da nada.
        val viejos = consultar(context, filter, folders, " AND ${FileColumns.DATE_MODIFIED} < ?", listOf(tope.toString()))
            .filter { it.dateModified <= (watermarks[it.folder] ?: Long.MIN_VALUE) }
        return DeleteCandidates(viejos.map { it.uri }, viejos.sumOf { it.size })
    }

    /**
     * Consulta la tabla de archivos: fotos/videos según [filter], SIZE > 0, dentro de [folders]
     * (cada una abarca todo lo que empieza con ella; null = todas) y la condición [extra].
     * El folder de cada item es la carpeta elegida más larga que lo contiene (sin carpetas, su RELATIVE_PATH).
     */
    private fun consultar(
        context: Context, filter: String, folders: Set<String>?, extra: String, extraArgs: List<String>,
    ): List<MediaItem> {
        if (folders != null && folders.isEmpty()) return emptyList()
        val tipos = when (filter) {
            Prefs.MEDIA_PHOTOS -> listOf(FileColumns.MEDIA_TYPE_IMAGE)
            Prefs.MEDIA_VIDEOS -> listOf(FileColumns.MEDIA_TYPE_VIDEO)
            else -> listOf(FileColumns.MEDIA_TYPE_IMAGE, FileColumns.MEDIA_TYPE_VIDEO)
        }
        var sel = "${FileColumns.MEDIA_TYPE} IN (${tipos.joinToString { "?" }}) AND ${FileColumns.SIZE} > 0"
        val args = tipos.map { it.toString() }.toMutableList()
        if (folders != null) {
            sel += " AND (" + folders.joinToString(" OR ") { "${FileColumns.RELATIVE_PATH} LIKE ?" } + ")"
            args += folders.map { "$it%" }
        }
        sel += extra; args += extraArgs
        val cols = arrayOf(FileColumns._ID, FileColumns.DISPLAY_NAME, FileColumns.RELATIVE_PATH,
            FileColumns.SIZE, FileColumns.DATE_MODIFIED, FileColumns.DATA)
        val out = mutableListOf<MediaItem>()
        context.contentResolver.query(filesUri, cols, sel, args.toTypedArray(), null)?.use { c ->
            while (c.moveToNext()) {
                val rel = c.getString(2) ?: continue
                val folder = if (folders == null) rel
                    else folders.filter { rel.startsWith(it, ignoreCase = true) }.maxByOrNull { it.length } ?: continue
                val name = c.getString(1) ?: ""
                out += MediaItem(
                    uri = ContentUris.withAppendedId(filesUri, c.getLong(0)),
                    name = name,
                    relativePath = rel + name,
                    folder = folder,
                    size = c.getLong(3),
                    dateModified = c.getLong(4),
                    path = c.getString(5),
                )
            }
        }
        return out
    }
}
