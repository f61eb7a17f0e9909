package com.norretra.celpcbackup.discovery

import android.content.Context
import android.net.wifi.WifiManager
import com.norretra.celpcbackup.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** Busca el PC en la red local con un broadcast UDP. */
object PcDiscovery {
    private const val PREGUNTA = "celbkp-discover"
    private const val ESPERA_MS = 2000

    suspend fun discover(context: Context): Target? = withContext(Dispatchers.IO) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val dhcp = wifi.dhcpInfo ?: return@withContext null
        // Sin IP no hay red local: no se manda nada.
        if (dhcp.ipAddress == 0) return@withContext null
        val bcast = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()
        // Los enteros de DhcpInfo vienen en little-endian: el byte i es (v shr 8*i) and 0xff.
        val dir = InetAddress.getByAddress(ByteArray(4) { i -> ((bcast shr (8 * i)) and 0xff).toByte() })
        try {
            DatagramSocket().use { s ->
                s.broadcast = true
                s.soTimeout = ESPERA_MS
                val dato = PREGUNTA.toByteArray()
                s.send(DatagramPacket(dato, dato.size, dir, Prefs.DEFAULT_PORT))
                val buf = ByteArray(1024)
                val resp = DatagramPacket(buf, buf.size)
                s.receive(resp)
                val o = JSONObject(String(resp.data, 0, resp.length))
                Target(resp.address.hostAddress ?: return@withContext null, o.getInt("port"), o.getString("name"))
            }
        } catch (_: Exception) { null }   // sin respuesta en 2 s (o respuesta inválida)
    }
}
