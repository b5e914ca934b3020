package app.host.executive

import app.host.persistence.Database
import app.host.persistence.Dialect
import java.io.File
import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class ConductorOperatingEngine(
    private val db: Database,
    private val journalFile: File?,
    private val clock: () -> Instant,
) {
    /**
     * Defaults are written so that stored JSON is complete. Unknown keys are skipped so rows
     * written with extra fields still decode.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Tables are created at construction, so any query below can assume they exist. Every
     * statement is idempotent, so building several engines on one database is harmless.
     */
    init {
        ensureSchema()
    }

    // ── Private persistence helpers ─────────────────────────────────────────────────

    private fun requireItemInternal(tenantId: String, itemId: String): ConductorWorkItem =
        loadItemsForTenantInternal(tenantId).find { it.itemId == itemId }
            ?: throw IllegalArgumentException("Conductor work item $itemId not found in tenant $tenantId")

    /**
     * Several items may share a source and reference, so only the most recently updated one is
     * returned. Returns null when none match.
     */
    private fun findByExternalRefInternal(
        tenantId: String,
        source: ConductorIntakeSource,
        externalRef: String,
    ): ConductorWorkItem? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT item_json FROM conductor_work_items WHERE tenant_id = ? AND source_kind = ? AND external_ref = ? ORDER BY updated_at DESC LIMIT 1",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, source.name)
            ps.setString(3, externalRef)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(ConductorWorkItem.serializer(), rs.getString("item_json"))
                else null
            }
        }
    }

    /**
     * Writes the item's current state and one journal row for the move from fromStage to
     * item.stage. The journal row takes its timestamp from item.updatedAt, so callers must set
     * that before calling.
     */
    private fun persistItemAndJournal(
        item: ConductorWorkItem,
        fromStage: ConductorStage,
        actorId: String,
        note: String,
        evidenceRefs: List<String>,
    ) {
        // The id is 16 hex characters from a random UUID, for example "cj-3f2a9c0e1b7d4a66".
        val entry = ConductorJournalEntry(
            entryId = "cj-${UUID.randomUUID().toString().replace("-", "").take(16)}",
            tenantId = item.tenantId,
            itemId = item.itemId,
            fromStage = fromStage,
            toStage = item.stage,
            runState = item.runState,
            actorId = actorId,
            note = note,
            evidenceRefs = evidenceRefs,
            occurredAt = item.updatedAt,
        )

        val itemJson = json.encodeToString(ConductorWorkItem.serializer(), item)
        val entryJson = json.encodeToString(ConductorJournalEntry.serializer(), entry)

        // The delete and the insert run on one connection but nothing here opens a transaction, so
        // a failure between them can leave the item missing until the next write.
        db.withConnection { c ->
            // Upsert work item
            c.prepareStatement("DELETE FROM conductor_work_items WHERE item_id = ?").use { ps -> ps.setString(1, item.itemId); ps.executeUpdate() }
            c.prepareStatement(
                "INSERT INTO conductor_work_items(item_id, tenant_id, source_kind, external_ref, stage, run_state, item_json, updated_at) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
            ).use { ps ->
                ps.setString(1, item.itemId)
                ps.setString(2, item.tenantId)
                ps.setString(3, item.sourceKind.name)
                ps.setString(4, item.externalRef)
                ps.setString(5, item.stage.name)
                ps.setString(6, item.runState.name)
                ps.setString(7, itemJson)
                ps.setString(8, item.updatedAt)
                ps.executeUpdate()
            }

            // Append journal
            c.prepareStatement(
                "INSERT INTO conductor_stage_journal(entry_id, tenant_id, item_id, entry_json, occurred_at) VALUES(?, ?, ?, ?, ?)",
            ).use { ps ->
                ps.setString(1, entry.entryId)
                ps.setString(2, entry.tenantId)
                ps.setString(3, entry.itemId)
                ps.setString(4, entryJson)
                ps.setString(5, entry.occurredAt)
                ps.executeUpdate()
            }
        }

        // Dual-write to JSONL file
        journalFile?.let { file ->
            file.parentFile?.mkdirs()
            file.appendText(entryJson + "\n", Charsets.UTF_8)
        }
    }

    /**
     * Both updated_at and item_id sort descending. The second key keeps the order stable when
     * timestamps are equal.
     */
    private fun loadItemsForTenantInternal(tenantId: String): List<ConductorWorkItem> = db.withConnection { c ->
        c.prepareStatement("SELECT item_json FROM conductor_work_items WHERE tenant_id = ? ORDER BY updated_at DESC, item_id DESC").use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                val results = mutableListOf<ConductorWorkItem>()
                while (rs.next()) {
                    results += json.decodeFromString(ConductorWorkItem.serializer(), rs.getString("item_json"))
                }
                results
            }
        }
    }

    private fun loadAllItemsInternal(): List<ConductorWorkItem> = db.withConnection { c ->
        c.prepareStatement("SELECT item_json FROM conductor_work_items ORDER BY updated_at DESC, item_id DESC").use { ps ->
            ps.executeQuery().use { rs ->
                val results = mutableListOf<ConductorWorkItem>()
                while (rs.next()) {
                    results += json.decodeFromString(ConductorWorkItem.serializer(), rs.getString("item_json"))
                }
                results
            }
        }
    }

    /**
     * The newest entries come first, ordered by the auto-increment seq rather than occurred_at.
     * Rows keep insertion order even when timestamps tie or arrive out of order.
     */
    private fun loadRecentJournalInternal(tenantId: String, limit: Int): List<ConductorJournalEntry> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT entry_json FROM conductor_stage_journal WHERE tenant_id = ? ORDER BY seq DESC LIMIT ?",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setInt(2, limit)
            ps.executeQuery().use { rs ->
                val results = mutableListOf<ConductorJournalEntry>()
                while (rs.next()) {
                    results += json.decodeFromString(ConductorJournalEntry.serializer(), rs.getString("entry_json"))
                }
                results
            }
        }
    }

    /**
     * A null tenantId lists locks across all tenants. The parameter is bound only in the filtered
     * branch because the unfiltered query has no placeholder.
     */
    private fun loadLocksInternal(c: Connection, tenantId: String?): List<ConductorResourceLock> {
        val sql = if (tenantId != null)
            "SELECT lock_key, tenant_id, item_id, repository, target_scope, pr_key, acquired_at FROM conductor_resource_locks WHERE tenant_id = ? ORDER BY acquired_at"
        else
            "SELECT lock_key, tenant_id, item_id, repository, target_scope, pr_key, acquired_at FROM conductor_resource_locks ORDER BY acquired_at"

        return c.prepareStatement(sql).use { ps ->
            tenantId?.let { ps.setString(1, it) }
            ps.executeQuery().use { rs ->
                val results = mutableListOf<ConductorResourceLock>()
                while (rs.next()) {
                    results += rs.toResourceLock()
                }
                results
            }
        }
    }

    /**
     * Acquiring a key that is already held replaces the old holder, with no check against a
     * different item. Callers must test for conflicts first.
     */
    private fun upsertLockInternal(c: Connection, lock: ConductorResourceLock) {
        c.prepareStatement("DELETE FROM conductor_resource_locks WHERE lock_key = ?").use { ps ->
            ps.setString(1, lock.lockKey)
            ps.executeUpdate()
        }
        c.prepareStatement(
            "INSERT INTO conductor_resource_locks(lock_key, tenant_id, item_id, repository, target_scope, pr_key, acquired_at) VALUES(?, ?, ?, ?, ?, ?, ?)",
        ).use { ps ->
            ps.setString(1, lock.lockKey)
            ps.setString(2, lock.tenantId)
            ps.setString(3, lock.itemId)
            ps.setString(4, lock.repository)
            ps.setString(5, lock.targetScope)
            ps.setString(6, lock.prKey)
            ps.setString(7, lock.acquiredAt)
            ps.executeUpdate()
        }
    }

    /**
     * This removes every lock the item holds, across all keys. It does nothing when the item holds
     * none.
     */
    private fun releaseLocksForItemInternal(c: Connection, itemId: String) {
        c.prepareStatement("DELETE FROM conductor_resource_locks WHERE item_id = ?").use { ps ->
            ps.setString(1, itemId)
            ps.executeUpdate()
        }
    }

    private fun ResultSet.toResourceLock(): ConductorResourceLock = ConductorResourceLock(
        lockKey = getString("lock_key"),
        tenantId = getString("tenant_id"),
        itemId = getString("item_id"),
        repository = getString("repository"),
        targetScope = getString("target_scope"),
        prKey = getString("pr_key"),
        acquiredAt = getString("acquired_at"),
    )

    // ── Executive operating levels ───────────────────────────────────────────────────

    private fun loadOperatingLevelsInternal(tenantId: String): List<ExecutiveOperatingLevelRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT record_json FROM conductor_operating_levels WHERE tenant_id = ? ORDER BY executive_id",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                val results = mutableListOf<ExecutiveOperatingLevelRecord>()
                while (rs.next()) {
                    results += json.decodeFromString(ExecutiveOperatingLevelRecord.serializer(), rs.getString("record_json"))
                }
                results
            }
        }
    }

    /**
     * Returns the affected row count. It is 1 after an insert, or whatever the UPDATE matched,
     * which the (tenant_id, executive_id) primary key caps at 1.
     */
    private fun saveOperatingLevelInternal(record: ExecutiveOperatingLevelRecord): Int {
        return db.withConnection { c ->
            val recordJson = json.encodeToString(ExecutiveOperatingLevelRecord.serializer(), record)
            // Upsert: try update first (works on both dialects), then insert if no rows updated.
            val updated = c.prepareStatement(
                "UPDATE conductor_operating_levels SET record_json = ?, updated_at = ? WHERE tenant_id = ? AND executive_id = ?",
            ).use { ps ->
                ps.setString(1, recordJson)
                ps.setString(2, record.updatedAt)
                ps.setString(3, record.tenantId)
                ps.setString(4, record.executiveId)
                ps.executeUpdate()
            }
            // Two callers saving a new executive at the same time can both see 0 updated. The
            // second INSERT then fails on the primary key instead of overwriting.
            if (updated == 0) {
                c.prepareStatement(
                    "INSERT INTO conductor_operating_levels(tenant_id, executive_id, record_json, updated_at) VALUES(?, ?, ?, ?)",
                ).use { ps ->
                    ps.setString(1, record.tenantId)
                    ps.setString(2, record.executiveId)
                    ps.setString(3, recordJson)
                    ps.setString(4, record.updatedAt)
                    ps.executeUpdate()
                }
            } else {
                updated
            }
        }
    }

    private fun ensureSchema() {
        db.withConnection { c ->
            val statements = if (db.hostDialect == Dialect.HOSTED_TSQL) {
                listOf(
                    "IF OBJECT_ID('conductor_work_items', 'U') IS NULL CREATE TABLE conductor_work_items (\n                    item_id NVARCHAR(128) NOT NULL PRIMARY KEY,\n                    tenant_id NVARCHAR(128) NOT NULL,\n                    source_kind NVARCHAR(64) NOT NULL,\n                    external_ref NVARCHAR(256) NOT NULL,\n                    stage NVARCHAR(32) NOT NULL,\n                    run_state NVARCHAR(64) NOT NULL,\n                    item_json NVARCHAR(MAX) NOT NULL,\n                    updated_at NVARCHAR(64) NOT NULL\n                )",
                    "IF OBJECT_ID('conductor_stage_journal', 'U') IS NULL CREATE TABLE conductor_stage_journal (\n                    seq BIGINT IDENTITY(1,1) PRIMARY KEY,\n                    entry_id NVARCHAR(128) NOT NULL,\n                    tenant_id NVARCHAR(128) NOT NULL,\n                    item_id NVARCHAR(128) NOT NULL,\n                    entry_json NVARCHAR(MAX) NOT NULL,\n                    occurred_at NVARCHAR(64) NOT NULL\n                )",
                    "IF OBJECT_ID('conductor_resource_locks', 'U') IS NULL CREATE TABLE conductor_resource_locks (\n                    lock_key NVARCHAR(256) NOT NULL PRIMARY KEY,\n                    tenant_id NVARCHAR(128) NOT NULL,\n                    item_id NVARCHAR(128) NOT NULL,\n                    repository NVARCHAR(256) NOT NULL,\n                    target_scope NVARCHAR(256) NOT NULL,\n                    pr_key NVARCHAR(256) NOT NULL,\n                    acquired_at NVARCHAR(64) NOT NULL\n                )",
                    "IF OBJECT_ID('conductor_control_state', 'U') IS NULL CREATE TABLE conductor_control_state (\n                    tenant_id NVARCHAR(128) NOT NULL PRIMARY KEY,\n                    kill_switch_active INT NOT NULL,\n                    kill_switch_reason NVARCHAR(512) NULL,\n                    spent_github_actions_usd FLOAT NOT NULL,\n                    active_paid_gpu_count INT NOT NULL,\n                    updated_at NVARCHAR(64) NOT NULL\n                )",
                    "IF OBJECT_ID('conductor_operating_levels', 'U') IS NULL CREATE TABLE conductor_operating_levels (\n                    tenant_id NVARCHAR(128) NOT NULL,\n                    executive_id NVARCHAR(64) NOT NULL,\n                    record_json NVARCHAR(MAX) NOT NULL,\n                    updated_at NVARCHAR(64) NOT NULL,\n                    PRIMARY KEY (tenant_id, executive_id)\n                )",
                )
            } else {
                listOf(
                    "CREATE TABLE IF NOT EXISTS conductor_work_items (\n                    item_id TEXT NOT NULL PRIMARY KEY,\n                    tenant_id TEXT NOT NULL,\n                    source_kind TEXT NOT NULL,\n                    external_ref TEXT NOT NULL,\n                    stage TEXT NOT NULL,\n                    run_state TEXT NOT NULL,\n                    item_json TEXT NOT NULL,\n                    updated_at TEXT NOT NULL\n                )",
                    "CREATE TABLE IF NOT EXISTS conductor_stage_journal (\n                    seq INTEGER PRIMARY KEY AUTOINCREMENT,\n                    entry_id TEXT NOT NULL,\n                    tenant_id TEXT NOT NULL,\n                    item_id TEXT NOT NULL,\n                    entry_json TEXT NOT NULL,\n                    occurred_at TEXT NOT NULL\n                )",
                    "CREATE TABLE IF NOT EXISTS conductor_resource_locks (\n                    lock_key TEXT NOT NULL PRIMARY KEY,\n                    tenant_id TEXT NOT NULL,\n                    item_id TEXT NOT NULL,\n                    repository TEXT NOT NULL,\n                    target_scope TEXT NOT NULL,\n                    pr_key TEXT NOT NULL,\n                    acquired_at TEXT NOT NULL\n                )",
                    "CREATE TABLE IF NOT EXISTS conductor_control_state (\n                    tenant_id TEXT NOT NULL PRIMARY KEY,\n                    kill_switch_active INTEGER NOT NULL,\n                    kill_switch_reason TEXT NULL,\n                    spent_github_actions_usd REAL NOT NULL,\n                    active_paid_gpu_count INTEGER NOT NULL,\n                    updated_at TEXT NOT NULL\n                )",
                    "CREATE TABLE IF NOT EXISTS conductor_operating_levels (\n                    tenant_id TEXT NOT NULL,\n                    executive_id TEXT NOT NULL,\n                    record_json TEXT NOT NULL,\n                    updated_at TEXT NOT NULL,\n                    PRIMARY KEY (tenant_id, executive_id)\n                )",
                )
            }
            // trimIndent has little effect here because each string starts on the same line as its
            // SQL. It mainly tidies the embedded line breaks.
            statements.forEach { sql ->
                c.createStatement().use { st -> st.execute(sql.trimIndent()) }
            }
        }
    }
}
