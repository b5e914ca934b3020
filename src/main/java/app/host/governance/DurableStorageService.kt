package app.host.governance

import app.shared.contracts.http.DurabilityMarkerDto
import app.shared.contracts.http.DurableStorageStatusDto
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Proves that the storage directory the host keeps its durable data in is really writable and
 * keeps what is written: a marker is written with fsync and an atomic rename, and reading it back
 * checks its checksum. [required] is true where the host must refuse to run without it (hosted).
 */
public class DurableStorageService(
    private val root: File,
    private val required: Boolean,
    private val clock: Clock = Clock.System,
) {
    /**
     * All markers and probes live in one subdirectory of root.
     */
    private val markers = File(root, "durability-markers")
    private val json = Json { ignoreUnknownKeys = true }

    /** Ready when a probe file can be written, flushed to disk and removed again. */
    public fun status(): DurableStorageStatusDto {
        // Status never throws for storage faults; each one becomes a failure code, and a probe
        // that cannot be deleted also counts as not writable.
        val failure = try {
            ensureDirectory()
            val probe = File(markers, ".probe-${UUID.randomUUID()}")
            // The probe is synced, not only written, so readiness also covers flushing to the
            // device.
            writeSynced(probe, "probe")
            if (!probe.delete()) "DURABLE_STORAGE_NOT_WRITABLE" else null
        } catch (_: IOException) {
            "DURABLE_STORAGE_NOT_WRITABLE"
        } catch (_: SecurityException) {
            "DURABLE_STORAGE_NOT_WRITABLE"
        } catch (e: DurableStorageUnavailableException) {
            e.code
        }
        return DurableStorageStatusDto(required = required, ready = failure == null, failureCode = failure, checkedAt = clock.now())
    }

    public fun createMarker(): DurabilityMarkerDto {
        // The id is "dm-" followed by a lowercase UUID, which is exactly the form readMarker
        // accepts.
        val id = "dm-${UUID.randomUUID()}"
        val createdAt = clock.now()
        val marker = DurabilityMarkerDto(id = id, createdAt = createdAt, sha256 = checksum(id, createdAt))
        try {
            ensureDirectory()
            // The marker is written to a temp file and then renamed, so the final name never holds
            // a partly written marker.
            val temp = File(markers, "$id.tmp")
            writeSynced(temp, json.encodeToString(DurabilityMarkerDto.serializer(), marker))
            try {
                Files.move(temp.toPath(), fileFor(id).toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temp.toPath(), fileFor(id).toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: IOException) {
            throw DurableStorageUnavailableException("DURABLE_STORAGE_WRITE_FAILED", "durability marker could not be written", e)
        }
        return marker
    }

    /**
     * Null when no marker has [id]. An id that is not a marker id is an IllegalArgumentException; a
     * marker whose content does not verify is a [DurabilityMarkerCorruptException].
     */
    public fun readMarker(id: String): DurabilityMarkerDto? {
        // Checking the id against the pattern before building a path means an id cannot name a
        // file outside the markers directory.
        require(MARKER_ID.matches(id)) { "invalid durability marker id" }
        val file = fileFor(id)
        val text = try {
            // A missing file means no such marker and returns null, not an error.
            if (!file.exists()) return null
            file.readText()
        } catch (e: IOException) {
            throw DurableStorageUnavailableException("DURABLE_STORAGE_READ_FAILED", "durability marker could not be read", e)
        }
        val marker = try {
            json.decodeFromString(DurabilityMarkerDto.serializer(), text)
        } catch (e: SerializationException) {
            throw DurabilityMarkerCorruptException(id, e)
        } catch (e: IllegalArgumentException) {
            throw DurabilityMarkerCorruptException(id, e)
        }
        // The stored id must match the requested one, and the checksum is recomputed from id and
        // createdAt and compared in constant time. A marker renamed to another id therefore fails.
        if (marker.id != id ||
            !MessageDigest.isEqual(marker.sha256.encodeToByteArray(), checksum(marker.id, marker.createdAt).encodeToByteArray())
        ) {
            throw DurabilityMarkerCorruptException(id)
        }
        return marker
    }

    private fun ensureDirectory() {
        if (!markers.isDirectory && !markers.mkdirs()) {
            throw DurableStorageUnavailableException("DURABLE_STORAGE_MISSING", "durable storage directory is unavailable")
        }
    }

    private fun fileFor(id: String) = File(markers, "$id.json")

    private fun writeSynced(file: File, content: String) {
        FileOutputStream(file).use { out ->
            out.write(content.encodeToByteArray())
            // This sync forces the bytes to the device before close, which is what the marker is
            // meant to prove.
            out.fd.sync()
        }
    }

    /**
     * SHA-256 of "<id>\n<createdAt ISO instant>", rendered as 64 lowercase hex characters.
     */
    private fun checksum(id: String, createdAt: Instant): String =
        MessageDigest.getInstance("SHA-256").digest("$id\n$createdAt".encodeToByteArray())
            .joinToString("") { "%02x".format(it) }

    private companion object {
        val MARKER_ID = Regex("dm-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    }
}
