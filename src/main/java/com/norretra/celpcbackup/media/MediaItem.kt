package com.norretra.celpcbackup.media

import android.net.Uri

/** Un archivo del almacenamiento compartido. */
data class MediaItem(
    val uri: Uri,
    val name: String,
    /**
     * Ruta relativa respecto de la raiz del almacenamiento, incluido el nombre
     * del archivo.
     */
    val relativePath: String,
    /** Carpeta elegida a la que pertenece, ej "DCIM/". */
    val folder: String,
    /** Tamano en bytes. */
    val size: Long,
    /** Fecha de modificacion, segundos epoch (para el watermark incremental). */
    val dateModified: Long,
    /** Ruta absoluta del archivo, o null. */
    val path: String? = null,
)
