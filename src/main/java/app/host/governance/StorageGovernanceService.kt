/*
 * Reports how much storage the host uses and lets callers preview and then delete reclaimable
 * files in the attachment directory. The dashboard and retention overview combine file sizes read
 * from disk with SQL row counts and with the attachment and model lists from the repositories.
 * Cleanup works in two steps: cleanupPreview sorts each top-level file in the attachment directory
 * into thumbnail, orphan or referenced. executeCleanup rebuilds that preview and deletes only
 * requested ids that appear in it unreferenced. File names are matched against the lowercase
 * SHA-256 values stored in attachment records, and fileSha256 produces hashes in that same form.
 */
package app.host.governance

import app.host.persistence.AttachmentRepository
import app.host.persistence.Database
import app.host.persistence.Dialect
import app.host.persistence.ProviderRepository
import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.CleanupCandidateDto
import app.shared.contracts.http.CleanupPreviewDto
import app.shared.contracts.http.CleanupRequestDto
import app.shared.contracts.http.CleanupResultDto
import app.shared.contracts.http.RetentionClass
import app.shared.contracts.http.RetentionClassEntryDto
import app.shared.contracts.http.RetentionOverviewDto
import app.shared.contracts.http.StorageBreakdownEntryDto
import app.shared.contracts.http.StorageCategory
import app.shared.contracts.http.StorageDashboardDto

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest

/**
 * Storage governance service.
 *
 * Provides:
 * - storage dashboard (category breakdown)
 * - retention / protection class assignment
 * - cleanup preview (never deletes referenced authoritative bytes)
 * - guarded cleanup execution
 * - content-addressed attachment store primitives (SHA-256)
 *
 * Authoritative structured state lives in Database; attachment bytes live on filesystem dirs.
 */
