package app.host.commercial

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom

/**
 * File-backed provider persisted under a protected secrets directory with 0600 perms.
 * The key is generated on first use if absent.
 */
class FileCertificateKeyProvider(
    secretsDir: File,
    fileName: String = "certificate-issuer.key",
) : CertificateKeyProvider {

    private val keyFile = File(secretsDir, fileName)

    @Volatile private var cached: ByteArray? = null

    override fun issuerKey(): ByteArray {
        // Callers always get a copy, so mutating the returned array never alters the cached key.
        cached?.let { return it.copyOf() }
        synchronized(this) {
            // Re-checked under the lock so two first callers load or create the key only once.
            cached?.let { return it.copyOf() }
            val key = loadOrCreate()
            cached = key.copyOf()
            return key
        }
    }

    private fun loadOrCreate(): ByteArray {
        if (keyFile.exists()) {
            val bytes = keyFile.readBytes()
            // A file of any length other than 32 bytes fails with IllegalArgumentException rather
            // than being regenerated.
            require(bytes.size == KEY_BYTES) { "corrupt issuer key file (size ${bytes.size})" }
            return bytes
        }
        // Permissions are set only after the write, so the key briefly has default permissions.
        keyFile.parentFile?.mkdirs()
        val key = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        Files.write(keyFile.toPath(), key)
        // Lock down to owner-only where the filesystem supports POSIX permissions.
        try {
            Files.setPosixFilePermissions(keyFile.toPath(), PosixFilePermissions.fromString("rw-------"))
        } catch (_: UnsupportedOperationException) {
            // Non-POSIX platform; permissions are left as they are.
        }
        return key
    }

    companion object {
        const val KEY_BYTES = 32
    }
}
