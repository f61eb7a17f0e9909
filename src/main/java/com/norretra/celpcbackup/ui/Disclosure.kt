/*
 * Shows a cancelable dialog with a fixed title and the given message; onAccept runs only on the
 * continue button, while cancel or dismissal does nothing.
 */
package com.norretra.celpcbackup.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.norretra.celpcbackup.R

fun showDisclosure(context: Context, messageRes: Int, onAccept: () -> Unit) {
    AlertDialog.Builder(context)
        .setTitle(R.string.disclosure_title)
        .setMessage(messageRes)
        .setPositiveButton(R.string.disclosure_continue) { _, _ -> onAccept() }
        .setNegativeButton(android.R.string.cancel, null)
        .setCancelable(true)
        .show()
}
