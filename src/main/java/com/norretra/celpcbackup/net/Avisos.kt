/*
 * Fetches server notices and account status over HTTPS and turns the JSON reply into a
 * RespuestaAvisos. traer sends a GET request that carries the device's two-letter language code,
 * then passes the response body to leer. Network errors, non-2xx statuses, unparsable JSON and
 * replies without "ok": true all return null.
 */
package com.norretra.celpcbackup.net

import com.norretra.celpcbackup.Prefs

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object Avisos {
    private const val URL = "https://notices.example/api/avisos"
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /** Mensajes vigentes + estado de la cuenta, o null si no se pudo consultar (silencioso).
     * La clave (si hay) viaja por header y nunca aparece en la URL. */
    fun traer(prefs: Prefs): RespuestaAvisos? {
        return try {
            val lang = Locale.getDefault().language.take(2)
            val b = Request.Builder().url("$URL?lang=$lang")
            val token = prefs.relayToken
            // With an empty token, no header is sent and the request goes out without
            // authentication.
            if (token.isNotEmpty()) b.header("X-Auth-Token", token)
            client.newCall(b.build()).execute().use { resp ->
                if (!resp.isSuccessful) return null
                leer(resp.body?.string().orEmpty())
            }
        } catch (_: Exception) { null }
    }

    private fun leer(cuerpo: String): RespuestaAvisos? {
        return try {
            val o = JSONObject(cuerpo)
            if (!o.optBoolean("ok")) return null
            val lista = mutableListOf<Aviso>()
            val arr = o.optJSONArray("avisos")
            // A missing "avisos" array gives a count of 0, so the list stays empty. The !! below
            // only runs when arr is non-null.
            for (i in 0 until (arr?.length() ?: 0)) {
                val a = arr!!.getJSONObject(i)
                val texto = a.optString("texto")
                if (texto.isBlank()) continue
                lista.add(Aviso(
                    a.optString("id"),
                    a.optString("titulo"),
                    texto,
                    a.optString("tipo", "info"),
                    a.optString("boton"),
                    a.optString("url").takeIf { it.startsWith("https://") } ?: ""
                ))
            }
            val c = o.optJSONObject("cuenta")
            // cuenta is null when "cuenta" is absent. diasRestantes is null when its key is
            // missing or JSON null.
            val cuenta = c?.let {
                EstadoCuenta(
                    plan = it.optString("plan", "gratis"),
                    activa = it.optBoolean("activa"),
                    vence = it.optString("vence"),
                    diasRestantes = if (it.isNull("diasRestantes")) null else it.optInt("diasRestantes")
                )
            }
            RespuestaAvisos(lista, cuenta)
        } catch (_: Exception) { null }
    }
}
