/*
 * Builds on-disk backups under dataDir/backups, each holding a checkpointed copy of the SQLite
 * file with two secret-reference columns cleared, the non-thumbnail attachment files, and a
 * manifest.json listing each copied file's size and SHA-256. validateRestore reads that manifest
 * back and checks its version, entry paths, per-file checksums and the copied database's
 * user_version against the live one, collecting every problem as an error string without changing
 * anything. restore runs that validation first and refuses on any error or an unconfirmed
 * overwrite. It then saves the live database into a timestamped rollback directory before copying
 * the backup database over it and reopening through Database. When reopen reports failure or the
 * swap throws, the saved copy and its WAL are put back and reopened, and attachments are copied
 * afterward whatever the database outcome.
 */
package app.host.backup

import app.host.governance.StorageGovernanceService
import app.host.persistence.Database
import app.shared.contracts.http.BackupManifestDto
import app.shared.contracts.http.BackupManifestEntryDto
import app.shared.contracts.http.CreateBackupResponseDto
import app.shared.contracts.http.RestoreRequestDto
import app.shared.contracts.http.RestoreResultDto
import app.shared.contracts.http.RestoreValidationDto
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.DriverManager
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Creates, validates, and restores versioned backups. A backup captures the SQLite database
 * and attachment files. Restore overwrites the live database file with a preflight restore point
 * and automatic rollback on failure.
 */
