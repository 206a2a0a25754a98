/*
 * Implements SharedPreferences over a private preferences file in which each key is stored as a
 * Base64 SHA-256 digest and each value written through its editor as AES-CBC ciphertext. An RSA
 * key pair in the Android key store wraps a random AES key and IV, which the constructor creates
 * and saves under two fixed hashed ids. Reads unwrap the AES key with the RSA private key on each
 * call and then decrypt. Writes go through EncryptingEditor, which unwraps the key the same way,
 * encrypts with a fresh IV and stores "iv:ciphertext". Typed getters and putters convert through
 * strings, and users of the single shared RSA cipher lock on this instance.
 */
package secure.prefs

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.http.recordNonFatal
import java.nio.charset.Charset
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import kotlin.math.abs

@Suppress("unused", "MemberVisibilityCanBePrivate", "NonConstantResourceId")
class SecurePreferences(
    applicationContext: Context,
    name: String
) : SharedPreferences {
    /**
     * One RSA cipher instance is re-initialised by getDecryptCipher and getEncryptCipher before
     * each use, so its mode is whatever the last call set; decrypt, edit and encryptValue hold the
     * instance lock while using it.
     */
    private val rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    /**
     * Backing store; its keys are hashed ids and its values Base64 text, including the two wrapped
     * key entries.
     */
    private val prefs = applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val random = SecureRandom()

    init {
        // Runs at construction so the key pair and wrapped AES key exist before any read or edit;
        // failures are only logged, so later calls then fail in getDecryptCipher or decrypt.
        createKeys(applicationContext, KEY_NAME)
    }

    // Creates the RSA key pair in the Android key store once and stores a random AES key and IV,
    // both wrapped with the RSA public key, in the backing preferences.
    private fun createKeys(applicationContext: Context, keyName: String) {
        try {
            // The key pair is made once per alias; the wrapped AES key and IV once per preferences
            // file that lacks them, so another file, or one whose earlier write failed, gets its own.
            if (!keyExists(keyName)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    createKeyPair(keyName)
                else
                    createKeyPairLegacy(applicationContext, keyName)
            }
            if (!prefs.contains(hashKey(ENCRYPTED_AES_KEY_CIPHERTEXT_ID))) {

                // The AES key comes from PBKDF2 over 128 random chars and a random salt that is
                // not kept; only the derived 32-byte key is wrapped and stored, so the password
                // and salt are never needed again.
                val secret = deriveAesKey(randomChars(AES_PASS_LENGTH)).encoded
                val iv = randomBytes(AES_IV_LENGTH)
                // The same cipher, in encrypt mode with the public key, wraps both the 32-byte key
                // and the 16-byte IV, each small enough for a single RSA block.
                val encryptCipher = getEncryptCipher(keyName)
                val secretCipherText = Base64.encodeToString(encryptCipher.doFinal(secret), Base64.NO_WRAP)
                val ivCipherText = Base64.encodeToString(encryptCipher.doFinal(iv), Base64.NO_WRAP)
                iv.fill(0)

                val editor = prefs.edit()
                editor.putString(hashKey(ENCRYPTED_AES_KEY_CIPHERTEXT_ID), secretCipherText)
                editor.putString(hashKey(ENCRYPTED_IV_CIPHERTEXT_ID), ivCipherText)
                // apply writes to disk asynchronously, but later reads and edits see the in-memory
                // values at once, so the wrapped key is available right away.
                editor.apply()
            }
        } catch (e: Exception) {
            // Any failure, such as a key store error, is logged and reported, and the object is
            // still built.
            e.printStackTrace()
            (e.message ?: e.cause?.message ?: "FINGERPRINT CREATE KEYS").recordNonFatal()
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun createKeyPairLegacy(applicationContext: Context, keyName: String) {
        // The certificate's validity runs from 26 hours before now to 100 years ahead.
        val start = Calendar.getInstance()
        start.add(Calendar.HOUR_OF_DAY, -26)
        val end = Calendar.getInstance()
        end.add(Calendar.YEAR, 100)
        val spec = KeyPairGeneratorSpec.Builder(applicationContext).apply {
            setAlias(keyName)
            setSubject(X500Principal("CN=$keyName"))
            // The serial number is derived from the alias hash, with abs applied to the hash.
            setSerialNumber(abs(keyName.hashCode()).toLong().toBigInteger())
            setStartDate(start.time)
            setEndDate(end.time)
        }.build()

        // Generating through the AndroidKeyStore provider stores the pair under the alias, so the
        // returned pair is not kept.
        val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
        generator.initialize(spec)

        generator.generateKeyPair()
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun createKeyPair(keyName: String, userAuth: Boolean = false) {
        val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
        // ECB mode with PKCS#1 padding matches the rsaCipher transformation; with userAuth left
        // false, the key can be used without the user authenticating.
        val spec = KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or
                KeyProperties.PURPOSE_DECRYPT)
            .apply {
                setAlgorithmParameterSpec(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                setUserAuthenticationRequired(userAuth)
            }.build()

        generator.initialize(spec)

        generator.generateKeyPair()
    }

    /**
     * Locked because it re-initialises the shared RSA cipher. It unwraps the AES key and stored
     * IV, takes the IV from the value when it has a prefix, then decrypts the part after the
     * colon; for a value with no colon, substringAfter returns the whole string, so it decodes
     * whole with the stored IV.
     */
    @Synchronized
    private fun decrypt(keyName: String, cipherText: String): String {
        try {
            val decryptCipher = getDecryptCipher(keyName)
            val secret = decryptCipher.doFinal(
                Base64.decode(
                    this.prefs.getString(hashKey(ENCRYPTED_AES_KEY_CIPHERTEXT_ID), null),
                    Base64.NO_WRAP
                )
            )
            val iv = decryptCipher.doFinal(
                Base64.decode(
                    this.prefs.getString(hashKey(ENCRYPTED_IV_CIPHERTEXT_ID), null),
                    Base64.NO_WRAP
                )
            )
            // A value carries its own IV before a colon; one written without it uses the stored IV.
            val ivSpec = IvParameterSpec(if (':' in cipherText) Base64.decode(cipherText.substringBefore(':'), Base64.NO_WRAP) else iv)
            // IvParameterSpec and SecretKeySpec copy their input arrays, so the originals can be
            // cleared here.
            iv.fill(0)
            val secretKeySpec = SecretKeySpec(secret, "AES")
            secret.fill(0)

            val cipher = Cipher.getInstance(AES_MODE)
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec)
            val plainText = cipher.doFinal(Base64.decode(cipherText.substringAfter(':'), Base64.NO_WRAP))
            // Decodes with the platform default charset, the same one encryptValue encodes with.
            return String(plainText, Charset.defaultCharset())
        } catch (e: Exception) {
            // Every failure, including a missing stored entry, reaches the caller as
            // RuntimeException.
            throw RuntimeException(e)
        }
    }

    private fun deriveAesKey(password: CharArray): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance(PBE_ALGORITHM)
        // The result is 256 bits from 2000 rounds of PBKDF2 with HMAC-SHA1, so encoded yields 32
        // bytes.
        val aesKey = factory.generateSecret(PBEKeySpec(password, randomBytes(AES_SALT_LENGTH), PBE_ITERATION_COUNT, PBE_KEY_LENGTH))
        return SecretKeySpec(aesKey.encoded, "AES")
    }

    private fun randomBytes(size: Int): ByteArray {
        val bytes = ByteArray(size)
        random.nextBytes(bytes)
        return bytes
    }

    private fun randomChars(size: Int): CharArray {
        val chars = CharArray(size)
        for (i in 0 until size) {
            // Each char is a code point in the range 0 to 254.
            chars[i] = random.nextInt(255).toChar()
        }
        return chars
    }

    /**
     * The same input always maps to the same stored key, and the caller's name cannot be read back
     * from the file. For example, any key becomes a 44-char string: 32 digest bytes in Base64 with
     * one '=' pad.
     */
    private fun hashKey(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return Base64.encodeToString(digest.digest(key.toByteArray(Charset.defaultCharset())), Base64.NO_WRAP)
    }

    /**
     * Returns null for a missing alias, a non-private-key entry or any key store error; only the
     * error case is also reported.
     */
    private fun getPrivateKeyEntry(keyName: String): KeyStore.PrivateKeyEntry? {
        try {
            val androidKeyStore = KeyStore.getInstance("AndroidKeyStore")
            androidKeyStore.load(null)
            val entry = androidKeyStore.getEntry(keyName, null)
            if (entry != null && entry is KeyStore.PrivateKeyEntry) return entry
        } catch (e: Exception) {
            (e.message ?: e.cause?.message ?: "FINGERPRINT PRIVATE ENTRY").recordNonFatal()
        }
        return null
    }

    private fun getDecryptCipher(keyName: String): Cipher {
        try {
            // The !! turns a missing entry into a NullPointerException, which is wrapped like any
            // other init failure.
            rsaCipher.init(Cipher.DECRYPT_MODE, getPrivateKeyEntry(keyName)!!.privateKey)
            return rsaCipher
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    private fun getEncryptCipher(keyName: String): Cipher {
        try {
            // Wraps with the certificate's public key, so only the private key held in the store
            // can unwrap.
            rsaCipher.init(Cipher.ENCRYPT_MODE, getPrivateKeyEntry(keyName)!!.certificate!!.publicKey)
            return rsaCipher
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    /**
     * Any key store error counts as absent, which makes createKeys try to generate a pair.
     */
    private fun keyExists(keyName: String): Boolean {
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            keyStore.containsAlias(keyName)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Hashes the caller's key the same way reads and writes do.
     */
    override fun contains(key: String): Boolean {
        return prefs.contains(hashKey(key))
    }

    @Synchronized
    override fun edit(): SharedPreferences.Editor {
        return try {
            // The editor receives the shared RSA cipher already in decrypt mode and uses it to
            // unwrap the AES key for each value.
            EncryptingEditor(prefs, getDecryptCipher(KEY_NAME))
        } catch (e: Throwable) {
            (e.message ?: e.cause?.message ?: "FINGERPRINT EDIT").recordNonFatal()
            // Nothing is written unencrypted: without the cipher there is no editor.
            throw RuntimeException(e)
        }
    }

    override fun getAll(): MutableMap<String, *> {
        return try {
            // The returned keys are the stored hashes, not the names callers used; any entry whose
            // decryption throws is left out of the result.
            val all = prefs.all
            val result = HashMap<String, Any?>(all.size)
            if (all.isNotEmpty()) {
                for (key in all.keys) {
                    try {
                        result[key] = decrypt(KEY_NAME, all[key].toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            result
        } catch (e: Throwable) {
            (e.message ?: e.cause?.message ?: "FINGERPRINT GET ALL").recordNonFatal()
            e.printStackTrace()
            mutableMapOf<String, Any?>()
        }
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        // Values are stored as text, so "true" in any case parses to true and any other text to
        // false; a missing key or a failed read gives defValue, because getString then returns
        // null.
        return getString(key, null)?.toBoolean() ?: defValue
    }

    override fun getFloat(key: String, defValue: Float): Float {
        // toFloat throws NumberFormatException on text that is not a number, and that exception is
        // not caught here.
        return getString(key, null)?.toFloat() ?: defValue
    }

    override fun getInt(key: String, defValue: Int): Int {
        return getString(key, null)?.toInt() ?: defValue
    }

    override fun getLong(key: String, defValue: Long): Long {
        return getString(key, null)?.toLong() ?: defValue
    }

    /**
     * Returns defValue when the hashed key is absent, but null rather than defValue when reading
     * or decryption fails. A key holding a string set makes the backing getString throw
     * ClassCastException, which lands in the same catch.
     */
    override fun getString(key: String, defValue: String?): String? {
        var v = defValue
        try {
            val hashedKey = hashKey(key)
            if (prefs.contains(hashedKey))
                v = decrypt(KEY_NAME, prefs.getString(hashedKey, defValue)!!)
        } catch (e: Throwable) {
            (e.message ?: e.cause?.message ?: "FINGERPRINT GET STRING").recordNonFatal()
            e.printStackTrace()
            v = null
        }
        return v
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
        var result = defValues
        try {
            val hashKey = hashKey(key)
            // A missing key keeps defValues; if any element fails to decrypt, the partly built set
            // is dropped and defValues is returned.
            prefs.getStringSet(hashKey, null)?.let { strings ->
                val values = HashSet<String>(strings.size)
                for (encrypted in strings) {
                    values.add(decrypt(KEY_NAME, encrypted))
                }
                result = values
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            (throwable.message ?: throwable.cause?.message ?: "FINGERPRINT GET STRING").recordNonFatal()
        }
        return result
    }

    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        // Listeners are registered on the backing store, so their callbacks receive hashed keys.
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Buffers changes in one editor of the backing store, and nothing is saved until apply or
     * commit. The prefs parameter shadows the outer field.
     */
    private inner class EncryptingEditor(private val prefs: SharedPreferences, private val cipher: Cipher) : SharedPreferences.Editor {
        private val editor = prefs.edit()

        private fun encryptValue(s: String): String {
            try {
                // Reads the wrapped key from the saved store, so a pending clear in this editor
                // does not hide it.
                val secretCipherText = prefs.getString(hashKey(ENCRYPTED_AES_KEY_CIPHERTEXT_ID), null)
                // The RSA cipher is shared with decrypt and edit, so it is used under the same lock.
                val secret = synchronized(this@SecurePreferences) { this.cipher.doFinal(Base64.decode(secretCipherText,
                    Base64.NO_WRAP)) }
                // Each value gets a fresh IV, stored with it.
                val iv = randomBytes(AES_IV_LENGTH)
                val ivSpec = IvParameterSpec(iv)
                iv.fill(0)
                val secretKeySpec = SecretKeySpec(secret, "AES")
                secret.fill(0)

                val cipher = Cipher.getInstance(AES_MODE)
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec)
                ivSpec.iv.fill(0.toByte())
                val toEncode = cipher.doFinal(s.toByteArray(Charset.defaultCharset()))
                // The output has the form "<Base64 IV>:<Base64 ciphertext>", which decrypt splits
                // at the colon; Base64 text has no ':', so the split is unambiguous. For example,
                // a 5-byte value pads to one 16-byte block and gives 24 chars, a colon, then 24
                // chars.
                return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(toEncode, Base64.NO_WRAP)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }

        override fun apply() {
            this.editor.apply()
        }

        override fun clear(): SharedPreferences.Editor {
            // The wrapped AES key and IV are put back, so the store stays usable after a clear.
            this.editor.clear()
            for (id in listOf(ENCRYPTED_AES_KEY_CIPHERTEXT_ID, ENCRYPTED_IV_CIPHERTEXT_ID)) this.editor.putString(hashKey(id), prefs.getString(hashKey(id), null))
            return this
        }

        override fun commit(): Boolean {
            return this.editor.commit()
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            // Stored as text through putString and parsed back by the matching getter.
            return putString(key, value.toString())
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            return putString(key, value.toString())
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            return putString(key, value.toString())
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            return putString(key, value.toString())
        }

        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            // A null value is passed on as null, which the backing editor treats as removing the
            // key.
            this.editor.putString(hashKey(key), if (value == null) null else encryptValue(value))
            return this
        }

        override fun putStringSet(key: String, values: Set<String>?): SharedPreferences.Editor {
            val hashKey: String = hashKey(key)
            // A null set is stored as an empty set, so the key stays present and reads back as
            // empty rather than as defValues.
            val encryptedValues = if (values != null) HashSet<String>(values.size) else HashSet<String>()
            values?.forEach {
                encryptedValues.add(encryptValue(it))
            }

            editor.putStringSet(hashKey, encryptedValues)
            return this
        }

        override fun remove(key: String): SharedPreferences.Editor {
            // The key is hashed exactly as it is for puts and reads, so the right entry is
            // removed.
            this.editor.remove(hashKey(key))
            return this
        }
    }

    companion object {
        /**
         * Alias of the key pair in the Android key store; every instance uses it, whatever its
         * preferences file name.
         */
        private const val KEY_NAME = "SecuredPreferencesKeyName"
        /**
         * CBC needs a 16-byte IV, which matches AES_IV_LENGTH.
         */
        private const val AES_MODE = "AES/CBC/PKCS7Padding"
        private const val PBE_ITERATION_COUNT = 2000
        private const val PBE_ALGORITHM = "PBKDF2WithHmacSHA1"
        private const val AES_SALT_LENGTH = 32
        private const val AES_IV_LENGTH = 16
        private const val AES_PASS_LENGTH = 128
        private const val PBE_KEY_LENGTH = 256
        /**
         * Ids of the two wrapped entries, stored under their hashes like any other key.
         */
        private const val ENCRYPTED_AES_KEY_CIPHERTEXT_ID = "6da72qs78ks9u6ll0hq357g512wd7s4k6r1p5ct9a4sg4zqk"
        private const val ENCRYPTED_IV_CIPHERTEXT_ID = "fghtyeomdijnjask6gfd54asomkgfa546gfdknadsasd665h"
    }
}
