// Stand-in for the device keystore (a device feature that Robolectric lacks): an in-memory JCA
// provider named "AndroidKeyStore" that holds secret keys by alias and generates AES keys for a
// KeyGenParameterSpec. Installed by the start and the tests; the app's own code is unchanged.
package com.alrezo.erp.incharge.stubs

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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class DeviceKeystore : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
    private val secrets = mutableMapOf<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Entries::class.java.name, null, null) {
            override fun newInstance(parameter: Any?) = Entries()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(parameter: Any?) = Generator()
        })
    }

    inner class Entries : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(secrets) { secrets[alias] }
        override fun engineContainsAlias(alias: String) = synchronized(secrets) { alias in secrets }
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineDeleteEntry(alias: String) { synchronized(secrets) { secrets.remove(alias) } }
        override fun engineAliases(): java.util.Enumeration<String> = synchronized(secrets) { Collections.enumeration(secrets.keys.toList()) }
        override fun engineSize() = synchronized(secrets) { secrets.size }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            synchronized(secrets) { secrets[alias] = key as SecretKey }
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Generates an AES key and keeps it under the spec's alias, as the device keystore does. */
    inner class Generator : KeyGeneratorSpi() {
        private var alias = ""; private var bits = 256; private var random = SecureRandom()
        override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) {
            // Read by name, so a spec class from another Robolectric sandbox works too.
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            bits = (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: 256
            random?.let { this.random = it }
        }
        override fun engineInit(random: SecureRandom) = throw UnsupportedOperationException("AndroidKeyStore secrets need a KeyGenParameterSpec")
        override fun engineInit(size: Int, random: SecureRandom) = throw UnsupportedOperationException("AndroidKeyStore secrets need a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            synchronized(secrets) { secrets[alias] = key }
            return key
        }
    }

    companion object {
        /** Puts an empty device keystore first among the providers, replacing an earlier one. */
        @JvmStatic
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.insertProviderAt(DeviceKeystore(), 1)
        }
    }
}
