package com.norretra.celpcbackup.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norretra.celpcbackup.Prefs
import com.norretra.celpcbackup.R
import com.norretra.celpcbackup.databinding.ActivityLockBinding
import com.norretra.celpcbackup.net.Uploader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pantalla de bloqueo: la primera vez crea el PIN, después lo pide. */
class LockActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLockBinding
    private lateinit var prefs: Prefs
    // true = creando un PIN (no había, o la PC confirmó que sos el dueño).
    private var creando = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Ya desbloqueado en este proceso: directo a la pantalla principal.
        if (AppLock.unlocked) { abrirMain(); return }
        binding = ActivityLockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applyBarInsets()
        prefs = Prefs(this)

        binding.tilPin.hint = getString(R.string.lock_pin_hint)
        binding.tilPin2.hint = getString(R.string.lock_pin2_hint)
        binding.tvForgot.setText(R.string.lock_forgot)
        modo(!prefs.hasAppPassword())
        binding.btnLock.setOnClickListener { confirmar() }
        binding.tvForgot.setOnClickListener { olvide() }
    }

    /** Pasa la pantalla a modo "crear" o "ingresar". */
    private fun modo(crear: Boolean) {
        creando = crear
        binding.tvLockTitle.setText(if (crear) R.string.lock_create_title else R.string.lock_enter_title)
        binding.tvLockSub.setText(if (crear) R.string.lock_create_sub else R.string.lock_enter_sub)
        binding.btnLock.setText(if (crear) R.string.lock_create_btn else R.string.lock_enter_btn)
        binding.tilPin2.visibility = if (crear) View.VISIBLE else View.GONE
        binding.tvForgot.visibility = if (crear) View.GONE else View.VISIBLE
        binding.etPin.setText(""); binding.etPin2.setText("")
    }

    private fun confirmar() {
        val pin = binding.etPin.text?.toString().orEmpty()
        if (creando) {
            if (pin.length < 4) { binding.tvLockError.setText(R.string.lock_short); return }
            if (pin != binding.etPin2.text?.toString().orEmpty()) {
                binding.tvLockError.setText(R.string.lock_mismatch); return
            }
            // Pisa el PIN anterior si lo había (olvido confirmado por la PC).
            prefs.setAppPassword(pin)
        } else if (!prefs.verifyAppPassword(pin)) {
            binding.tvLockError.setText(R.string.lock_wrong); return
        }
        AppLock.unlocked = true
        abrirMain()
    }

    private fun olvide() {
        AlertDialog.Builder(this)
            .setTitle(R.string.lock_forgot_title)
            .setMessage(R.string.lock_forgot_msg)
            .setPositiveButton(R.string.lock_forgot_go) { _, _ -> preguntarPc() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Si la PC emparejada responde al ping (firmado con la clave), el dueño es quien tiene el celu. */
    private fun preguntarPc() {
        binding.tvLockError.setText(R.string.lock_forgot_checking)
        lifecycleScope.launch {
            val nombre = withContext(Dispatchers.IO) {
                // Sin host encontrado: la IP cargada a mano ("ip:puerto" o solo "ip").
                val (host, port) = prefs.pcHost?.let { it to prefs.pcPort }
                    ?: splitHostPort(prefs.manualHost.orEmpty(), prefs.pcPort)
                Uploader(applicationContext, prefs).ping(host, port)
            }
            if (nombre != null) {
                binding.tvLockError.setText(R.string.lock_forgot_ok)
                modo(true)
            } else {
                binding.tvLockError.setText(R.string.lock_forgot_fail)
            }
        }
    }

    private fun abrirMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
