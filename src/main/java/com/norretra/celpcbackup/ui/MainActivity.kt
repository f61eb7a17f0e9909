package com.norretra.celpcbackup.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.norretra.celpcbackup.BuildConfig
import com.norretra.celpcbackup.Permissions
import com.norretra.celpcbackup.Prefs
import com.norretra.celpcbackup.R
import com.norretra.celpcbackup.databinding.ActivityMainBinding
import com.norretra.celpcbackup.net.Aviso
import com.norretra.celpcbackup.sync.BackupWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Pantalla principal: estado, respaldo ahora, estadísticas, registro y avisos. */
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    lateinit var prefs: Prefs
    var syncing = false
    var velocidadBps = 0L
    private var botAnim: ObjectAnimator? = null

    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            refreshPermissionUi(); renderStatus()
        }

    private val scanLauncher = registerForActivityResult(ScanContract()) { r ->
        if (r.contents == null) {
            Toast.makeText(this, R.string.pair_cancelled, Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        // El QR de la PC: {"name":...,"ips":[...],"port":...,"key":...}
        val o = try { JSONObject(r.contents) } catch (e: Exception) { null }
        val key = o?.optString("key").orEmpty()
        if (o == null || key.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.pair_bad_title)
                .setMessage(R.string.pair_bad)
                .setPositiveButton(R.string.help_ok, null)
                .show()
            return@registerForActivityResult
        }
        val name = o.optString("name", "PC")
        prefs.secretKey = key
        prefs.pcName = name
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.pair_checking_title)
            .setMessage(R.string.pair_checking)
            .setCancelable(false).show()
        lifecycleScope.launch {
            applyPairingResult(dlg, name, o.optJSONArray("ips"), o.optInt("port", Prefs.DEFAULT_PORT))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sin desbloquear: primero el PIN.
        if (!AppLock.unlocked) {
            startActivity(Intent(this, LockActivity::class.java)); finish(); return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applyBarInsets()
        prefs = Prefs(this)
        lifecycleScope.launch { observarSync(this@MainActivity) }

        binding.btnGrant.setOnClickListener { askMediaPermission() }
        // El mismo botón arranca o frena el respaldo.
        binding.btnSyncNow.setOnClickListener {
            if (syncing) WorkManager.getInstance(this).cancelUniqueWork(SYNC_WORK) else startSync()
        }
        binding.cardPair.setOnClickListener { startPairing() }
        binding.cardFolders.setOnClickListener { abrir(FoldersActivity::class.java) }
        binding.cardSettings.setOnClickListener { abrir(SettingsActivity::class.java) }
        binding.cardName.setOnClickListener { pedirNombre() }
        binding.btnHelp.setOnClickListener { abrir(HelpActivity::class.java) }
        binding.btnShareLog.setOnClickListener {
            val i = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, prefs.getLog())
            startActivity(Intent.createChooser(i, getString(R.string.log_share)))
        }
        binding.btnClearLog.setOnClickListener { prefs.clearLog(); renderLog() }

        // Primer uso: la ayuda.
        if (!prefs.helpSeen) abrir(HelpActivity::class.java)
    }

    override fun onResume() {
        super.onResume()
        // onCreate ya mandó al bloqueo (Robolectric igual llama a onResume).
        if (isFinishing) return
        refreshPermissionUi(); renderStatus(); renderStats(); renderLog()
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { fetchAvisos() }
            mostrarAviso(r?.avisos?.firstOrNull { it.id !in prefs.avisosVistos })
        }
    }

    /** Muestra el primer aviso no visto, o esconde la tarjeta si no hay. */
    private fun mostrarAviso(a: Aviso?) {
        binding.cardAviso.visibility = if (a == null) View.GONE else View.VISIBLE
        if (a == null) return
        binding.tvAvisoTitulo.text = a.titulo
        binding.tvAvisoTexto.text = a.texto
        binding.btnAvisoAccion.text = a.boton
        binding.btnAvisoAccion.visibility = if (a.url.isNotEmpty()) View.VISIBLE else View.GONE
        binding.btnAvisoAccion.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.url)))
        }
        binding.btnAvisoCerrar.setOnClickListener {
            prefs.avisosVistos = prefs.avisosVistos + a.id
            binding.cardAviso.visibility = View.GONE
        }
    }

    /** La tarjeta de estado muestra el primer paso que falta; el resto, los subtítulos del menú. */
    fun renderStatus() {
        val folders = prefs.selectedFolders
        when {
            !Permissions.granted(this) ->
                paso("🔒", R.string.st_perm_title, getString(R.string.st_perm_sub), R.string.st_allow) { askMediaPermission() }
            prefs.secretKey.isEmpty() ->
                paso("🔗", R.string.st_pair_title, getString(R.string.st_pair_sub), R.string.st_pair_btn) { startPairing() }
            prefs.deviceName.isBlank() ->
                paso("✎", R.string.st_name_title, getString(R.string.st_name_sub), R.string.st_write) { pedirNombre() }
            folders == null ->
                paso("📁", R.string.st_folders_title, getString(R.string.st_folders_sub), R.string.st_choose) {
                    abrir(FoldersActivity::class.java)
                }
            prefs.lastError.isNotEmpty() ->
                paso("⚠", R.string.st_error_title, getString(R.string.st_error_sub, prefs.lastError), R.string.st_retry) { startSync() }
            else -> paso("✓", R.string.st_ready_title,
                if (prefs.lastSyncTime == 0L) getString(R.string.st_ready_sub_never)
                else getString(R.string.st_ready_sub_last, hace(prefs.lastSyncTime)), 0, null)
        }
        binding.tvPcStatus.text = if (prefs.secretKey.isNotEmpty())
            getString(R.string.pc_paired, prefs.pcName.orEmpty()) else getString(R.string.pc_none)
        binding.tvDeviceName.text = prefs.deviceName.ifBlank { getString(R.string.name_none) }
        val n = (folders?.size ?: 0) + prefs.safFolders.size
        binding.tvFoldersSub.text = when {
            folders == null -> getString(R.string.menu_folders_default)
            n == 0 -> getString(R.string.menu_folders_none)
            else -> resources.getQuantityString(R.plurals.menu_folders_n, n, n)
        }
        binding.tvSettingsSub.setText(if (prefs.autoSync) R.string.menu_settings_auto else R.string.menu_settings_manual)
        binding.tvFooter.text = getString(R.string.footer, BuildConfig.VERSION_NAME)
    }

    private fun paso(icono: String, titulo: Int, sub: String, boton: Int, accion: (() -> Unit)?) {
        binding.tvStatusIcon.text = icono
        binding.tvStatusTitle.setText(titulo)
        binding.tvStatusSub.text = sub
        binding.btnStatusFix.visibility = if (accion == null) View.GONE else View.VISIBLE
        if (accion == null) return
        binding.btnStatusFix.setText(boton)
        binding.btnStatusFix.setOnClickListener { accion() }
    }

    /** "Hace cuánto" desde el instante t (ms). */
    private fun hace(t: Long): String {
        val min = (System.currentTimeMillis() - t) / 60_000
        return when {
            min < 1 -> getString(R.string.ago_now)
            min < 60 -> getString(R.string.ago_min, min.toInt())
            min < 24 * 60 -> getString(R.string.ago_hour, (min / 60).toInt())
            min < 48 * 60 -> getString(R.string.ago_yesterday)
            else -> getString(R.string.ago_days, (min / (24 * 60)).toInt())
        }
    }

    fun renderStats() {
        binding.tvStatCopied.text = prefs.totalCopied.toString()
        binding.tvStatCopiedSub.text =
            getString(R.string.stat_copied, Formatter.formatShortFileSize(this, prefs.totalCopiedBytes))
        binding.tvStatFreed.text = prefs.freedFiles.toString()
        binding.tvStatFreedSub.text = if (prefs.lastDeleteTime == 0L) getString(R.string.stat_freed_never)
        else getString(R.string.stat_freed_last,
            Formatter.formatShortFileSize(this, prefs.freedBytes), hace(prefs.lastDeleteTime))
    }

    fun renderLog() { binding.tvLog.text = prefs.getLog() }

    fun refreshPermissionUi() {
        binding.btnGrant.visibility = if (Permissions.granted(this)) View.GONE else View.VISIBLE
    }

    fun askMediaPermission() = permLauncher.launch(Permissions.required())

    fun startSync() {
        // KEEP: si ya hay uno en curso, no se encola otro.
        WorkManager.getInstance(this).enqueueUniqueWork(
            SYNC_WORK, ExistingWorkPolicy.KEEP, OneTimeWorkRequest.Builder(BackupWorker::class.java).build()
        )
    }

    fun startPairing() {
        scanLauncher.launch(
            ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt(getString(R.string.pair_prompt))
        )
    }

    fun showProgress(s: String) { binding.tvProgress.text = s }

    fun pintarSub() {
        binding.tvProgressSub.text = if (velocidadBps > 0) getString(
            R.string.work_left_speed, Formatter.formatShortFileSize(this, velocidadBps) + "/s"
        ) else ""
    }

    /** El robot gira mientras corre el respaldo. */
    fun setBotMoving(on: Boolean) {
        botAnim?.cancel(); botAnim = null
        binding.imgBot.rotation = 0f
        if (on) botAnim = ObjectAnimator.ofFloat(binding.imgBot, View.ROTATION, 0f, 360f).apply {
            duration = 1500
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun pedirNombre() {
        val et = EditText(this).apply { hint = getString(R.string.name_hint); setText(prefs.deviceName) }
        AlertDialog.Builder(this)
            .setTitle(R.string.name_title)
            .setMessage(R.string.name_msg)
            .setView(et)
            .setPositiveButton(R.string.name_save) { _, _ ->
                prefs.deviceName = et.text.toString().trim(); renderStatus()
            }
            .show()
    }

    private fun abrir(c: Class<*>) = startActivity(Intent(this, c))

    companion object {
        private const val SYNC_WORK = "celpc-backup-now"
    }
}
