/*
 * Shows the quick help screen clear of system bars, marks help as seen, and closes on its OK
 * button.
 */
package com.norretra.celpcbackup.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.norretra.celpcbackup.Prefs
import com.norretra.celpcbackup.databinding.ActivityHelpBinding

/** Pantalla de ayuda rápida. */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityHelpBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.root.applyBarInsets()

        // Set on each open, before any tap, so just viewing the screen counts as seen.
        Prefs(this).helpSeen = true

        b.btnHelpOk.setOnClickListener { finish() }
    }
}
