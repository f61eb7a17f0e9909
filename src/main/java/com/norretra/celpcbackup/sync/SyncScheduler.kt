package com.norretra.celpcbackup.sync

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.norretra.celpcbackup.Prefs

import java.util.concurrent.TimeUnit

/**
 * Programa el backup periódico con WorkManager.
 */
object SyncScheduler {
    private const val WORK_NAME = "celpc-backup-periodic"

    /**
     * Programa el backup periódico (mínimo 15 min).
     * Por defecto exige red sin medir (UNMETERED); en plan web con webWifiOnly
     * desactivado basta cualquier conexión (CONNECTED).
     */
    fun enable(context: Context) {
        val prefs = Prefs(context)
        // Mobile data is allowed only on the web plan with Wi-Fi-only turned off.
        val webMovil = prefs.plan == Prefs.PLAN_WEB && !prefs.webWifiOnly
        val red = if (webMovil) NetworkType.CONNECTED else NetworkType.UNMETERED
        val constraints = Constraints.Builder().setRequiredNetworkType(red).build()
        // Zero or negative values fall back to 15, and anything below 15 is raised to 15, the
        // WorkManager minimum for periodic work.
        val intervalo = prefs.syncIntervalMinutes.let { if (it <= 0) 15L else maxOf(15, it).toLong() }
        val work = PeriodicWorkRequest.Builder(BackupWorker::class.java, intervalo, TimeUnit.MINUTES)
            .setConstraints(constraints).build()
        // UPDATE keeps an existing schedule but applies the new constraints and interval when
        // enable runs again.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, work)
    }

    /** Cancela el backup periódico. */
    fun disable(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
