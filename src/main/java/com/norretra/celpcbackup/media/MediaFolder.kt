package com.norretra.celpcbackup.media

/** Carpeta de primer nivel del almacenamiento con su cantidad de archivos. */
data class MediaFolder(
    /** Relativa a la raiz del almacenamiento, ej "DCIM/" o "Pictures/". */
    val relativePath: String,
    val count: Int,
)
