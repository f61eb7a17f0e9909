// Sustituto del MediaStore del teléfono (proveedor "media"): índice SQLite en memoria sobre archivos
// reales bajo una carpeta raíz; tablas file / images / video, openFile, delete y el pedido de borrado
// del sistema (MediaStore.createDeleteRequest).
package stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class MediaStoreStub(val root: File) : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    /** Uris del último pedido de borrado, esperando la confirmación del usuario. */
    var pendingDelete: List<Uri> = emptyList()
        private set

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, relative_path TEXT, " +
                "_size INTEGER, date_modified INTEGER, _data TEXT, media_type INTEGER, mime_type TEXT)"
        )
        return true
    }

    /**
     * Escribe root/relativePath/name, lo indexa y avisa a los ContentObserver de Images o Video.
     * Devuelve la uri del elemento en la tabla files (content://media/external/file/<id>).
     */
    fun addMedia(
        context: Context,
        relativePath: String,
        name: String,
        bytes: ByteArray,
        dateModifiedSec: Long,
        video: Boolean = false,
    ): Uri {
        val rel = if (relativePath.endsWith("/")) relativePath else "$relativePath/"
        val f = File(root, rel + name)
        f.parentFile?.mkdirs()
        f.writeBytes(bytes)
        f.setLastModified(dateModifiedSec * 1000)
        val mime = URLConnection.guessContentTypeFromName(name) ?: if (video) "video/mp4" else "image/jpeg"
        val id = db.insert("files", null, ContentValues().apply {
            put("_display_name", name)
            put("relative_path", rel)
            put("_size", bytes.size.toLong())
            put("date_modified", dateModifiedSec)
            put("_data", f.absolutePath)
            put("media_type", if (video) VIDEO else IMAGEN)
            put("mime_type", mime)
        })
        avisar(context, video)
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), id)
    }

    /** El usuario acepta el último pedido de borrado: borra filas y archivos. Devuelve cuántos. */
    fun confirmPendingDelete(): Int {
        val uris = pendingDelete
        pendingDelete = emptyList()
        return uris.sumOf { delete(it, null, null) }
    }

    /** Archivo de un elemento (uri con id), o null. */
    fun file(uri: Uri): File? {
        val id = idDe(uri) ?: return null
        return db.query("files", arrayOf("_data"), "_id = ?", arrayOf(id), null, null, null).use {
            if (it.moveToFirst()) File(it.getString(0)) else null
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor = consulta(uri, projection, selection, selectionArgs, sortOrder, null, null)

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val a = queryArgs ?: Bundle.EMPTY
        val limite = a.getString(ContentResolver.QUERY_ARG_SQL_LIMIT)
            ?: if (a.containsKey(ContentResolver.QUERY_ARG_LIMIT))
                "${a.getInt(ContentResolver.QUERY_ARG_OFFSET, 0)},${a.getInt(ContentResolver.QUERY_ARG_LIMIT)}"
            else null
        return consulta(
            uri, projection,
            a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
            a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER)
                ?: if (a.containsKey(ContentResolver.QUERY_ARG_SORT_COLUMNS)) ContentResolver.createSqlSortClause(a) else null,
            a.getString(ContentResolver.QUERY_ARG_SQL_GROUP_BY),
            limite,
        )
    }

    private fun consulta(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        orden: String?,
        agrupar: String?,
        limite: String?,
    ): Cursor {
        val (where, args) = filtro(uri, selection, selectionArgs)
        return db.query(false, "files", projection, where, args, agrupar, null, orden, limite)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = file(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = filtro(uri, selection, selectionArgs)
        val filas = db.query("files", arrayOf("_data", "media_type"), where, args, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toList()
        }
        filas.forEach { File(it.first).delete() }
        val n = db.delete("files", where, args)
        filas.map { it.second == VIDEO }.distinct().forEach { avisar(context!!, it) }
        return n
    }

    /** MediaStore.createDeleteRequest: devuelve el PendingIntent del diálogo del sistema. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return super.call(method, arg, extras)
        val ctx = context!!
        val clip = extras!!.getParcelable("clip_data", ClipData::class.java)!!
        pendingDelete = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        val intent = Intent(method).setPackage(ctx.packageName)
        intent.clipData = clip
        val pi = PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_ONE_SHOT,
        )
        return Bundle().apply { putParcelable("result", pi) }
    }

    override fun getType(uri: Uri): String? {
        val id = idDe(uri) ?: return null
        return db.query("files", arrayOf("mime_type"), "_id = ?", arrayOf(id), null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("usar addMedia")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    /** media_type de la tabla de la uri (null = files) o IllegalArgumentException. */
    private fun tipo(uri: Uri): Int? = when (uri.pathSegments.getOrNull(1)) {
        "file" -> null
        "images" -> IMAGEN
        "video" -> VIDEO
        else -> throw IllegalArgumentException("uri desconocida: $uri")
    }

    /** Id de una uri de elemento: .../file/<id> o .../images/media/<id>. */
    private fun idDe(uri: Uri): String? =
        uri.pathSegments.getOrNull(if (tipo(uri) == null) 2 else 3)

    /** La selección del llamador, más el media_type de la tabla y el id de la uri. */
    private fun filtro(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>> {
        val partes = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (!selection.isNullOrEmpty()) {
            partes += "($selection)"
            selectionArgs?.let { args += it }
        }
        tipo(uri)?.let {
            partes += "media_type = ?"
            args += it.toString()
        }
        idDe(uri)?.let {
            partes += "_id = ?"
            args += it
        }
        return (if (partes.isEmpty()) null else partes.joinToString(" AND ")) to args.toTypedArray()
    }

    private fun avisar(context: Context, video: Boolean) {
        val uri = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.notifyChange(uri, null)
    }

    companion object {
        const val IMAGEN = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        const val VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
    }
}
