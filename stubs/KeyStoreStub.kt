// Sustituto del Android key store del teléfono: el proveedor java.security "AndroidKeyStore"
// (KeyStore.AndroidKeyStore y KeyGenerator.AES con KeyGenParameterSpec), con las claves en memoria.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KeyStoreStub : Provider(NOMBRE, "1.0", "Android key store en memoria") {

    /** Claves por alias; las comparten el KeyStore y el KeyGenerator. */
    val claves = ConcurrentHashMap<String, Key>()

    init {
        // newInstance directo: sin buscar la Spi por nombre de clase (classloader de Robolectric).
        putService(object : Service(this@KeyStoreStub, "KeyStore", NOMBRE, Almacen::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Almacen(claves)
        })
        putService(object : Service(this@KeyStoreStub, "KeyGenerator", "AES", Generador::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generador(claves)
        })
    }

    private class Almacen(private val claves: MutableMap<String, Key>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            claves[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            claves.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(claves.keys.toList())
        override fun engineContainsAlias(alias: String) = claves.containsKey(alias)
        override fun engineSize() = claves.size
        override fun engineIsKeyEntry(alias: String) = claves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = if (claves.containsKey(alias)) Date() else null
    }

    /** Como el del teléfono: solo se inicia con KeyGenParameterSpec y guarda la clave bajo su alias. */
    private class Generador(private val claves: MutableMap<String, Key>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("se espera KeyGenParameterSpec")
        }
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("se espera KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("se espera KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "KeyGenerator sin init" }
            val bits = if (s.keySize > 0) s.keySize else 256
            val clave = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            claves[s.keystoreAlias] = clave
            return clave
        }
    }

    companion object {
        const val NOMBRE = "AndroidKeyStore"

        /** Agrega el proveedor si falta (idempotente); reemplaza uno cargado por otro sandbox. */
        fun install() {
            val actual = Security.getProvider(NOMBRE)
            if (actual is KeyStoreStub) return
            if (actual != null) Security.removeProvider(NOMBRE)
            Security.addProvider(KeyStoreStub())
        }
    }
}
