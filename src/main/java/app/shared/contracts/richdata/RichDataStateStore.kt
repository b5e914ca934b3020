/*
 * Persists one saved view state per tenant, company, user, conversation and message, as a small
 * JSON file in a private directory. read checks scope, file type and a 64 KiB limit, decodes
 * through RichDataCodec and rejects state bound to another identity or permission version. save
 * locks a sibling lock file, compares the stored revision with the expected one, and writes
 * revision plus one to a synced temporary file that is moved atomically into place.
 */
package app.shared.contracts.richdata

import app.shared.contracts.http.RichDataAccessContext
import app.shared.contracts.http.RichDataSavedStateDto
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

class RichDataStateStore(private val directory: Path) {

    /**
     * The directory is created when needed and must be a real directory, not a symbolic link; on
     * POSIX file systems only the owner gets access.
     */
    init {
        Files.createDirectories(directory)
        if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            RichDataCodec.fail("INVALID_STATE_DIRECTORY")
        }
        directory.privatePermissions("rwx------")
    }

    fun read(
        messageId: String,
        conversationId: String,
        access: RichDataAccessContext,
    ): RichDataSavedStateDto? {
        if (conversationId !in access.conversationIds) RichDataCodec.fail("STATE_SCOPE_DENIED")
        val file = file(messageId, conversationId, access)
        // A missing file means nothing has been saved and returns null; a non-regular file or one
        // over 65,536 bytes throws.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) ||
            Files.size(file) > 65_536L
        ) {
            RichDataCodec.fail("STORED_STATE_REQUIRES_RECOVERY")
        }
        val encoded = FileChannel.open(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            // One extra byte detects files that grew past the limit after the size check.
            val input = ByteBuffer.allocate(65_537)
            while (input.hasRemaining() && channel.read(input) != -1) Unit
            if (input.position() > 65_536) {
                RichDataCodec.fail("STORED_STATE_REQUIRES_RECOVERY")
            }
            input.flip()
            // A fresh decoder throws on malformed UTF-8 instead of substituting characters.
            Charsets.UTF_8.newDecoder().decode(input).toString()
        }
        val value = RichDataCodec.decodeState(encoded)
        // Any identity or permission-version change makes previously stored state fail to read.
        if (value.tenantId != access.tenantId ||
            value.companyId != access.companyId ||
            value.userId != access.userId ||
            value.permissionVersion != access.permissionVersion ||
            value.message.messageId != messageId ||
            value.message.conversationId != conversationId
        ) {
            RichDataCodec.fail("STORED_STATE_BINDING_CHANGED")
        }
        return value
    }

    fun save(
        desired: RichDataSavedStateDto,
        access: RichDataAccessContext,
        expectedRevision: Long,
    ): RichDataStateWriteResult {
        RichDataCodec.validateState(desired)
        if (expectedRevision < 0L ||
            desired.tenantId != access.tenantId ||
            desired.companyId != access.companyId ||
            desired.userId != access.userId ||
            desired.permissionVersion != access.permissionVersion ||
            desired.message.conversationId !in access.conversationIds
        ) {
            RichDataCodec.fail("STATE_SCOPE_DENIED")
        }
        val file = file(desired.message.messageId, desired.message.conversationId, access)
        val lockFile = file.resolveSibling("${file.fileName}.lock")
        if (Files.exists(lockFile, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isRegularFile(lockFile, LinkOption.NOFOLLOW_LINKS)
        ) {
            RichDataCodec.fail("INVALID_STATE_LOCK")
        }
        // tryLock does not wait, so a save that overlaps another save, in this process or another,
        // returns Busy.
        return FileChannel.open(
            lockFile,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        ).use { lockChannel ->
            val lock = try {
                lockChannel.tryLock()
            } catch (_: OverlappingFileLockException) {
                return RichDataStateWriteResult.Busy
            } ?: return RichDataStateWriteResult.Busy
            lock.use {
                lockFile.privatePermissions("rw-------")
                val current = read(desired.message.messageId, desired.message.conversationId, access)
                // A missing file counts as revision 0, so the first save must expect 0 and stores
                // revision 1.
                val currentRevision = current?.revision ?: 0L
                if (currentRevision != expectedRevision) {
                    return RichDataStateWriteResult.Stale(currentRevision)
                }
                val next = desired.copy(revision = Math.addExact(currentRevision, 1L))
                val encoded = RichDataCodec.encodeState(next)
                // The temporary file sits in the same directory as the target, and force flushes
                // its data before the rename.
                val temporary = Files.createTempFile(directory, "rich-state-", ".tmp")
                try {
                    temporary.privatePermissions("rw-------")
                    FileChannel.open(temporary, StandardOpenOption.WRITE).use { channel ->
                        val output = ByteBuffer.wrap(encoded.toByteArray(Charsets.UTF_8))
                        while (output.hasRemaining()) {
                            channel.write(output)
                        }
                        channel.force(true)
                    }
                    Files.move(
                        temporary,
                        file,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } finally {
                    // After a successful move the temporary path no longer exists, so this only
                    // removes leftovers from a failed write.
                    Files.deleteIfExists(temporary)
                }
                RichDataStateWriteResult.Stored(next)
            }
        }
    }

    private fun file(
        messageId: String,
        conversationId: String,
        access: RichDataAccessContext,
    ): Path {
        listOf(
            messageId,
            conversationId,
            access.tenantId,
            access.companyId,
            access.userId,
        ).forEach(RichDataCodec::requireId)
        // File names are the SHA-256 of the joined identity fields, so raw ids never appear in
        // paths. The unit separator control character keeps field boundaries distinct.
        val key = listOf(
            access.tenantId,
            access.companyId,
            access.userId,
            conversationId,
            messageId,
        ).joinToString("\u001F")
        return directory.resolve("${sha256(key)}.json")
    }

    /**
     * Permissions are set only where the file system supports POSIX attributes; elsewhere this
     * step is skipped.
     */
    private fun Path.privatePermissions(value: String) {
        if (fileSystem.supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(this, PosixFilePermissions.fromString(value))
        }
    }
}
