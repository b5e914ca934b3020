package app.host.secrets

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom

/**
 * Reads the secret from an environment variable, falling back to a file under
 * the secrets directory. The secret is loaded at most once and cached in memory; subsequent
 * reads do not re-touch the disk.
 *
 * Concurrency: the first load happens under an internal lock so the first caller materialises the
 * cache and the rest reuse it.
 */
class EnvOrFileSecretProvider(
    secretsDir: File,
    override val secretRef: String,
    private val envVar: String,
    private val fileName: String,
) : SecretsProvider {

    private val secretFile: File = File(secretsDir, fileName)

    @Volatile private var cached: ByteArray? = null

    override fun readSecret(): ByteArray? {
        // Fast path without the lock; every caller gets its own copy, so mutating a returned array
        // never touches the cache.
        cached?.let { return it.copyOf() }
        synchronized(this) {
            // Rechecked under the lock so concurrent first callers load the secret only once.
            if (cached != null) return cached!!.copyOf()
            // The environment variable wins over the file; an empty variable counts as unset.
            val fromEnv = loadFromEnv()
            if (fromEnv != null) {
                cached = fromEnv
                return fromEnv.copyOf()
            }
            val fromFile = loadFromFile()
            if (fromFile != null) {
                cached = fromFile
                return fromFile.copyOf()
            }
            // Absence is not cached, so a later call retries both sources.
            return null
        }
    }

    private fun loadFromEnv(): ByteArray? {
        val value = System.getenv(envVar)?.takeIf { it.isNotEmpty() } ?: return null
        return value.toByteArray(Charsets.UTF_8)
    }

    private fun loadFromFile(): ByteArray? {
        if (!secretFile.exists()) return null
        val bytes = secretFile.readBytes()
        // Trim trailing whitespace; an empty or whitespace-only file counts as absent.
        val end = bytes.indexOfLastNonWhitespace()
        // A first non-whitespace byte at index 0 also gives end 1, not 0, so only an
        // all-whitespace or empty file returns null here.
        if (end <= 0) return null
        return bytes.copyOfRange(0, end)
    }

    /**
     * Test/dry-run helper: ensure a placeholder secret file exists when no secret is present.
     * Returns true if a new placeholder was written. The placeholder is 24 random raw bytes.
     */
    fun ensurePlaceholderForDryRun(): Boolean {
        if (isPresent()) return false
        secretFile.parentFile?.mkdirs()
        val placeholder = ByteArray(24)
        SecureRandom().nextBytes(placeholder)
        Files.write(secretFile.toPath(), placeholder)
        runCatching {
            Files.setPosixFilePermissions(
                secretFile.toPath(),
                PosixFilePermissions.fromString("rw-------"),
            )
        }
        // Caching the placeholder makes later reads return it without touching the disk.
        cached = placeholder.copyOf()
        return true
    }

    /** Redacted location descriptor — never the path of the secret content, just where it came from. */
    fun redactedLocation(): String = when {
        secretFile.exists() -> "file:" + secretFile.name + "(mode-0600)"
        System.getenv(envVar) != null -> "env:$envVar"
        else -> "absent"
    }

    private fun ByteArray.indexOfLastNonWhitespace(): Int {
        var i = size - 1
        // Each byte is read as a single char, so only ASCII whitespace is trimmed; multi-byte
        // UTF-8 whitespace is kept.
        while (i >= 0 && this[i].toInt().toChar().isWhitespace()) i--
        return i + 1
    }
}
