package com.norretra.celpcbackup.net

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Body que STREAMEA un Uri de ContentResolver directo a la conexión HTTP.
 *
 * NO carga el archivo en memoria ni crea un File temporal: lee del stream
 * y escribe al socket.
 */
class InputStreamRequestBody(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val length: Long,
) : RequestBody() {

    override fun contentType(): MediaType? = null
    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        // A null stream from the resolver becomes an IOException, so the request fails instead of
        // sending an empty body.
        val input = resolver.openInputStream(uri) ?: throw IOException("no se pudo abrir $uri")
        // Both streams are closed even if the write fails. The bytes sent must equal length, or
        // the declared Content-Length will not match.
        input.use { it.source().use { src -> sink.writeAll(src) } }
    }
}
