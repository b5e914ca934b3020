package app.host.artifact

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Host file storage addressed by the lowercase hex SHA-256 of the content: the digest names the
 * file, and every read is checked against it, so content is never served altered.
 */
class HostContentAddressedArtifactStore(
    rootDir: String,
    private val maxBytes: Long,
) {
    private val root = File(rootDir)

    /** Stores [bytes] under [sha256] unless identical content is already there. */
    fun ensureStored(bytes: ByteArray, sha256: String) {
        // Uppercase hex is accepted and stored under the lowercase name, so both spellings map to
        // one file.
        val digest = normalise(sha256)
        // Size and digest are checked before the disk is touched, so rejected content never
        // creates a file.
        if (bytes.size.toLong() > maxBytes) throw HostArtifactStorageException("artifact exceeds the storage size limit")
        if (digestOf(bytes) != digest) throw HostArtifactStorageException("artifact bytes do not match their digest")
        val target = fileFor(digest)
        try {
            // The write is skipped only when the existing file still hashes correctly; a damaged
            // copy is replaced.
            if (target.isFile && digestOf(target.readBytes()) == digest) return
            target.parentFile.mkdirs()
            // Written to a temporary file first and moved into place, so a reader never sees a partial file.
            val temp = File.createTempFile("artifact-", ".part", target.parentFile)
            try {
                temp.writeBytes(bytes)
                try {
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // After a successful move the temporary file is gone and this does nothing; it
                // only cleans up after a failure.
                temp.delete()
            }
        } catch (failure: IOException) {
            throw HostArtifactStorageException("artifact storage is unavailable", failure)
        } catch (failure: SecurityException) {
            throw HostArtifactStorageException("artifact storage is unavailable", failure)
        }
    }

    /** The stored content for [sha256]; missing or altered content is a storage failure. */
    fun loadStored(sha256: String): ByteArray {
        val digest = normalise(sha256)
        val file = fileFor(digest)
        val bytes = try {
            // Thrown inside the try but not an IOException, so it passes through unwrapped.
            if (!file.isFile) throw HostArtifactStorageException("artifact content is not stored")
            file.readBytes()
        } catch (failure: IOException) {
            throw HostArtifactStorageException("artifact storage is unavailable", failure)
        }
        if (digestOf(bytes) != digest) throw HostArtifactStorageException("stored artifact content failed its integrity check")
        return bytes
    }

    /**
     * Files are spread over subdirectories named by the first two hex characters, e.g. digest
     * "ab12…" lands in root/ab/ab12….
     */
    private fun fileFor(digest: String): File = File(File(root, digest.substring(0, 2)), digest)

    private fun normalise(sha256: String): String {
        val digest = sha256.lowercase()
        if (!SHA256_HEX.matches(digest)) throw HostArtifactStorageException("artifact digest is invalid")
        return digest
    }

    companion object {
        private val SHA256_HEX = Regex("[0-9a-f]{64}")

        fun digestOf(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
