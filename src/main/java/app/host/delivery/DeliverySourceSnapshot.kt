/*
 * Records a content hash, a Git blob id and a Git file mode for each file in a fixed set of
 * repository-relative paths, then checks later states against that record. capture reads each path
 * through the boundary, records an absent path as MISSING, and validates the result with
 * requireScope. hash and requireCommittedTree run requireScope before comparing; requireBytes
 * checks one file's bytes directly.
 */
package app.host.delivery

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import kotlinx.serialization.Serializable

@Serializable
data class DeliverySourceSnapshot(val files: Map<String, DeliverySourceFileHash>) {
    fun hash(): String {
        // The snapshot passes its own keys here, so only the file identities and modes are
        // validated, not a caller's scope.
        requireScope(files.keys.toList())
        // Sorting fixes the entry order so equal maps give equal hashes; each entry looks like
        // "a.kt:<sha256>:100644", and entries are joined by the record separator.
        return deliveryHash(files.toSortedMap().entries.joinToString("\u001e") {
            "${it.key}:${it.value.sha256}:${it.value.gitMode}"
        })
    }

    fun requireScope(paths: List<String>) {
        // Paths are compared as a set, so a duplicate path passes but any extra or missing path
        // fails, and an empty snapshot is rejected.
        require(files.keys == paths.toSet() && files.isNotEmpty()) {
            "Test snapshot does not bind the exact frozen source scope"
        }
        require(files.values.all {
            // A MISSING entry must have no blob id and no mode; a present file needs 64 lowercase
            // hex characters and a 40-character blob id.
            if (it.sha256 == "MISSING") it.gitBlobId == null && it.gitMode == null
            else it.sha256.matches(Regex("[0-9a-f]{64}")) && it.gitBlobId?.matches(Regex("[0-9a-f]{40}")) == true
        }) { "Source snapshot contains an invalid file identity" }
        // A present file without a mode throws DeliveryGate with BLOCKED_INTERNAL rather than the
        // IllegalArgumentException that require throws.
        if (files.values.any { it.sha256 != "MISSING" && it.gitMode == null }) {
            throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL,
                "Frozen source snapshot lacks exact Git file modes; tests must be rerun")
        }
        require(files.values.all { it.sha256 == "MISSING" || it.gitMode in setOf("100644", "100755") }) {
            "Source snapshot contains an invalid regular-file mode"
        }
    }

    fun requireCommittedTree(readEntry: (String) -> String) {
        requireScope(files.keys.toList())
        files.forEach { (relative, recorded) ->
            val entry = readEntry(relative)
            // An empty entry from readEntry means the commit has no such path, which is what a
            // file recorded as missing requires.
            if (recorded.gitBlobId == null) {
                require(entry.isEmpty()) { "Commit introduced a source file absent from the tested snapshot" }
            } else {
                // Matches one tree line such as "100644 blob <id>\t<path>\0"; the path is escaped
                // so any regex metacharacters in it match literally.
                require(entry.matches(Regex(
                    "${recorded.gitMode} blob ${recorded.gitBlobId}\\t${Regex.escape(relative)}\\u0000"
                ))) { "Committed mode or source bytes differ from the tested snapshot: $relative" }
            }
        }
    }

    fun requireBytes(relative: String, bytes: ByteArray) {
        // Throws NoSuchElementException for a path that the snapshot does not hold.
        val recorded = files.getValue(relative)
        require(recorded.sha256 == deliveryHash(bytes) && recorded.gitBlobId == gitBlob(bytes)) {
            "Retained source bytes do not bind the exact original SHA-256 and Git object"
        }
    }

    companion object {
        private const val MAX_SOURCE_BYTES = 2_000_000

        // Git blob object id: SHA-1 over the "blob <size>\0" header followed by the content.
        private fun gitBlob(bytes: ByteArray): String {
            val sha1 = MessageDigest.getInstance("SHA-1")
            sha1.update("blob ${bytes.size}\u0000".toByteArray(Charsets.UTF_8))
            return sha1.digest(bytes).joinToString("") { "%02x".format(it) }
        }

        fun capture(repository: Path, paths: List<String>, boundary: ColterPathBoundary): DeliverySourceSnapshot =
            DeliverySourceSnapshot(paths.sorted().associateWith { relative ->
                val path = boundary.sourcePath(repository, relative)
                if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) DeliverySourceFileHash("MISSING", null)
                else {
                    require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
                        Files.size(path) <= MAX_SOURCE_BYTES) {
                        "A source snapshot requires explicit bounded regular files"
                    }
                    // Reading one byte past the cap keeps memory bounded even if the file grew
                    // after the size check, and the next check rejects it.
                    val bytes = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use {
                        it.readNBytes(MAX_SOURCE_BYTES + 1)
                    }
                    require(bytes.size <= MAX_SOURCE_BYTES) { "Source snapshot file exceeded its byte bound" }
                    DeliverySourceFileHash(
                        deliveryHash(bytes),
                        gitBlob(bytes),
                        if (Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS)
                                .contains(PosixFilePermission.OWNER_EXECUTE)) "100755" else "100644"
                    )
                }
            }).also { it.requireScope(paths) }
    }
}
