package com.norretra.celpcbackup.net

/** Aviso recibido del servidor. */
data class Aviso(
    val id: String,
    val titulo: String,
    val texto: String,
    val tipo: String,
    val boton: String,
    val url: String        // siempre https:// (validado)
)
