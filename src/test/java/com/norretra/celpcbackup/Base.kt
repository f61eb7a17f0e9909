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
import com.norretra.celpcbackup.net.aesKey
import com.norretra.celpcbackup.sync.SyncEngine
import com.norretra.celpcbackup.sync.SyncResult
import com.norretra.celpcbackup.ui.AppLock
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.runBlocking
import okio.Buffer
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
        // A synchronous executor runs each worker on the calling thread, so its effects are
        // visible as soon as the test driver releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // AppLock.unlocked outlives a single test, so it is reset here and every test starts
        // locked.
        AppLock.unlocked = false
        prefs = Prefs(app)
    }

    /**
     * Stops every server registered with onStop, also when the test failed.
     */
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
        // On timeout this returns without failing, so callers must assert afterwards, as waitFor
        // does.
        while (System.currentTimeMillis() < fin) {
            // Idling the main looper on each pass lets UI callbacks posted from background work
            // run while the test waits.
            shadowOf(Looper.getMainLooper()).idle()
            if (listo()) return
            Thread.sleep(50)
        }
    }

    /** Waits for [got] to show [want], and asserts it does. */
    fun waitFor(want: String, got: () -> String?) {
        esperar { got() == want }
        // Reads got() again so that a timeout fails showing the last value seen.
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

    /** Descifra bloques [nonce 12][largo 4][cifrado+tag] con [secreto] desde el índice [desde]; el último de [total] lleva AAD 1. */
    fun descifrar(cuerpo: ByteArray, secreto: String, desde: Int, total: Int): ByteArray {
        val b = ByteBuffer.wrap(cuerpo)
        val plano = Buffer()
        // The index must be the block's position in the whole file, not in this body, or the AAD
        // will not match.
        var i = desde
        while (b.hasRemaining()) {
            val nonce = ByteArray(12).also { b.get(it) }
            // The length field excludes the 16-byte GCM tag, so each block costs 12 + 4 + 16 = 32
            // bytes more than its plaintext.
            val ct = ByteArray(b.int + 16).also { b.get(it) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, aesKey(secreto), GCMParameterSpec(128, nonce))
            // The AAD is 9 bytes: the block index as a big-endian long, then 1 only on block total
            // - 1 and 0 elsewhere. A block checked at the wrong index or with the wrong last flag
            // fails the tag.
            c.updateAAD(ByteBuffer.allocate(9).putLong(i.toLong()).put((if (i == total - 1) 1 else 0).toByte()).array())
            plano.write(c.doFinal(ct)); i++
        }
        return plano.readByteArray()
    }

    /**
     * A new Prefs reads what the test stored through prefs. Each progress message is appended to
     * events.
     */
    fun sync(discover: Boolean = false, events: MutableList<String> = mutableListOf()): SyncResult =
        runBlocking { SyncEngine(app, Prefs(app)).run(discover) { events += it } }
}
