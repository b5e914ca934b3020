/*
 * Holds one process-wide exclusive lock on host.lock, keeping its channel, lock and normalized
 * path together in object state. Both methods are synchronized, so they never interleave within
 * the JVM. acquire returns true when it obtains the lock or already holds it for the same
 * directory; release clears all three fields.
 */
package app.host

import java.io.File
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/** Holds an exclusive lock on host.lock inside the data directory. */
object DataDirExclusiveLock {
    const val LOCK_FILE_NAME = "host.lock"
    private var heldChannel: FileChannel? = null
    private var heldLock: FileLock? = null
    private var heldPath: Path? = null

    @Synchronized
    fun acquire(dataDir: File): Boolean {
        val norm = dataDir.toPath().toAbsolutePath().normalize()
        heldLock?.let { l ->
            if (l.isValid) {
                // Already locked: succeeds only for the same directory.
                return heldPath == norm
            }
        }

        dataDir.mkdirs()
        val lockPath = norm.resolve(LOCK_FILE_NAME)
        val ch = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val acquired = try {
            // Returns null when another process holds the lock; the exception thrown for an
            // overlapping lock within this JVM is also mapped to null, so both cases yield false.
            ch.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        }
        if (acquired == null) {
            ch.close()
            return false
        }

        heldChannel = ch
        heldLock = acquired
        heldPath = norm
        return true
    }

    @Synchronized
    fun release() {
        try {
            heldLock?.release()
        } finally {
            // Runs in finally, so the state is cleared and the channel closed even if release
            // throws.
            heldLock = null
            heldPath = null
            heldChannel?.close()
            heldChannel = null
        }
    }
}
