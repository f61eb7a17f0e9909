package com.norretra.celpcbackup.net

/** Estado de la cuenta del usuario. */
data class EstadoCuenta(
    val plan: String,
    val activa: Boolean,
    val vence: String,
    val diasRestantes: Int?,
)