class StorageGovernanceService(
    private val database: Database,
    private val attachmentRepository: AttachmentRepository,
    private val providerRepository: ProviderRepository,
    private val dataDir: String,
    private val attachmentDir: String,
    private val dbPath: String,
) {

    // -------------------------------------------------------------- dashboard

    fun dashboard(): StorageDashboardDto {
        val dbBytes = File(dbPath).let { if (it.exists()) it.length() else 0L }
        // The WAL and SHM sidecar sizes are wrapped in runCatching, so an error reading either one
        // counts as 0 instead of failing the dashboard. The main database file above has no such
        // wrapper.
        val walBytes = runCatching { File("$dbPath-wal").let { if (it.exists()) it.length() else 0L } }.getOrDefault(0L)
        val shmBytes = runCatching { File("$dbPath-shm").let { if (it.exists()) it.length() else 0L } }.getOrDefault(0L)
        val attDir = File(attachmentDir)
        val attBytes = if (attDir.exists()) {
            // Sums every regular file at any depth under the directory, not only the top-level
            // files that cleanupPreview looks at.
            attDir.walkTopDown().filter { it.isFile }.map { it.length() }.sum()
        } else {
            0L
        }
        // The count comes from repository records, not from files on disk, so it can differ from
        // the file bytes summed above.
        val attCount = attachmentRepository.listAll().size.toLong()
        val modelCount = providerRepository.listModels().size.toLong()
        // model definition metadata size is modest; count rows as estimate
        val modelBytes = 0L
        val cacheBytes = accountCacheBytes()
        val cacheCount = countCacheFiles()
        val logsBytes = 0L
        val logsCount = countAuditEvents()

        val databaseLabel =
            if (database.hostDialect == Dialect.HOSTED_TSQL) {
                "Azure SQL (managed structured state)"
            } else {
                "SQLite database (WAL+SHM)"
            }
        // For HOSTED_TSQL the local files at dbPath are not measured and the entry reports 0
        // bytes. For SQLite, a 4096-byte database with an 8192-byte WAL and a 32768-byte SHM gives
        // 45056.
        val databaseBytes =
            if (database.hostDialect == Dialect.HOSTED_TSQL) {
                0L
            } else {
                dbBytes + walBytes + shmBytes
            }
        val categories =
            listOf(
                StorageBreakdownEntryDto(
                    category = StorageCategory.DATABASE,
                    label = databaseLabel,
                    bytes = databaseBytes,
                    itemCount = 1,
                ),
                StorageBreakdownEntryDto(
                    category = StorageCategory.ATTACHMENTS,
                    label = "Content-addressed attachments",
                    bytes = attBytes,
                    itemCount = attCount,
                ),
                StorageBreakdownEntryDto(
                    category = StorageCategory.MODELS,
                    label = "Model definitions (metadata)",
                    bytes = modelBytes,
                    itemCount = modelCount,
                ),
                StorageBreakdownEntryDto(
                    category = StorageCategory.CACHE,
                    label = "Thumbnails and temp",
                    bytes = cacheBytes,
                    itemCount = cacheCount,
                ),
                StorageBreakdownEntryDto(
                    category = StorageCategory.LOGS_DIAGNOSTICS,
                    label = "Audit events (in-database)",
                    bytes = logsBytes,
                    itemCount = logsCount,
                ),
            )
        // The total is the sum of the five category entries. The model and log entries always add
        // 0 because their bytes are fixed at 0 above.
        return StorageDashboardDto(
            totalBytes = categories.sumOf { it.bytes },
            categories = categories,
            dataDir = dataDir,
        )
    }

    // -------------------------------------------------------------- retention

    fun retentionOverview(): RetentionOverviewDto {
        val entries = mutableListOf<RetentionClassEntryDto>()
        // Each countRows call opens its own connection through withConnection. A query that
        // returns no row yields 0.
        val convCount = countRows("SELECT COUNT(*) AS n FROM conversation")
        val msgCount = countRows("SELECT COUNT(*) AS n FROM message")
        val mtCount = countRows("SELECT COUNT(*) AS n FROM mt_record")
        val cpCount = countRows("SELECT COUNT(*) AS n FROM commit_checkpoint")
        entries +=
            RetentionClassEntryDto(
                classLabel = "Conversations",
                retentionClass = RetentionClass.DURABLE,
                itemCount = convCount,
                cleanupAllowed = false,
            )
        entries +=
            RetentionClassEntryDto(
                classLabel = "Messages",
                retentionClass = RetentionClass.DURABLE,
                itemCount = msgCount,
                cleanupAllowed = false,
            )
        entries +=
            RetentionClassEntryDto(
                classLabel = "Mental Thinking records",
                retentionClass = RetentionClass.DURABLE,
                itemCount = mtCount,
                cleanupAllowed = false,
            )
        entries +=
            RetentionClassEntryDto(
                classLabel = "Commit checkpoints",
                retentionClass = RetentionClass.DURABLE,
                itemCount = cpCount,
                cleanupAllowed = false,
            )
        // itemBytes is summed from the sizeBytes recorded in each attachment record, not from the
        // files on disk.
        val atts = attachmentRepository.listAll()
        entries +=
            RetentionClassEntryDto(
                classLabel = "Attachments",
                retentionClass = RetentionClass.ATTACHMENT,
                itemCount = atts.size.toLong(),
                itemBytes = atts.sumOf { it.sizeBytes },
                cleanupAllowed = false,
            )
        val modelCount = providerRepository.listModels().size.toLong()
        entries +=
            RetentionClassEntryDto(
                classLabel = "Model definitions",
                retentionClass = RetentionClass.MODEL,
                itemCount = modelCount,
                cleanupAllowed = false,
            )
        // Only this CACHE entry and the TEMP entry below are marked cleanupAllowed. The TEMP entry
        // always reports 0 items.
        entries +=
            RetentionClassEntryDto(
                classLabel = "Thumbnails and temp",
                retentionClass = RetentionClass.CACHE,
                itemBytes = accountCacheBytes(),
                itemCount = countCacheFiles(),
                cleanupAllowed = true,
            )
        entries +=
            RetentionClassEntryDto(
                classLabel = "Ephemeral runtime artifacts",
                retentionClass = RetentionClass.TEMP,
                itemCount = 0L,
                cleanupAllowed = true,
            )
        entries +=
            RetentionClassEntryDto(
                classLabel = "Audit events",
                retentionClass = RetentionClass.DIAGNOSTIC,
                itemCount = countAuditEvents(),
                cleanupAllowed = false,
            )
        return RetentionOverviewDto(entries)
    }

    // ---------------------------------------------------------- cleanup

    fun cleanupPreview(): CleanupPreviewDto {
        val candidates = mutableListOf<CleanupCandidateDto>()
        // Hashes are lowercased here and file names are lowercased at the check below. A file
        // named "ABC..." therefore counts as referenced by a record whose sha256 is "abc...".
        val referencedSha = attachmentRepository.listAll().map { it.sha256.lowercase() }.toSet()
        val attDirFile = File(attachmentDir)
        var reclaimable = 0L
        if (attDirFile.exists()) {
            // Only direct children of the directory are examined, and subdirectories are skipped
            // below. If listFiles returns null, orEmpty turns that into an empty loop.
            for (f in attDirFile.listFiles().orEmpty()) {
                if (!f.isFile) continue
                val name = f.name
                // The thumbnail test runs before the referenced test. Any "-thumb.png" file is
                // therefore offered as a CACHE candidate whatever the attachment records contain.
                if (name.endsWith("-thumb.png")) {
                    candidates +=
                        CleanupCandidateDto(
                            id = name,
                            category = StorageCategory.CACHE,
                            label = "thumbnail: $name",
                            reclaimableBytes = f.length(),
                            reason = "RECREATABLE_THUMBNAIL",
                        )
                    reclaimable += f.length()
                } else if (name.lowercase() !in referencedSha) {
                    candidates +=
                        CleanupCandidateDto(
                            id = name,
                            category = StorageCategory.ATTACHMENTS,
                            label = "orphan bytes: $name",
                            reclaimableBytes = f.length(),
                            reason = "ORPHAN_NO_METADATA",
                        )
                    reclaimable += f.length()
                } else {
                    // referenced authoritative; not eligible
                    candidates +=
                        CleanupCandidateDto(
                            id = name,
                            category = StorageCategory.ATTACHMENTS,
                            label = "referenced: $name",
                            reclaimableBytes = f.length(),
                            reason = "REFERENCED_AUTHORITATIVE",
                            referenced = true,
                        )
                }
            }
        }
        // totalReclaimableBytes adds only thumbnail and orphan candidates. Referenced files show
        // their size in reclaimableBytes but are left out of this total.
        return CleanupPreviewDto(candidates = candidates, totalReclaimableBytes = reclaimable)
    }

    fun executeCleanup(req: CleanupRequestDto): CleanupResultDto {
        // The preview is rebuilt at execution time, so the referenced check reflects the
        // attachment records and files as they are now, not as the caller last saw them. An id
        // that is not a current top-level file name, such as one containing a path separator, is
        // not in byId and is reported as unknown.
        val preview = cleanupPreview()
        // File names are unique within one directory, so associateBy cannot drop a candidate
        // through a key collision.
        val byId = preview.candidates.associateBy { it.id }
        val deletedIds = mutableListOf<String>()
        val failures = mutableListOf<String>()
        var reclaimed = 0L
        // Referenced ids are counted here and also recorded in failures, so they appear in both
        // fields of the result.
        var skipped = 0
        // If an id is repeated, the first pass deletes the file and the second finds it gone,
        // which adds a "missing file" failure.
        for (id in req.ids) {
            val candidate = byId[id]
            if (candidate == null) {
                failures += "unknown candidate: $id"
                continue
            }
            if (candidate.referenced) {
                skipped++
                failures += "referenced, not deleted: $id"
                continue
            }
            val file = File(attachmentDir, id)
            if (file.exists()) {
                // The length is read before deletion because the file has no size to report
                // afterwards. Only successful deletes add to reclaimed.
                val len = file.length()
                if (file.delete()) {
                    deletedIds += id
                    reclaimed += len
                } else {
                    failures += "delete failed: $id"
                }
            } else {
                failures += "missing file: $id"
            }
        }
        // deletedCount and reclaimedBytes cover only files actually removed. Unknown, referenced,
        // missing and failed ids are all listed in failures.
        return CleanupResultDto(
            deletedCount = deletedIds.size,
            reclaimedBytes = reclaimed,
            referencedSkipped = skipped,
            failures = failures,
        )
    }

    // ---------------------------------------------------------- helpers

    private fun accountCacheBytes(): Long {
        val dir = File(attachmentDir)
        if (!dir.exists()) return 0L
        // Walks all depths and sums only regular files ending in "-thumb.png". For example,
        // thumbnails of 1000 and 500 bytes give 1500.
        return dir.walkTopDown().filter { it.isFile && it.name.endsWith("-thumb.png") }.map { it.length() }.sum()
    }

    private fun countCacheFiles(): Long {
        val dir = File(attachmentDir)
        if (!dir.exists()) return 0L
        // Uses the same filter as accountCacheBytes, so the count and the byte total describe the
        // same set of files.
        return dir.walkTopDown().filter { it.isFile && it.name.endsWith("-thumb.png") }.count().toLong()
    }

    private fun countAuditEvents(): Long = countRows("SELECT COUNT(*) AS n FROM audit_event")

    /**
     * The query must name its count column "n", as every caller here does. Only the first row is
     * read, and an empty result gives 0.
     */
    private fun countRows(sql: String): Long =
        database.withConnection { c ->
            c.createStatement().executeQuery(sql).use { rs ->
                if (rs.next()) rs.getLong("n") else 0L
            }
        }

    // ----------------------------------------------------- attachment store

    fun listAttachments(): List<AttachmentDto> = attachmentRepository.listAll()

    /**
     * Reads the file in 64 KiB chunks, so memory use does not grow with file size.
     */
    fun fileSha256(path: Path): String {
        val md = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        // This is the lowercase form cleanupPreview compares file names against.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the configured path as given. Whether the directory exists is not checked here.
     */
    fun attachmentDirPath(): Path = Paths.get(attachmentDir)
}
