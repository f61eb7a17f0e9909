package com.norretra.celpcbackup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.ContextCompat

object Permissions {

    /** Permisos mínimos para leer la galería según la versión de Android. */
    fun required(): Array<String> {
        // Android 13 and later split storage reads into separate image and video permissions;
        // older versions use the single external storage permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    fun granted(context: Context): Boolean =
        required().all {
            // Access is granted only if every permission in the list is granted. A partial grant
            // returns false.
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /** ¿El acceso a TODOS los archivos ya está concedido? */
    fun hasAllFiles(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Before Android 11 the all-files permission does not exist, so this reports true
            // there.
            Environment.isExternalStorageManager()
        } else true

    /** Intent para abrir la pantalla de "Acceso a todos los archivos". */
    fun allFilesSettingsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}")
        )
}
