/*
 * Runs a foreground service that watches the MediaStore image and video collections and the stored
 * SAF folder URIs, and runs SyncEngine passes when they change. Change callbacks arrive on the
 * main looper and are debounced by restarting a delayed coroutine before they reach triggerSync.
 * triggerSync uses an atomic flag so that one pass loop runs at a time, and turns requests that
 * arrive during a pass into another loop iteration. Each result becomes the status text, and the
 * ongoing notification is rebuilt from it on the main thread. The notification's buttons come back
 * through onStartCommand as pause-toggle or sync-now intents.
 */
package com.norretra.celpcbackup.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.text.format.DateFormat

import androidx.core.app.NotificationCompat

import com.norretra.celpcbackup.R
import com.norretra.celpcbackup.Permissions
import com.norretra.celpcbackup.Prefs
import com.norretra.celpcbackup.ui.LockActivity

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Servicio foreground del modo "backup instantaneo". Vigila la galeria y las carpetas
 * SAF extra; cuando cambian, lanza un backup automatico con 3 s de debounce.
 * Muestra el estado en una notificacion con acciones para sincronizar y pausar.
 */
class InstantSyncService : Service() {

    private lateinit var prefs: Prefs
    /**
     * SupervisorJob keeps one failed child, such as a debounce job, from cancelling the whole
     * scope. onDestroy cancels it, which ends pending debounces and any sync loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is true while a sync loop coroutine exists. triggerSync sets it with compareAndSet, and
     * the loop's finally block clears it.
     */
    private val running = AtomicBoolean(false)
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Only onMediaChanged reads or replaces this field, and the observer invokes that method on
     * the main looper.
     */
    private var debounceJob: Job? = null
    @Volatile
    private var pendingAgain = false
    private var status: String = ""

    private lateinit var observer: ContentObserver

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(applicationContext)
        createChannel()
        status = if (prefs.instantPaused) getString(R.string.instant_paused)
        else getString(R.string.instant_idle)
        // The service goes foreground before the observers are registered and the first sync
        // starts. start() uses startForegroundService, which needs this call to happen promptly.
        startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)

        observer = object : ContentObserver(ui) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                onMediaChanged()
            }
        }
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer)
        contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, observer)
        // Each saved folder string is parsed as a URI and watched with its descendants. A failure
        // on one entry is swallowed so that onCreate still finishes.
        for (s in prefs.safFolders) {
            try { contentResolver.registerContentObserver(Uri.parse(s), true, observer) } catch (_: Exception) {}
        }

        // This returns early if the service is paused or permission is missing.
        triggerSync(false) // respaldo inicial
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE_PAUSE -> togglePause()
            ACTION_SYNC_NOW -> triggerSync(true)
            // Stop returns before the instantMode check, so it applies whatever the preference
            // says.
            ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
            else -> {}
        }
        // With instant mode turned off, any start command stops the service. This includes the
        // null intent delivered on a START_STICKY restart.
        if (!prefs.instantMode) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY
    }

    private fun onMediaChanged() {
        if (prefs.instantPaused) return          // pausado: no respaldar
        // Changes at 0 s, 1 s and 2.5 s leave only the last job alive, so a single sync starts at
        // 5.5 s.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(DEBOUNCE_MS)
            triggerSync(false)
        }
    }

    private fun triggerSync(userInitiated: Boolean) {
        // A user-initiated request ignores the pause. The re-trigger in the finally block also
        // passes true.
        if (prefs.instantPaused && !userInitiated) return
        if (!Permissions.granted(applicationContext)) {
            setStatus(getString(R.string.instant_no_perm)); return
        }
        // A second engine is never started. The running loop sees pendingAgain and does another
        // pass instead.
        if (!running.compareAndSet(false, true)) { pendingAgain = true; return }
        scope.launch {
            try {
                var keepGoing = true
                while (keepGoing) {
                    // The flag is cleared before the pass, so any request made during this run
                    // sets it again and forces another iteration.
                    pendingAgain = false
                    var resumen = ""   // último renglón del backup
                    // The callback overwrites resumen on each call, so only the last reported line
                    // is kept.
                    val r = SyncEngine(applicationContext, prefs).run(discover = true) { resumen = it }
                    when {
                        // When the pass is reached, the timestamp and summary are saved only if
                        // something was uploaded. Otherwise the status just says the backup is up
                        // to date. A pass that is not reached sets the error status.
                        r.reached -> {
                            if (r.uploaded > 0) {
                                prefs.lastInstantSyncTs = System.currentTimeMillis()
                                prefs.lastInstantSyncInfo = resumen
                                setStatus(getString(R.string.instant_last, nowHm(), resumen))
                            } else {
                                setStatus(getString(R.string.instant_uptodate, nowHm()))
                            }
                        }
                        else -> setStatus(getString(R.string.instant_error, nowHm()))
                    }
                    keepGoing = pendingAgain
                }
            } finally {
                running.set(false)
                // A request that came after the last check of pendingAgain still gets its pass.
                if (pendingAgain && isActive) triggerSync(true)
            }
        }
    }

    private fun togglePause() {
        prefs.instantPaused = !prefs.instantPaused
        if (prefs.instantPaused) {
            setStatus(getString(R.string.instant_paused))
        } else {
            setStatus(getString(R.string.instant_idle))
            // Resuming runs a catch-up pass for changes that were skipped while paused.
            triggerSync(false)
        }
    }

    /**
     * This is called from IO coroutines. The field is set right away, but the notification is
     * built on the main thread when the post runs, so queued posts all show the newest status.
     */
    internal fun setStatus(s: String) {
        status = s
        ui.post {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIF_ID, buildNotification())
        }
    }

    private fun buildNotification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, LockActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val paused = prefs.instantPaused
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.instant_title))
            .setContentText(status)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        // Sync now is offered only while not paused. The second button's label switches between
        // pause and resume.
        if (!paused) {
            b.addAction(0, getString(R.string.instant_sync_now), servicePI(ACTION_SYNC_NOW, 1))
        }
        b.addAction(0,
            getString(if (paused) R.string.instant_resume else R.string.instant_pause),
            servicePI(ACTION_TOGGLE_PAUSE, 2))
        return b.build()
    }

    /**
     * Each action gets its own request code and is delivered to onStartCommand.
     */
    private fun servicePI(action: String, code: Int): PendingIntent {
        val i = Intent(this, InstantSyncService::class.java).setAction(action)
        return PendingIntent.getService(this, code, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun createChannel() {
        // Low importance together with setOnlyAlertOnce keeps status updates silent.
        val ch = NotificationChannel(CHANNEL_ID,
            getString(R.string.instant_channel), NotificationManager.IMPORTANCE_LOW)
        ch.setShowBadge(false)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
    }

    /**
     * This gives 24-hour time, such as "14:05".
     */
    internal fun nowHm() = DateFormat.format("HH:mm", System.currentTimeMillis())

    override fun onDestroy() {
        // Unregistering first stops new change callbacks from scheduling work on a scope that is
        // being cancelled.
        try { contentResolver.unregisterContentObserver(observer) } catch (_: Exception) {}
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "celbkp_instant"
        const val NOTIF_ID = 4201
        const val ACTION_TOGGLE_PAUSE = "com.norretra.celpcbackup.action.TOGGLE_PAUSE"
        const val ACTION_SYNC_NOW = "com.norretra.celpcbackup.action.SYNC_NOW"
        const val ACTION_STOP = "com.norretra.celpcbackup.action.STOP"
        private const val DEBOUNCE_MS = 3000L

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, InstantSyncService::class.java))
        }
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, InstantSyncService::class.java))
        }

    }
}
