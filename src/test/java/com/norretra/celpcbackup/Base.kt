package com.norretra.celpcbackup

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.norretra.celpcbackup.sync.SyncEngine
import com.norretra.celpcbackup.sync.SyncResult
import com.norretra.celpcbackup.ui.AppLock
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Device
import stubs.PcServer

/** Common ground of the tests: the device stand-ins, a fresh Prefs, and the PC stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
abstract class Base {
    @get:Rule val tmp = TemporaryFolder()
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var prefs: Prefs
    private val servers = mutableListOf<() -> Unit>()

    @Before fun baseSetUp() {
        Device.install(app, tmp.newFolder("storage"))
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AppLock.unlocked = false
        prefs = Prefs(app)
    }

    @After fun baseTearDown() { servers.forEach { it() } }

    fun onStop(stop: () -> Unit) { servers += stop }

    /** Where the PC stand-in stores what it receives. */
    val pcDir: File by lazy { tmp.newFolder("pc") }

    /** A PC stand-in storing into [pcDir]. */
    fun pc(udpPort: Int = -1): PcServer =
        PcServer(pcDir, 0, udpPort, null).also { it.start(); onStop(it::stop) }

    /** Paired with [pc] at its address, as pairing leaves the app. */
    fun pair(pc: PcServer) {
        prefs.secretKey = pc.secret(); prefs.pcHost = "127.0.0.1"; prefs.pcPort = pc.port(); prefs.pcName = PcServer.NOMBRE
    }

    fun grant() = shadowOf(app).grantPermissions(*Permissions.required())

    fun photo(rel: String, name: String, bytes: ByteArray, date: Long) =
        Device.media.addMedia(app, rel, name, bytes, date)

    /** Waits (at most [ms]) until [listo], running the main looper meanwhile. */
    fun esperar(ms: Long = 20_000, listo: () -> Boolean) {
        val fin = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            if (listo()) return
            Thread.sleep(50)
        }
    }

    /** Waits for [got] to show [want], and asserts it does. */
    fun waitFor(want: String, got: () -> String?) {
        esperar { got() == want }
        assertEquals(want, got())
    }

    /** A loopback port nobody listens on. */
    fun closedPort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /** The text fields under [v] (a dialog's view, for instance), in order. */
    fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun sync(discover: Boolean = false, events: MutableList<String> = mutableListOf()): SyncResult =
        runBlocking { SyncEngine(app, Prefs(app)).run(discover) { events += it } }
}
