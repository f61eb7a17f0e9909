package com.norretra.celpcbackup.ui

import android.content.Context
import com.norretra.celpcbackup.R
import java.util.Locale

/** Traduce rutas de carpeta a nombres amigables con criterio de usuario. */
object FolderNames {

    /** Apps conocidas: paquete -> nombre amigable. */
    private val KNOWN = mapOf(
        "com.whatsapp" to "WhatsApp",
        "com.whatsapp.w4b" to "WhatsApp Business",
        "" to "WhatsApp GB",
        "com.fmwhatsapp" to "WhatsApp FM",
        "com.yowhatsapp" to "WhatsApp YO",
        "com.obwhatsapp" to "WhatsApp OB",
        "com.whatsapp.plus" to "WhatsApp Plus",
        "org.telegram.messenger" to "Telegram",
        "org.telegram.plus" to "Telegram Plus",
        "org.thunderdog.challegram" to "Telegram X",
        "com.instagram.android" to "Instagram",
        "com.facebook.katana" to "Facebook",
        "com.facebook.orca" to "Messenger",
        "com.facebook.lite" to "Facebook Lite",
        "" to "",
        "" to "",
        "com.ss.android.ugc.trill" to "",
        "org.thoughtcrime.securesms" to "Signal",
        "com.twitter.android" to "",
        "com.snapchat.android" to "Snapchat",
        "com.viber.voip" to "Viber",
        "jp.naver.line.android" to "Line",
        "com.discord" to "Discord",
        "com.google.android.apps.photos" to "Google Fotos",
        "com.spotify.music" to "Spotify"
    )

    /** Segmentos de dominio que se saltan al derivar el nombre de la app. */
    private val TLD = setOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    )

    /** Carpetas internas no informativas al mostrar. */
    private val JUNK = setOf("android", "media", "data", "", "files")

    /** Nombre de app conocida en minúsculas -> etiqueta visible para el usuario. */
    private val BY_NAME = KNOWN.values.associateBy { it.lowercase(Locale.ROOT) }

    // Nombre de carpeta en minúsculas -> texto traducido.
    private val KEYS: Map<String, Int> = mapOf(
        "camera" to R.string.f_camera,
        "dcim" to R.string.f_camera,
        "screenshots" to R.string.f_screens,
        "screenshot" to R.string.f_screens,
        "capturas" to R.string.f_screens,
        "download" to R.string.f_downloads,
        "downloads" to R.string.f_downloads,
        "pictures" to R.string.f_pictures,
        "images" to R.string.f_photos,
        "photos" to R.string.f_photos,
        "fotos" to R.string.f_photos,
        "movies" to R.string.f_videos,
        "video" to R.string.f_videos,
        "videos" to R.string.f_videos,
        "documents" to R.string.f_docs,
        "documentos" to R.string.f_docs,
        "music" to R.string.f_music,
        "audio" to R.string.f_audios,
        "audios" to R.string.f_audios,
        "voice notes" to R.string.f_voice,
        "voice" to R.string.f_voice,
        "animated gifs" to R.string.f_gifs,
        "gifs" to R.string.f_gifs,
        "stickers" to R.string.f_stickers,
        "profile photos" to R.string.f_profiles,
        "sent" to R.string.f_sent
    )

    /** Carpetas "contenedor" sin valor por sí mismas: se prescinde de su nombre. */
    private val CONTAINERS = mapOf(
        "pictures" to R.string.f_photos,
        "movies" to R.string.f_videos,
        "music" to R.string.f_music,
        "documents" to R.string.f_docs,
        "dcim" to R.string.f_photos
    )

    private val PACKAGE_LIKE = Regex("", RegexOption.IGNORE_CASE)

    private val YEAR_OR_MONTH = Regex("")

    private fun isPackage(seg: String): Boolean {
        if (!seg.matches(PACKAGE_LIKE)) return false
        val parts = seg.lowercase().split(*charArrayOf())
        return parts.size >= 3 || parts[0] in TLD
    }

    private class App(val label: String, val base: String, val word: String)

    /** De un paquete derivá: etiqueta con contexto, nombre base y apellido. */
    private fun appOf(pkg: String): App {
        val p = pkg.lowercase()
        val parts = p.split(*charArrayOf()).filter { it.isNotEmpty() }
        // saltar los segmentos de dominio del principio
        var i = 0
        while (i < parts.size - 1 && parts[i] in TLD) i++
        val word = parts.getOrElse(i) { parts.getOrElse(0) { "" } }
        KNOWN[p]?.let { return App(it, it.substringBefore(' '), word) }
        val base = word.replaceFirstChar { it.uppercase() }
        var rest = parts.drop(i + 1)
        if (rest.isEmpty() && i > 0 && parts[0] != "") rest = listOf(parts[0])
        val label = if (rest.isEmpty()) base else "$base (${rest.joinToString(".")})"
        return App(label, base, word)
    }

    /** Carpeta de origen ya como lista de nombres amigables. */
    fun parts(ctx: Context, rel: String): List<String> {
        // Se descartan los segmentos finales de fecha.
        var segs = rel.split('/').filter { it.isNotBlank() }
        segs = segs.dropLastWhile { it.matches(YEAR_OR_MONTH) }
        // La última app (paquete) vista en la ruta da la etiqueta padre.
        var app: App? = null
        segs.forEach { if (isPackage(it)) app = appOf(it) }

        data class Out(val key: String, val text: String, val informative: Boolean)
        val out = mutableListOf<Out>()
        for (segOrig in segs) {
            var seg = segOrig
            if (seg.lowercase() in JUNK) continue
            // los segmentos de paquete no se muestran
            if (isPackage(seg)) continue
            // si el padre agregó la app operativa, prescindo de su texto dentro del hijo
            // (p.ej. "WhatsApp GB Animated Gifs" bajo WhatsApp GB -> "Animated Gifs").
            app?.let { a ->
                for (pref in listOf(a.label, a.base, a.word)) {
                    if (pref.isEmpty()) continue
                    val pl = pref.lowercase()
                    val sl = seg.lowercase()
                    if (sl == pl) { seg = ""; break }
                    if (sl.startsWith("$pl ")) { seg = seg.substring(pref.length + 1); break }
                }
                if (seg.isEmpty()) continue // carpeta que era sólo el nombre de la app
            }
            val k = seg.lowercase()
            val loc = KEYS[k]
            val known = BY_NAME[k]
            val text = loc?.let { ctx.getString(it) } ?: known ?: seg
            out.add(Out(k, text, known != null))
        }
        // contenedor redundante: el amigable no agrega sentido; el origen (ruta cruda) lo conserva.
        while (out.size > 1 && out[0].key in CONTAINERS) {
            val typed = CONTAINERS[out[0].key]!!
            if (out[1].informative) {
                // el hijo nombró la app: pongo el tipo genérico antes que ella
                val child = out.removeAt(1)
                out.removeAt(0)
                out.add(0, Out(child.key, ctx.getString(typed), false))
                out.add(0, child)
                break
            } else {
                out.removeAt(0) // genérico: quito su nombre
            }
        }
        val dirs = mutableListOf<String>()
        app?.let { dirs.add(it.label) } // etiqueta con contexto
        out.forEach { dirs.add(it.text) }
        return dirs.filter { it.isNotBlank() }
    }

    /** Versión "Origen" en una línea. */
    fun pretty(ctx: Context, rel: String): String {
        val p = parts(ctx, rel)
        if (p.isEmpty()) return ctx.getString(R.string.f_other)
        return p.joinToString("")
    }
}
