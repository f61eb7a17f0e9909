package com.norretra.celpcbackup.net

/** Respuesta de avisos: la lista y, si viene, el estado de la cuenta. */
data class RespuestaAvisos(val avisos: List<Aviso>, val cuenta: EstadoCuenta?)
