package com.norretra.celpcbackup.net

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore

/**
 * Abre el archivo ORIGINAL de un elemento de MediaStore (desde Android 12
 * los videos pueden venir re-codificados por el transcoding). Devuelve el FD
 * sobre el formato original guardado tal cual.
 * En < 12 (o si falla) el FD normal.
 *
 * Lo usan EncryptedRequestBody y PartesCifradas.
 */
object MediaOriginal {
    fun abrir(context: Context, resolver: ContentResolver, uri: Uri): ParcelFileDescriptor? {
        // Returns null if the URI cannot be opened. Callers then fall back to openInputStream.
        val pfd = runCatching { resolver.openFileDescriptor(uri, "r") }.getOrNull() ?: return null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return pfd
        // Any failure, including a URI outside MediaStore, keeps the normal descriptor. When the
        // original is obtained, the first descriptor is closed so it does not leak.
        return runCatching<ParcelFileDescriptor> { MediaStore.getOriginalMediaFormatFileDescriptor(context, pfd) }
            .getOrElse { pfd }
            .also { if (it != pfd) runCatching { pfd.close() } }
    }

    /** Tamaño del archivo ORIGINAL (statSize del FD obtenido). 0 si no se sabe. */
    fun tamano(context: Context, resolver: ContentResolver, uri: Uri): Long =
        runCatching {
            // The size is read from the same descriptor that abrir returns, so it matches what
            // gets uploaded. A non-positive statSize is reported as 0.
            abrir(context, resolver, uri)?.use { fd ->
                if (fd.statSize > 0) fd.statSize else 0L
            } ?: 0L
        }.getOrDefault(0L)
}