class BackupService(
    private val database: Database,
    private val storageGovernanceService: StorageGovernanceService,
    private val dataDir: String,
    private val dbPath: String,
    private val attachmentDir: String,
) {
    /**
     * All backup directories sit directly under this root, and backupDirFor confines request ids
     * to it.
     */
    private val backupRoot: Path = Paths.get(dataDir, "backups")

    /**
     * The id and directory name come from the current epoch milliseconds, giving names like
     * backup-1700000000000.
     */
    fun createBackup(): CreateBackupResponseDto {
        val backupId = "backup-${System.currentTimeMillis()}"
        val backupDir = backupRoot.resolve(backupId).also { it.createDirectories() }
        val attachmentsOut = backupDir.resolve("attachments").also { it.createDirectories() }
        val entries = mutableListOf<BackupManifestEntryDto>()

        // 1) Force WAL checkpoint + copy raw database file
        database.withConnection { c -> c.createStatement().executeUpdate("PRAGMA wal_checkpoint(TRUNCATE)") }
        // The checkpoint just before this folds the WAL into the main file, so copying the single
        // file captures committed data without its -wal sidecar.
        val dbTarget = backupDir.resolve("database.sqlite")
        Files.copy(Paths.get(dbPath), dbTarget, StandardCopyOption.REPLACE_EXISTING)
        // Credentials must never travel to backups: clear secret-reference columns
        // from the copy so backups contain zero secret material.
        scrubCredentialsIn(dbTarget)
        // Size and hash are taken from the scrubbed copy, so the manifest matches what
        // validateRestore will later hash on disk.
        entries += BackupManifestEntryDto("database.sqlite", Files.size(dbTarget), storageGovernanceService.fileSha256(dbTarget))

        // 2) Copy canonical attachments (not thumbnails)
        val attDirFile = File(attachmentDir)
        if (attDirFile.exists()) {
            // listFiles returns null when the path is not a readable directory, and then nothing
            // is copied; only top-level regular files are taken, so subdirectories are left out.
            attDirFile.listFiles()?.forEach { f ->
                if (!f.isFile) return@forEach
                if (f.name.endsWith("-thumb.png")) return@forEach // skip thumbnails
                val target = attachmentsOut.resolve(f.name)
                Files.copy(f.toPath(), target, StandardCopyOption.REPLACE_EXISTING)
                // Entries are recorded as attachments/<name>, the same relative form
                // validateRestore resolves against the backup directory.
                entries += BackupManifestEntryDto("attachments/${f.name}", Files.size(target), storageGovernanceService.fileSha256(target))
            }
        }

        // 3) Write manifest
        val manifest = BackupManifestDto(
            format = "colter-backup",
            version = CURRENT_BACKUP_VERSION,
            createdAt = Clock.System.now(),
            entries = entries,
            containsIndependentOriginals = true,
        )
        // The manifest is written after every copy, so an exception earlier leaves a directory
        // without manifest.json, which validateRestore reports as missing.
        backupDir.resolve("manifest.json").writeText(encodeManifest(manifest))
        return CreateBackupResponseDto(backupId, manifest)
    }

    /**
     * Returns directory names in descending string order; with equal-length millisecond ids that
     * puts the newest first.
     */
    fun listBackups(): List<String> {
        if (!Files.exists(backupRoot)) return emptyList()
        return Files.list(backupRoot).use { stream ->
            stream.filter { Files.isDirectory(it) }.map { it.fileName.toString() }.toList().sortedDescending()
        }
    }

    /** Validate only — does not modify anything. */
    fun validateRestore(req: RestoreRequestDto): RestoreValidationDto {
        val errors = mutableListOf<String>()
        // A null from backupDirFor (an id outside the root) and a nonexistent directory both end
        // here with every flag false.
        val backupDir = backupDirFor(req.backupId)?.takeIf { Files.exists(it) }
            ?: return RestoreValidationDto(0, false, false, false, false, listOf("backup not found: ${req.backupId}"))
        val manifestFile = backupDir.resolve("manifest.json")
        if (!Files.exists(manifestFile)) return RestoreValidationDto(0, false, false, false, false, listOf("manifest missing"))

        // Decoding ignores unknown keys, so extra manifest fields are tolerated, while malformed
        // JSON or missing required fields produce the unreadable error.
        val manifestResult = runCatching { decodeManifest(Files.readString(manifestFile)) }
        val manifest = manifestResult.getOrElse { return RestoreValidationDto(0, false, false, false, false, listOf("manifest unreadable: ${it.message}")) }

        // Version check
        if (manifest.version > CURRENT_BACKUP_VERSION) errors += "backup version ${manifest.version} exceeds supported $CURRENT_BACKUP_VERSION"
        // Path safety
        var pathSafe = true
        // The check is textual: any entry containing .. or starting with / is flagged, but
        // validation continues and those entries are still hashed below.
        manifest.entries.forEach { e ->
            if (e.path.contains("..") || e.path.startsWith("/")) { pathSafe = false; errors += "unsafe path: ${e.path}" }
        }
        // Per-entry checksum
        var integrityOk = true
        manifest.entries.forEach { e ->
            val p = backupDir.resolve(e.path)
            if (!Files.exists(p)) { integrityOk = false; errors += "missing entry: ${e.path}" }
            else {
                val sha = storageGovernanceService.fileSha256(p)
                // Hashes compare case-insensitively, so upper- and lower-case hex digests both
                // match.
                if (!sha.equals(e.sha256, ignoreCase = true)) { integrityOk = false; errors += "checksum mismatch: ${e.path}" }
            }
        }
        // Schema
        val backupDb = backupDir.resolve("database.sqlite")
        val schemaCompat = if (Files.exists(backupDb)) {
            val backupVersion = readUserVersion(backupDb)
            val liveVersion = database.withConnection { c -> c.createStatement().executeQuery("PRAGMA user_version").use { if (it.next()) it.getInt(1) else 0 } }
            // The lambda runs only when the comparison is false, appending the error and yielding
            // false; backup user_version 5 against live 4 fails, while 3 against 4 passes.
            backupVersion <= liveVersion || { errors += "backup schema version $backupVersion > live $liveVersion"; false }()
        } else { errors += "backup database missing"; false }

        return RestoreValidationDto(
            version = manifest.version,
            integrityOk = integrityOk,
            schemaCompatible = schemaCompat,
            pathSafe = pathSafe,
            overwriteRequired = Files.exists(Paths.get(dbPath)),
            errors = errors,
        )
    }

    /**
     * Restore. Saves a pre-restore copy of the live database, swaps in the backup database and
     * reopens it; if reopening fails or the swap throws, the pre-restore copy is put back.
     */
    fun restore(req: RestoreRequestDto): RestoreResultDto {
        val validation = validateRestore(req)
        // Any collected error blocks the restore entirely, before anything is copied.
        if (validation.errors.isNotEmpty()) {
            return RestoreResultDto(validation, false, false, validation.errors)
        }
        if (validation.overwriteRequired && !req.confirmOverwrite) {
            return RestoreResultDto(validation, false, false, listOf("overwrite confirmation required"))
        }

        // Preflight restore point
        val rollbackDir = Paths.get(dataDir, "restore-rollback-${System.currentTimeMillis()}").also { it.createDirectories() }
        val liveDb = Paths.get(dbPath)
        if (Files.exists(liveDb)) {
            Files.copy(liveDb, rollbackDir.resolve("database.sqlite"), StandardCopyOption.REPLACE_EXISTING)
            // Also copy WAL + SHM best-effort
            runCatching { Files.copy(Paths.get("$dbPath-wal"), rollbackDir.resolve("database.sqlite-wal"), StandardCopyOption.REPLACE_EXISTING) }
            runCatching { Files.copy(Paths.get("$dbPath-shm"), rollbackDir.resolve("database.sqlite-shm"), StandardCopyOption.REPLACE_EXISTING) }
        }

        val backupDir = backupDirFor(req.backupId)
            ?: return RestoreResultDto(validation, false, false, listOf("backup not found: ${req.backupId}"))
        val backupDb = backupDir.resolve("database.sqlite")
        var restored = false
        var rolledBack = false
        val errors = mutableListOf<String>()

        // Checkpoint the WAL, swap files, reopen the restored file
        database.withConnection { c -> c.createStatement().executeUpdate("PRAGMA wal_checkpoint(TRUNCATE)") }
        if (Files.exists(backupDb)) {
            try {
                Files.copy(backupDb, liveDb, StandardCopyOption.REPLACE_EXISTING)
                // Old -wal and -shm files are removed after the copy so SQLite does not apply the
                // previous database's log to the restored file.
                runCatching { Files.deleteIfExists(Paths.get("$dbPath-wal")) }
                runCatching { Files.deleteIfExists(Paths.get("$dbPath-shm")) }
                // Integrity gate: reopen reports whether the restored file is usable
                val reopened = database.reopen(dbPath)
                if (!reopened) {
                    errors += "restored database failed integrity_check; rolling back"
                    // Any failure inside this block leaves rolledBack false, so the result then
                    // reports neither restored nor rolled back.
                    runCatching {
                        Files.copy(rollbackDir.resolve("database.sqlite"), liveDb, StandardCopyOption.REPLACE_EXISTING)
                        // The saved WAL is put back when one was captured; otherwise any WAL left
                        // behind is deleted so the rolled-back file is not paired with a foreign
                        // log.
                        runCatching { val savedWal = rollbackDir.resolve("database.sqlite-wal"); if (Files.exists(savedWal)) Files.copy(savedWal, Paths.get("$dbPath-wal"), StandardCopyOption.REPLACE_EXISTING) else Files.deleteIfExists(Paths.get("$dbPath-wal")) }
                        runCatching { Files.deleteIfExists(Paths.get("$dbPath-shm")) }
                        database.reopen(dbPath)
                        rolledBack = true
                    }
                } else {
                    restored = true
                }
            } catch (e: Exception) {
                errors += "restore failed: ${e.message}"
                runCatching {
                    Files.copy(rollbackDir.resolve("database.sqlite"), liveDb, StandardCopyOption.REPLACE_EXISTING)
                    runCatching { val savedWal = rollbackDir.resolve("database.sqlite-wal"); if (Files.exists(savedWal)) Files.copy(savedWal, Paths.get("$dbPath-wal"), StandardCopyOption.REPLACE_EXISTING) else Files.deleteIfExists(Paths.get("$dbPath-wal")) }
                    runCatching { Files.deleteIfExists(Paths.get("$dbPath-shm")) }
                    database.reopen(dbPath)
                    rolledBack = true
                }
            }
        } else {
            errors += "backup database missing"
        }

        // Attachments (copy failures are ignored)
        val backupAtt = backupDir.resolve("attachments")
        // Attachments are copied whether the database was restored, rolled back or missing, and
        // each copy failure is swallowed individually.
        if (Files.exists(backupAtt)) {
            Files.createDirectories(Paths.get(attachmentDir))
            Files.list(backupAtt).use { stream ->
                stream.forEach { src ->
                    val name = src.fileName.toString()
                    // The name checks mirror the manifest path rules, and each file lands directly
                    // in the attachment directory under its own name.
                    if (!name.contains("..") && !name.startsWith("/")) {
                        runCatching {
                            Files.copy(src, Paths.get(attachmentDir, name), StandardCopyOption.REPLACE_EXISTING)
                        }
                    }
                }
            }
        }

        // restored and rolledBack are both false when the backup database was missing or the
        // rollback itself failed.
        return RestoreResultDto(validation, restored, rolledBack, errors)
    }

    // --- Credential hygiene ---

    private fun scrubCredentialsIn(dbFile: Path) {
        // The copied file gets its own JDBC connection rather than the shared Database, so the
        // live database is untouched; autoCommit makes each UPDATE persist immediately.
        ensureDriver()
        DriverManager.getConnection("jdbc:sqlite:$dbFile").use { c ->
            c.autoCommit = true
            clearColumnIfPresent(c, "provider_config", "credential_ref")
            clearColumnIfPresent(c, "remote_host_identity", "secure_store_ref")
        }
    }

    private fun clearColumnIfPresent(c: java.sql.Connection, table: String, column: String) {
        val has = c.createStatement().executeQuery("PRAGMA table_info($table)").use { rs ->
            var found = false
            while (rs.next()) if (rs.getString("name").equals(column, ignoreCase = true)) { found = true; break }
            found
        }
        if (!has) return
        // Clear the secret reference: set to NULL, then to an empty string, ignoring failures
        runCatching { c.createStatement().executeUpdate("UPDATE $table SET $column = NULL") }
        // Both statements touch every row; if NULL is rejected the second still applies, and when
        // both succeed the column ends as an empty string.
        runCatching { c.createStatement().executeUpdate("UPDATE $table SET $column = ''") }
    }

    // --- helpers ---
    private fun backupDirFor(backupId: String): Path? {
        // Both paths are absolute and normalized, so an id like ../other resolves outside the root
        // and is rejected, and an id that normalizes to the root itself, such as ., is rejected
        // too.
        val root = backupRoot.toAbsolutePath().normalize()
        val dir = root.resolve(backupId).normalize()
        return if (dir != root && dir.startsWith(root)) dir else null
    }

    private fun readUserVersion(dbFile: Path): Int {
        ensureDriver()
        // Opens a separate connection to the backup file instead of attaching it to the live
        // database; no result row reads as version 0.
        return java.sql.DriverManager.getConnection("jdbc:sqlite:$dbFile").use { c ->
            c.createStatement().executeQuery("PRAGMA user_version").use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    private fun encodeManifest(m: BackupManifestDto): String =
        Json { prettyPrint = true }.encodeToString(BackupManifestDto.serializer(), m)

    private fun decodeManifest(s: String): BackupManifestDto =
        Json { ignoreUnknownKeys = true }.decodeFromString(BackupManifestDto.serializer(), s)

    companion object {
        // Stamped on new manifests; a manifest with a higher version fails validation.
        private const val CURRENT_BACKUP_VERSION = 1

        /** Loads the SQLite JDBC driver once. */
        @Volatile private var driverLoaded = false
        // The volatile flag makes a finished load visible to other threads; concurrent first calls
        // may each run Class.forName, which loads the same class.
        private fun ensureDriver() {
            if (!driverLoaded) {
                Class.forName("org.sqlite.JDBC")
                driverLoaded = true
            }
        }
    }
}
