package com.norretra.celpcbackup.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norretra.celpcbackup.BuildConfig
import com.norretra.celpcbackup.Prefs
import com.norretra.celpcbackup.R
import com.norretra.celpcbackup.databinding.ActivitySettingsBinding
import com.norretra.celpcbackup.net.RelayUploader
import com.norretra.celpcbackup.net.Uploader
import com.norretra.celpcbackup.sync.InstantSyncService
import com.norretra.celpcbackup.sync.SyncScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var prefs: Prefs
    // Frecuencia del modo automático (en minutos). 0 requiere el plan web.
    private val freqMinutes = intArrayOf(0, 15, 60, 180, 1440)
    private var selectedFreq = 15

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applyBarInsets()
        prefs = Prefs(this)

        binding.switchAuto.isChecked = prefs.autoSync
        // The switch saves and reschedules immediately; it does not wait for "Guardar".
        binding.switchAuto.setOnCheckedChangeListener { _, on ->
            prefs.autoSync = on
            // Modo automático: programa (o cancela) la copia periódica.
            if (on) SyncScheduler.enable(this) else SyncScheduler.disable(this)
        }

        // Editar la IP de la PC. Útil si la PC no aparece sola.
        binding.etManualHost.setText(prefs.manualHost ?: "")
        binding.btnSaveHost.setOnClickListener { saveHost() }
        binding.btnTestPc.setOnClickListener { testPc() }
        binding.btnChangePin.setOnClickListener { cambiarPin() }
        binding.btnRescan.setOnClickListener { revisarTodo() }
        binding.btnFeedback.setOnClickListener { abrirSugerencias() }

        // Plan web: opciones de modo. El plan (web vs local) se guarda con "Guardar".
        binding.switchWeb.isChecked = prefs.plan == Prefs.PLAN_WEB
        binding.etRelayUrl.setText(prefs.relayUrl ?: "")
        binding.etRelayToken.setText(prefs.relayToken)
        binding.switchWifiOnly.isChecked = prefs.webWifiOnly

        // Selector de frecuencia (dropdown). Es INDEPENDIENTE del interruptor "activar".
        setupFreqSelector()
        binding.btnSaveWeb.setOnClickListener {
            prefs.plan = if (binding.switchWeb.isChecked) Prefs.PLAN_WEB else Prefs.PLAN_LOCAL
            prefs.relayUrl = binding.etRelayUrl.text?.toString()?.trim().orEmpty()
            prefs.relayToken = binding.etRelayToken.text?.toString()?.trim().orEmpty()
            prefs.webWifiOnly = binding.switchWifiOnly.isChecked
            // Zero minutes is only allowed with the web plan. Otherwise it is reset to 15 and the
            // dropdown is redrawn before the value is saved, so prefs never holds 0 under the
            // local plan.
            if (selectedFreq == 0 && prefs.plan != Prefs.PLAN_WEB) {
                Toast.makeText(this, getString(R.string.freq_needs_web), Toast.LENGTH_LONG).show()
                selectedFreq = 15
                syncFreqUiToSelection()
            }
            // The interval is saved before applyBackupMode, so the schedule it sets up reads the
            // new value.
            prefs.syncIntervalMinutes = selectedFreq
            applyBackupMode()
            checkSubscription()
        }
    }

    /** Guarda la IP de la PC (editable). Vacía = borrar; si no, debe ser IPv4 con puerto opcional. */
    private fun saveHost() {
        val raw = binding.etManualHost.text?.toString()?.trim().orEmpty()
        // Guardar (o cambiar) la IP a mano también olvida el host encontrado por escaneo,
        // para que no gane sobre la IP tipeada.
        prefs.pcHost = null
        if (raw.isEmpty()) {
            prefs.manualHost = null
            binding.tilManualHost.error = null
            binding.tvHostMsg.text = getString(R.string.host_cleared)
            return
        }
        if (!isValidHostPort(raw)) {
            binding.tilManualHost.error = getString(R.string.host_invalid)
            return
        }
        binding.tilManualHost.error = null
        prefs.manualHost = raw
        binding.tvHostMsg.text = getString(R.string.host_saved, raw)
    }

    /** Cambiar la clave de acceso: exige la actual antes de aceptar la nueva. */
    private fun cambiarPin() {
        val caja = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val etActual = android.widget.EditText(this).apply {
            hint = getString(R.string.pin_current)
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val etNueva = android.widget.EditText(this).apply {
            hint = getString(R.string.pin_new)
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        caja.addView(etActual); caja.addView(etNueva)

        // Diálogo custom: el listener del botón positivo NO cierra por sí solo, así podemos
        // mostrar el error sin cerrar si la clave actual está mal.
        val d = AlertDialog.Builder(this)
            .setTitle(R.string.pin_change)
            .setView(caja)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create()
        d.show()
        // The listener is set after show(), because getButton returns the button only once the
        // dialog exists. Replacing the listener stops the automatic close, so only a successful
        // save calls dismiss().
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val actual = etActual.text?.toString().orEmpty()
            val nueva = etNueva.text?.toString().orEmpty()
            // The current key is checked before the new one's length, so a wrong current key is
            // reported first.
            if (!prefs.verifyAppPassword(actual)) {
                etActual.error = getString(R.string.pin_wrong); return@setOnClickListener
            }
            // A new key needs at least four characters; the field only takes digits.
            if (nueva.length < 4) {
                etNueva.error = getString(R.string.lock_short); return@setOnClickListener
            }
            prefs.setAppPassword(nueva)
            Toast.makeText(this, R.string.pin_saved, Toast.LENGTH_SHORT).show()
            d.dismiss()
        }
    }

    /** Prueba la conexión con la PC. Usa la IP tipeada (o la guardada) y, si no responde,
     * cae al host descubierto. */
    private fun testPc() {
        // Testing needs a pairing key; without one nothing is pinged.
        if (prefs.secretKey.isEmpty()) { binding.tvHostMsg.text = getString(R.string.test_need_pair); return }
        binding.tvHostMsg.text = getString(R.string.test_running)
        // The button is disabled while the test runs so taps cannot start overlapping pings, and
        // it is re-enabled once a result arrives.
        binding.btnTestPc.isEnabled = false
        lifecycleScope.launch {
            val name = withContext(Dispatchers.IO) {
                val uploader = Uploader(applicationContext, prefs)
                // The typed text is tested without running isValidHostPort, so an unsaved or
                // invalid entry is still pinged.
                val typed = binding.etManualHost.text?.toString()?.trim().orEmpty()
                // Campo vacío o en blanco → usar la IP guardada.
                val effective = typed.ifBlank { prefs.manualHost.orEmpty() }
                val direct = if (effective.isNotBlank()) {
                    val (ip, prt) = splitHostPort(effective, prefs.pcPort)
                    uploader.ping(ip, prt)
                } else null
                // The discovered host is tried only when there was no address to ping, or the
                // direct ping returned null. A null result from both shows test_fail.
                direct ?: prefs.pcHost?.let { uploader.ping(it, prefs.pcPort) }
            }
            binding.btnTestPc.isEnabled = true
            binding.tvHostMsg.text = if (name != null)
                getString(R.string.test_ok, name) else getString(R.string.test_fail)
        }
    }

    /** ¿Es una IPv4 válida, con puerto opcional? (acepta solo números, puntos y :). */
    private fun isValidHostPort(s: String): Boolean {
        // This accepts only dotted IPv4 with an optional port; names and IPv6 fail. Each octet may
        // have up to three digits, and values above 255 are rejected by the loop below.
        val m = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?::(\d{1,5}))?$""").find(s) ?: return false
        for (i in 1..4) if (m.groupValues[i].toInt() > 255) return false
        val port = m.groupValues[5]
        // An absent port gives an empty group and is accepted. A present port must be in 1..65535;
        // "0" or "99999" fails.
        return port.isEmpty() || port.toInt() in 1..65535
    }

    /** Dropdown de frecuencia: opciones de R.array.sync_freq_labels y acción al elegir. */
    private fun setupFreqSelector() {
        val labels = resources.getStringArray(R.array.sync_freq_labels)
        binding.acFreq.setSimpleItems(labels)
        selectedFreq = prefs.syncIntervalMinutes
        syncFreqUiToSelection()
        // pos indexes freqMinutes, so R.array.sync_freq_labels must list the same five options in
        // the same order (0, 15, 60, 180, 1440 minutes).
        binding.acFreq.setOnItemClickListener { _, _, pos, _ -> selectedFreq = freqMinutes[pos] }
    }

    /** Muestra en el dropdown la etiqueta que corresponde a `selectedFreq`. */
    private fun syncFreqUiToSelection() {
        val labels = resources.getStringArray(R.array.sync_freq_labels)
        // An interval not found in freqMinutes (e.g. a stored value of 30) falls back to index 1,
        // so the dropdown shows the 15-minute label. selectedFreq itself keeps the unknown value
        // until the user picks an option.
        val idx = freqMinutes.indexOf(selectedFreq).let { if (it < 0) 1 else it }
        binding.acFreq.setText(labels[idx], false)
    }

    /**
     * Aplica el modo de respaldo elegido: el modo automático (periódico) y el modo
     * instantáneo (servicio en segundo plano) se aplican por separado.
     */
    private fun applyBackupMode() {
        // Automático: programa o cancela el trabajo periódico según el switch.
        if (prefs.autoSync) SyncScheduler.enable(this) else SyncScheduler.disable(this)

        // Instantáneo: el servicio en segundo plano.
        if (prefs.instantMode) {
            // Prendido: limpiamos la pausa e iniciamos el servicio.
            prefs.instantPaused = false
            InstantSyncService.start(this)
        } else {
            // Apagado: se detiene el servicio.
            InstantSyncService.stop(this)
        }
    }

    /** Muestra el estado de la suscripción del plan web (activa/inactiva). */
    private fun checkSubscription() {
        // Outside the web plan the status text is cleared and no network call is made.
        if (prefs.plan != Prefs.PLAN_WEB) { binding.tvWebStatus.text = ""; return }
        binding.tvWebStatus.text = getString(R.string.web_checking)
        lifecycleScope.launch {
            val active = withContext(Dispatchers.IO) { RelayUploader(applicationContext, prefs).isActive() }
            binding.tvWebStatus.text = getString(if (active) R.string.web_active else R.string.web_inactive)
        }
    }

    /** Vacía las marcas de "ya respaldado" para que el próximo respaldo recorra TODO y
     * vuelva a enviar/registrar. No borra fotos ni historial. */
    private fun revisarTodo() {
        AlertDialog.Builder(this)
            .setTitle(R.string.rescan_title)
            .setMessage(R.string.rescan_sub)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.rescan_action) { _, _ ->
                prefs.folderWatermarks = emptyMap()
                Toast.makeText(this, R.string.rescan_done, Toast.LENGTH_LONG).show()
            }
            .show()
    }

    private fun abrirSugerencias() {
        // The language code is cut to at most two letters for the lang query parameter.
        val lang = java.util.Locale.getDefault().language.take(2)
        val url = "https://backup-app.example/sugerencias.html?lang=$lang&v=${BuildConfig.VERSION_NAME}"
        try {
            startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, url, Toast.LENGTH_LONG).show()
        }
    }
}

/** "ip:puerto" o solo "ip" como (host, puerto); sin puerto legible, [defaultPort]. */
internal fun splitHostPort(raw: String, defaultPort: Int): Pair<String, Int> {
    val i = raw.lastIndexOf(':')
    return if (i > 0) raw.substring(0, i) to (raw.substring(i + 1).toIntOrNull() ?: defaultPort)
    else raw to defaultPort
}
