package com.norretra.celpcbackup

import android.content.Context

import java.security.MessageDigest
import java.util.HashMap

/**
 * Simple almacén de preferencias (SharedPreferences). Centraliza los datos
 * que la app recuerda entre sesiones: el PC vinculado, la última sincronización
 * y los contadores acumulados.
 */
class Prefs(context: Context) {

    /**
     * The application context is used so that holding Prefs does not keep an Activity alive.
     */
    private val sp = context.applicationContext
        .getSharedPreferences("celpc", Context.MODE_PRIVATE)

    // --- PC vinculado ---
    var pcHost: String?
        get() = sp.getString(K_HOST, null)
        set(v) = sp.edit().putString(K_HOST, v).apply()

    var pcPort: Int
        get() = sp.getInt(K_PORT, DEFAULT_PORT)
        set(v) = sp.edit().putInt(K_PORT, v).apply()

    var pcName: String?
        get() = sp.getString(K_NAME, null)
        set(v) = sp.edit().putString(K_NAME, v).apply()

    /** Host manual cargado a mano por el usuario. */
    var manualHost: String?
        get() = sp.getString(K_MANUAL, null)
        set(v) = sp.edit().putString(K_MANUAL, v).apply()

    // --- Estado de sincronización ---
    var lastSyncTime: Long
        get() = sp.getLong(K_LAST, 0L)
        set(v) = sp.edit().putLong(K_LAST, v).apply()

    // --- Primer uso ---
    var helpSeen: Boolean
        get() = sp.getBoolean(K_HELP_SEEN, false)
        set(v) = sp.edit().putBoolean(K_HELP_SEEN, v).apply()

