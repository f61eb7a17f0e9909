package com.norretra.celpcbackup.net

import java.net.URLEncoder

/**
 * Codifica un valor para un encabezado HTTP. URLEncoder usa '+' para los
 * espacios; se reemplaza por %20.
 */
internal fun encHeader(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20")
