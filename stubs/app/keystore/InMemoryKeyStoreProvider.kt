// Stand-in for the device's Android keystore: a JCA provider named "AndroidKeyStore" that keeps its
// keys in memory. It serves KeyStore "AndroidKeyStore" (load(null), aliases, entries),
// KeyPairGenerator "RSA" and KeyGenerator "AES"; the generators take a KeyGenParameterSpec (or the
// older KeyPairGeneratorSpec), make the key with the JDK's own provider and store it under the spec's
// alias. Keys are plain JDK keys, so the ordinary Cipher implementations use them. Nothing is
// enforced (purposes, user authentication). The host side (a test or run set-up) calls install();
// the app does not.
package app.keystore

import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class InMemoryKeyStoreProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {

    init {
        putService(Spi(this, "KeyStore", NAME) { Store() })
        putService(Spi(this, "KeyPairGenerator", "RSA") { RsaGenerator() })
        putService(Spi(this, "KeyGenerator", "AES") { AesGenerator() })
    }

    private class Spi(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Service(provider, type, algorithm, make.javaClass.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    /** The certificate of a generated key pair: it only carries the public key. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * The encoding returned here is the public key's, not an X.509 certificate's, so a
         * CertificateFactory could not parse it back as one.
         */
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Both verify methods accept any key without checking a signature, unlike a real X.509
         * certificate, which throws when the signature does not match.
         */
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String?) {}
        override fun toString() = "KeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * Returns the current time on each call for any stored alias, unlike a keystore that keeps
         * each entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        override fun engineIsKeyEntry(alias: String) = entries[alias] != null && entries[alias] !is KeyStore.TrustedCertificateEntry
        override fun engineIsCertificateEntry(alias: String) = entries[alias] is KeyStore.TrustedCertificateEntry

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]

        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
            is KeyStore.PrivateKeyEntry -> entry.privateKey
            is KeyStore.SecretKeyEntry -> entry.secretKey
            else -> null
        }

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain

        override fun engineGetCertificate(alias: String): Certificate? = when (val entry = entries[alias]) {
            is KeyStore.PrivateKeyEntry -> entry.certificate
            is KeyStore.TrustedCertificateEntry -> entry.trustedCertificate
            else -> null
        }

        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.keys.firstOrNull { engineGetCertificate(it) == cert }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = when (key) {
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, chain)
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                else -> throw IllegalArgumentException("unsupported key ${key.algorithm}")
            }
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not supported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            entries[alias] = KeyStore.TrustedCertificateEntry(cert)
        }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 2048
        private var random: SecureRandom? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            keySize = keysize
            this.random = random
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            this.random = random
            when (params) {
                is KeyGenParameterSpec -> {
                    alias = params.keystoreAlias
                    (params.algorithmParameterSpec as? RSAKeyGenParameterSpec)?.let { keySize = it.keysize }
                    if (params.keySize > 0) keySize = params.keySize
                }
                is KeyPairGeneratorSpec -> {
                    alias = params.keystoreAlias
                    if (params.keySize > 0) keySize = params.keySize
                }
                else -> throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
            }
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA", otherProvider("KeyPairGenerator.RSA"))
            if (random != null) generator.initialize(keySize, random) else generator.initialize(keySize)
            val pair = generator.generateKeyPair()
            alias?.let { entries[it] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(KeyCertificate(pair.public))) }
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 256
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) {
            this.random = random
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            this.random = random
            val spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed")
            alias = spec.keystoreAlias
            if (spec.keySize > 0) keySize = spec.keySize
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            keySize = keysize
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES", otherProvider("KeyGenerator.AES"))
            if (random != null) generator.init(keySize, random) else generator.init(keySize)
            val key = generator.generateKey()
            alias?.let { entries[it] = KeyStore.SecretKeyEntry(key) }
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** The entries by alias, shared by every KeyStore instance of this provider, like a device's. */
        private val entries: MutableMap<String, KeyStore.Entry> = Collections.synchronizedMap(LinkedHashMap())

        /** The first other provider that serves [service] ("Type.Algorithm"): the real work is the JDK's. */
        private fun otherProvider(service: String): Provider =
            Security.getProviders(service).first { it.name != NAME }

        /**
         * Registers a new provider as "AndroidKeyStore" (in place of any earlier one) with an empty
         * store: a fresh device.
         */
        @JvmStatic
        fun install() {
            Security.removeProvider(NAME)
            entries.clear()
            Security.addProvider(InMemoryKeyStoreProvider())
        }
    }
}