    /** Avisos que el usuario ya vio (se guardan como máximo los 200 últimos). */
    var avisosVistos: Set<String>
        get() = sp.getStringSet(K_AVISOS_VISTOS, emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet(K_AVISOS_VISTOS, v.toList().takeLast(200).toSet()).apply()

    // --- Modo automático ---
    var autoSync: Boolean
        get() = sp.getBoolean(K_AUTO, false)
        set(v) = sp.edit().putBoolean(K_AUTO, v).apply()

    // --- Clave de cifrado compartida del nodo ---
    // Se guarda ENVUELTA con Secrets, no en claro.
    var secretKey: String
        get() = Secrets.open(sp.getString(K_SECRET, "") ?: "")
        set(v) = sp.edit().putString(K_SECRET, Secrets.seal(v)).apply()

    // --- Plan / modo de uso ---
    var plan: String
        get() = sp.getString(K_PLAN, PLAN_LOCAL) ?: PLAN_LOCAL
        set(v) = sp.edit().putString(K_PLAN, v).apply()

    var relayUrl: String?
        get() = sp.getString(K_RELAY_URL, null)
        set(v) = sp.edit().putString(K_RELAY_URL, v).apply()

    /** Token del relay. Se guarda ENVUELTO con Secrets, igual que la clave del nodo. */
    var relayToken: String
        get() = Secrets.open(sp.getString(K_RELAY_TOKEN, "") ?: "")
        set(v) = sp.edit().putString(K_RELAY_TOKEN, Secrets.seal(v)).apply()

    var webWifiOnly: Boolean
        get() = sp.getBoolean(K_WEB_WIFI_ONLY, false)
        set(v) = sp.edit().putBoolean(K_WEB_WIFI_ONLY, v).apply()

    /** Cada cuántos minutos sincronizar en modo web programado (0 = en vivo). Por defecto 15. */
    var syncIntervalMinutes: Int
        get() = sp.getInt(K_INTERVAL, 15)
        set(v) = sp.edit().putInt(K_INTERVAL, v).apply()

    /** En vivo = plan web con intervalo 0. */
    val instantMode: Boolean
        get() = plan == PLAN_WEB && syncIntervalMinutes == 0

    var instantPaused: Boolean
        get() = sp.getBoolean(K_INSTANT_PAUSE, false)
        set(v) = sp.edit().putBoolean(K_INSTANT_PAUSE, v).apply()

    /** Último backup en vivo que copió algo: cuándo y su resumen. */
    var lastInstantSyncTs: Long
        get() = sp.getLong(K_INSTANT_LAST_TS, 0L)
        set(v) = sp.edit().putLong(K_INSTANT_LAST_TS, v).apply()

    var lastInstantSyncInfo: String
        get() = sp.getString(K_INSTANT_LAST_INFO, "") ?: ""
        set(v) = sp.edit().putString(K_INSTANT_LAST_INFO, v).apply()

    // --- Carpetas elegidas para sincronizar ---
    // null = nunca se guardó una selección.
    var selectedFolders: Set<String>?
        get() = if (sp.contains(K_FOLDERS)) sp.getStringSet(K_FOLDERS, emptySet()) else null
        set(v) { val e = sp.edit(); if (v == null) e.remove(K_FOLDERS) else e.putStringSet(K_FOLDERS, v); e.apply() }

    /** Qué tipos de archivo manda (fotos/videos/docs). Por defecto fotos+videos. */
    var contentKinds: Set<String>
        get() = sp.getStringSet(K_KINDS, setOf(KIND_PHOTOS, KIND_VIDEOS)) ?: setOf(KIND_PHOTOS, KIND_VIDEOS)
        set(v) = sp.edit().putStringSet(K_KINDS, v).apply()

    /** Modo de acceso a todos los archivos. */
    var allFilesMode: Boolean
        get() = sp.getBoolean(K_ALLFILES, false)
        set(v) = sp.edit().putBoolean(K_ALLFILES, v).apply()

    /** Filtro MediaStore según los tipos elegidos. */
    fun mediaFilter(): String {
        // If neither photos nor videos is chosen (e.g. docs only), the filter falls back to all
        // media.
        val p = contentKinds.contains(KIND_PHOTOS); val v = contentKinds.contains(KIND_VIDEOS)
        return when { p && v -> MEDIA_ALL; p -> MEDIA_PHOTOS; v -> MEDIA_VIDEOS; else -> MEDIA_ALL }
    }

    /** ¿Hace falta el modo de acceso a todos los archivos? (sino alcanza con MediaStore). */
    fun needsAllFiles(): Boolean = allFilesMode || contentKinds.contains(KIND_DOCS)

    // --- Carpetas elegidas con SAF, en SET ---
    var safFolders: Set<String>
        get() = sp.getStringSet(K_SAF, emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet(K_SAF, v).apply()

    // --- Carpetas para borrar, y cuántos días esperar ---
    var deleteFolders: Set<String>
        get() = sp.getStringSet(K_DEL_FOLDERS, emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet(K_DEL_FOLDERS, v).apply()

    var deleteAfterDays: Int
        get() = sp.getInt(K_DEL_DAYS, 90)
        set(v) = sp.edit().putInt(K_DEL_DAYS, v).apply()

    // --- Seguridad de acceso (PIN + configuración) ---
    // Se guarda como hash PBKDF2 con sal y muchas iteraciones.
    fun hasAppPassword(): Boolean = !sp.getString(K_APP_HASH, "").isNullOrEmpty()

    fun setAppPassword(pin: String) {
        // A fresh 16-byte random salt is made on every set, so the same PIN never gives the same
        // record twice.
        val salt = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
        val hash = pbkdf2(pin, salt, PBKDF2_ITERATIONS)
        // Writing the PBKDF2 record also blanks the old salt key, so after migration the legacy
        // SHA-256 branch can never match again. Record format: "pbkdf2:<iterations>:<salt
        // hex>:<hash hex>", four fields split on ':'.
        sp.edit().putString(K_APP_SALT, "").putString(K_APP_HASH, "pbkdf2:$PBKDF2_ITERATIONS:${hex(salt)}:$hash").apply()
    }

    fun verifyAppPassword(pin: String): Boolean {
        val stored = sp.getString(K_APP_HASH, "") ?: ""
        if (stored.isEmpty()) return false
        if (stored.startsWith("pbkdf2:")) {
            val parts = stored.split(":"); if (parts.size != 4) return false
            // The iteration count is read from the record rather than the constant, so hashes
            // stored with an older count still verify.
            val iters = parts[1].toIntOrNull() ?: return false
            val salt = unhex(parts[2]) ?: return false
            return slowEquals(pbkdf2(pin, salt, iters), parts[3])
        }
        // Hash SHA-256 viejo (sal + PIN): se compara y, si entra, se RE-HASHEA a PBKDF2.
        val salt = sp.getString(K_APP_SALT, "") ?: ""
        if (salt.isEmpty()) return false
        val old = MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray()).joinToString("") { "%02x".format(it) }
        if (!slowEquals(old, stored)) return false
        // Re-saving on success replaces the legacy hash with a fresh salt and the current
        // iteration count.
        setAppPassword(pin)   // migración automática al formato fuerte
        return true
    }

    private fun pbkdf2(pin: String, salt: ByteArray, iters: Int): String {
        val spec = javax.crypto.spec.PBEKeySpec(pin.toCharArray(), salt, iters, 256)
        val f = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return hex(f.generateSecret(spec).encoded)
    }
    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String): ByteArray? = try {
        // Two hex digits per byte: "0aff" gives bytes 0x0a and 0xff. A non-hex character throws
        // and yields null; an odd trailing digit is dropped.
        ByteArray(s.length / 2) { ((s[it * 2].digitToInt(16) shl 4) or s[it * 2 + 1].digitToInt(16)).toByte() }
    } catch (e: Exception) { null }
    // Comparación en tiempo constante (evita timing attacks sobre el hash).
    private fun slowEquals(a: String, b: String): Boolean {
        // The loop visits every character instead of stopping at the first difference, so the time
        // taken does not reveal where the strings diverge.
        if (a.length != b.length) return false
        var r = 0; for (i in a.indices) r = r or (a[i].code xor b[i].code); return r == 0
    }

    // --- Marcas por carpeta para sincronización incremental ---
    var folderWatermarks: Map<String, Long>
        get() {
            // Watermarks are stored as one JSON object mapping folder to Long. Unparseable JSON or
            // a non-numeric value yields an empty map rather than a partial one.
            val raw = sp.getString(K_MARKS, null) ?: return emptyMap()
            return try {
                val o = org.json.JSONObject(raw)
                val m = HashMap<String, Long>()
                val it = o.keys()
                while (it.hasNext()) { val k = it.next(); m[k] = o.getLong(k) }
                m
            } catch (e: Exception) { emptyMap() }
        }
        set(v) {
            val o = org.json.JSONObject()
            // Writing replaces the whole map, so callers must pass every folder they want to keep.
            for ((k, x) in v) o.put(k, x)
            sp.edit().putString(K_MARKS, o.toString()).apply()
        }

    // --- Identidad del celular ---
    var deviceName: String
        get() = sp.getString(K_DEVICE_NAME, "") ?: ""
        set(v) = sp.edit().putString(K_DEVICE_NAME, v).apply()

    val deviceId: String
        get() {
            var id = sp.getString(K_DEVICE, null)
            if (id == null) {
                // Eight hex characters taken from a random UUID, e.g. "and-1a2b3c4d". The id is
                // generated once and then persisted.
                id = "and-" + java.util.UUID.randomUUID().toString().substring(0, 8)
                sp.edit().putString(K_DEVICE, id).apply()
            }
            return id
        }

    // --- Contadores acumulados de archivos copiados ---
    var totalCopied: Long
        get() = sp.getLong(K_TOT_FILES, 0L)
        set(v) = sp.edit().putLong(K_TOT_FILES, v).apply()

    var totalCopiedBytes: Long
        get() = sp.getLong(K_TOT_BYTES, 0L)
        set(v) = sp.edit().putLong(K_TOT_BYTES, v).apply()

    // --- Lo que esta app liberó del celular borrando archivos ---
    var freedBytes: Long
        get() = sp.getLong(K_FREED_BYTES, 0L)
        set(v) = sp.edit().putLong(K_FREED_BYTES, v).apply()

    var freedFiles: Long
        get() = sp.getLong(K_FREED_FILES, 0L)
        set(v) = sp.edit().putLong(K_FREED_FILES, v).apply()

    var lastDeleteTime: Long
        get() = sp.getLong(K_LAST_DELETE, 0L)
        set(v) = sp.edit().putLong(K_LAST_DELETE, v).apply()

    var lastError: String
        get() = sp.getString(K_LAST_ERROR, "") ?: ""
        set(v) = sp.edit().putString(K_LAST_ERROR, v).apply()

    var lastErrorTime: Long
        get() = sp.getLong(K_LAST_ERROR_TS, 0L)
        set(v) = sp.edit().putLong(K_LAST_ERROR_TS, v).apply()

    fun addCopied(files: Int, bytes: Long) {
        if (files <= 0) return   // nada copiado, nada que sumar
        // Both totals are read and then rewritten, so concurrent callers can lose an update. Calls
        // with zero files are skipped even if bytes is nonzero.
        sp.edit()
            .putLong(K_TOT_FILES, totalCopied + files)
            .putLong(K_TOT_BYTES, totalCopiedBytes + bytes)
            .apply()
    }

    fun addFreed(files: Int, bytes: Long) {
        if (files <= 0) return   // solo guardá si realmente se liberó algo
        // The last-delete time is only stamped when at least one file was freed.
        sp.edit()
            .putLong(K_FREED_FILES, freedFiles + files)
            .putLong(K_FREED_BYTES, freedBytes + bytes)
            .putLong(K_LAST_DELETE, System.currentTimeMillis())
            .apply()
    }

    // --- Registro de actividad de las últimas sincronizaciones ---
    fun addLog(line: String) {
        val ts = android.text.format.DateFormat.format("dd/MM HH:mm:ss", System.currentTimeMillis())
        val old = sp.getString(K_LOG, "") ?: ""
        // Quita los renglones vacíos y deja solo los 40 más recientes.
        val lines = (listOf("$ts  $line") + old.split("\n"))
            .filter { it.isNotBlank() }.take(40)
        sp.edit().putString(K_LOG, lines.joinToString("\n")).apply()
    }

    fun getLog(): String = sp.getString(K_LOG, "") ?: ""

    fun clearLog() { sp.edit().remove(K_LOG).apply() }

    companion object {
        const val DEFAULT_PORT = 45678
        // Filtro MediaStore
        const val MEDIA_PHOTOS = "photos"; const val MEDIA_VIDEOS = "videos"; const val MEDIA_ALL = "all"
        const val KIND_PHOTOS = "photos"; const val KIND_VIDEOS = "videos"; const val KIND_DOCS = "docs"
        // Plan
        const val PLAN_LOCAL = "local"; const val PLAN_WEB = "web"
        private const val K_HOST = "pc_host"
        private const val K_PORT = "pc_port"
        private const val K_NAME = "pc_name"
        private const val K_MANUAL = "manual_host"
        private const val K_LAST = "last_sync"
        private const val K_TOT_FILES = "total_copied_files"
        private const val K_TOT_BYTES = "total_copied_bytes"
        private const val K_FREED_FILES = "freed_files"
        private const val K_FREED_BYTES = "freed_bytes"
        private const val K_LAST_DELETE = "last_delete_ts"
        private const val K_LAST_ERROR = "last_error"
        private const val K_LAST_ERROR_TS = "last_error_ts"
        private const val K_MARKS = "folder_watermarks"
        private const val K_DEVICE = "device_id"
        private const val K_DEVICE_NAME = "device_name"
        private const val K_LOG = "recent_log"
        private const val K_HELP_SEEN = "help_seen"
        private const val K_AVISOS_VISTOS = "avisos_vistos"
        private const val K_AUTO = "auto_sync"
        private const val K_SECRET = "secret_key"
        private const val K_PLAN = "plan"
        private const val K_RELAY_URL = "relay_url"
        private const val K_RELAY_TOKEN = "relay_token"
        private const val K_WEB_WIFI_ONLY = "web_wifi_only"
        private const val K_INTERVAL = "sync_interval_min"
        private const val K_INSTANT_PAUSE = "instant_paused"
        private const val K_INSTANT_LAST_TS = "instant_last_ts"
        private const val K_INSTANT_LAST_INFO = "instant_last_info"
        private const val K_FOLDERS = "selected_folders"
        private const val K_KINDS = "content_kinds"
        private const val K_SAF = "saf_folders"
        private const val K_DEL_FOLDERS = "delete_folders"
        private const val K_DEL_DAYS = "delete_after_days"
        private const val K_APP_HASH = "app_pass_hash"; private const val K_APP_SALT = "app_pass_salt"
        private const val K_ALLFILES = "all_files_mode"
        private const val PBKDF2_ITERATIONS = 120000
    }
}
