/*
 * Encrypts serialized secret payloads with AES-GCM under one master key and keeps each result both
 * in memory and in a file named by a SHA-256 hash of its reference. storeSecret writes the IV
 * followed by the ciphertext, and readSecret checks memory before disk. readSecret returns null
 * for any missing, too-short or undecryptable blob. deleteSecret clears both copies. The master
 * key is resolved on first use from an environment variable, else a 32-byte key file, else a newly
 * generated key.
 */
package app.host.commercial

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.json.Json

class CalderXeroTokenVault(
    private val storageDirectory: Path = defaultVaultDir(),
) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val secureRandom = SecureRandom()
    /**
     * Holds the same IV-plus-ciphertext bytes that go to disk, keyed by secretRef, so reads within
     * this instance skip the file.
     */
    private val memoryCache = ConcurrentHashMap<String, ByteArray>()
    /**
     * The key is looked up on the first store or read, not at construction, so any directory
     * creation or key-file write happens at that point.
     */
    private val masterKey: SecretKeySpec by lazy { loadOrInitializeMasterKey() }

    fun storeSecret(secretRef: String, payload: StoredVaultSecret) {
        val plaintext = json.encodeToString(StoredVaultSecret.serializer(), payload).toByteArray(StandardCharsets.UTF_8)
        // Each call draws a fresh random 12-byte IV, since GCM must not reuse an IV under the same
        // key.
        val iv = ByteArray(GCM_IV_BYTES).also { secureRandom.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, masterKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        val ciphertext = cipher.doFinal(plaintext)
        // Stored layout: IV followed by the ciphertext.
        val combined = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, combined, 0, iv.size)
        System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)
        memoryCache[secretRef] = combined
        // A failed disk write is swallowed, and the cached copy still serves reads for this
        // instance.
        runCatching {
            Files.createDirectories(storageDirectory)
            Files.write(secretFileFor(secretRef), combined)
        }
    }

    fun readSecret(secretRef: String): StoredVaultSecret? {
        val combined = memoryCache[secretRef] ?: runCatching {
            val file = secretFileFor(secretRef)
            if (Files.isRegularFile(file)) Files.readAllBytes(file) else null
        }.getOrNull() ?: return null
        // A blob of 12 bytes or fewer holds no ciphertext after the IV, so it is treated as
        // absent.
        if (combined.size <= GCM_IV_BYTES) {
            return null
        }
        // A wrong key, altered bytes or malformed JSON all throw here, and getOrNull turns each
        // into null.
        return runCatching {
            val iv = combined.copyOfRange(0, GCM_IV_BYTES)
            val ciphertext = combined.copyOfRange(GCM_IV_BYTES, combined.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, masterKey, GCMParameterSpec(GCM_TAG_BITS, iv))
            val plaintext = cipher.doFinal(ciphertext).toString(StandardCharsets.UTF_8)
            json.decodeFromString(StoredVaultSecret.serializer(), plaintext)
        }.getOrNull()
    }

    fun deleteSecret(secretRef: String) {
        memoryCache.remove(secretRef)
        runCatching {
            Files.deleteIfExists(secretFileFor(secretRef))
        }
    }

    private fun secretFileFor(secretRef: String): Path {
        // The file name is always 64 hex characters, whatever characters the reference contains.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(secretRef.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        return storageDirectory.resolve("$hash.enc")
    }

    private fun loadOrInitializeMasterKey(): SecretKeySpec {
        val envSecret = System.getenv("CALDER_XERO_TOKEN_KEY")?.trim()?.takeIf(String::isNotEmpty)
        if (envSecret != null) {
            // Hashing maps any non-empty value to exactly 32 bytes, which makes an AES-256 key.
            val keyBytes = MessageDigest.getInstance("SHA-256")
                .digest(envSecret.toByteArray(StandardCharsets.UTF_8))
            return SecretKeySpec(keyBytes, "AES")
        }

        val keyFile = storageDirectory.resolve(".vault-master.key")
        val existing = runCatching {
            if (Files.isRegularFile(keyFile)) Files.readAllBytes(keyFile) else null
        }.getOrNull()
        // A key file of any length other than 32 bytes is ignored, and a newly generated key is
        // written in its place.
        if (existing != null && existing.size == 32) {
            runCatching { restrictToOwner(keyFile, "rw-------") }
            return SecretKeySpec(existing, "AES")
        }

        val generated = ByteArray(32).also { secureRandom.nextBytes(it) }
        // If this write fails, the generated key exists only in this instance.
        runCatching {
            Files.createDirectories(storageDirectory)
            restrictToOwner(storageDirectory, "rwx------")
            Files.write(keyFile, generated)
            restrictToOwner(keyFile, "rw-------")
        }
        return SecretKeySpec(generated, "AES")
    }

    private fun restrictToOwner(path: Path, perms: String) {
        // On file systems without POSIX attributes, permissions are left unchanged.
        if (path.fileSystem.supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(perms))
        }
    }

    companion object {
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128

        private fun defaultVaultDir(): Path {
            // Falls back to the JVM temp directory, or to /tmp when that property is unset.
            val baseDir = System.getenv("APP_DATA_DIR")?.trim()?.takeIf(String::isNotEmpty)
                ?: System.getProperty("java.io.tmpdir", "/tmp")
            return Paths.get(baseDir, "calder-xero-vault")
        }
    }
}
