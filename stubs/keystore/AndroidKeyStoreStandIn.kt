// STAND-IN, not app code: the device keystore ("AndroidKeyStore" JCA provider) that Robolectric
// lacks. A plain java.security.Provider registered under that name, holding AES keys in memory
// (KeyStore + KeyGenerator "AES" with android KeyGenParameterSpec). The keys are ordinary
// SecretKeySpec values, so the JDK's own AES/GCM cipher uses them. Test-scoped source dir only.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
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

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /**
     * Puts a fresh, empty in-memory keystore first in the provider list. Call it before each test
     * (each Robolectric sandbox has its own android classes, so an older instance is replaced).
     */
    @JvmStatic
    fun install() {
        Security.removeProvider(NAME)
        Security.insertProviderAt(InMemoryKeyStoreProvider(), 1)
    }
}

private class InMemoryKeyStoreProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "in-memory AndroidKeyStore stand-in") {
    private val secretKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(DirectService(this, "KeyStore", AndroidKeyStoreStandIn.NAME) { InMemoryKeyStoreSpi(secretKeys) })
        putService(DirectService(this, "KeyGenerator", "AES") { InMemoryAesKeyGeneratorSpi(secretKeys) })
    }
}

/** A service that builds its SPI directly, so no class lookup through the sandbox loader is needed. */
private class DirectService(
    provider: Provider,
    type: String,
    algorithm: String,
    private val create: () -> Any,
) : Provider.Service(provider, type, algorithm, "stubs.keystore.$type", null, null) {
    override fun newInstance(constructorParameter: Any?): Any = create()
}

private class InMemoryKeyStoreSpi(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date(0) else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = alias in keys
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

private class InMemoryAesKeyGeneratorSpi(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec")

    override fun engineGenerateKey(): SecretKey {
        val current = checkNotNull(spec) { "KeyGenerator not initialised" }
        val bits = if (current.keySize > 0) current.keySize else 256
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
        keys[current.keystoreAlias] = key
        return key
    }
}
