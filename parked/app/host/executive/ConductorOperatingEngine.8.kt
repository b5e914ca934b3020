package app.host.executive

import java.security.MessageDigest
import java.sql.Connection
import kotlinx.serialization.json.Json

// JDBC helpers that read and write control state, work items, stage journal entries and operating levels,
// plus a companion hashing helper.
class ConductorOperatingEngine(
    private val runScopeResolver: ConductorRunScopeResolver? = null,
    private val dependabotAlerts: DependabotAlertIntake? = null,
    private val searchGate: ConductorSearchGate? = null,
    private val policy: ConductorPolicy = ConductorPolicy(),
) {
    private val json = Json { prettyPrint = true; encodeDefaults = true; ignoreUnknownKeys = true }

    /* ---- Storage helpers (run on a given connection) ---- */

    private fun loadControlStateInternal(c: Connection, tenantId: String): Quad<Boolean, String?, Double, Int> {
        // Returns kill switch flag, reason, GitHub Actions spend and paid GPU count, in that
        // order, as first to fourth.
        c.prepareStatement(
            "SELECT kill_switch_active, kill_switch_reason, spent_github_actions_usd, active_paid_gpu_count " +
                "FROM conductor_control_state WHERE tenant_id = ?",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                return if (rs.next()) {
                    // The kill switch is stored as an integer, so any nonzero value reads as
                    // active.
                    Quad(
                        rs.getInt("kill_switch_active") != 0,
                        rs.getString("kill_switch_reason"),
                        rs.getDouble("spent_github_actions_usd"),
                        rs.getInt("active_paid_gpu_count"),
                    )
                } else Quad(false, null, 0.0, 0)
            }
        }
    }

    /**
     * Replaces the tenant's control row and returns the insert's update count, normally 1. Only
     * the kill switch fields and timestamp take new values.
     */
    private fun writeControlKillSwitch(
        c: Connection,
        tenantId: String,
        active: Boolean,
        reason: String?,
        updatedAtIso: String,
    ): Int {
        // Spend and GPU count are carried over from the currently stored state.
        val cur = loadControlStateInternal(tenantId)
        // Replace the row: delete, then insert.
        c.prepareStatement("DELETE FROM conductor_control_state WHERE tenant_id = ?").use { ps ->
            ps.setString(1, tenantId); ps.executeUpdate()
        }
        return c.prepareStatement(
            "INSERT INTO conductor_control_state(tenant_id, kill_switch_active, kill_switch_reason, " +
                "spent_github_actions_usd, active_paid_gpu_count, updated_at) VALUES(?, ?, ?, ?, ?, ?)",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setInt(2, if (active) 1 else 0)
            ps.setString(3, reason)
            // Spend and GPU count keep their stored values, so turning the switch on or off never
            // resets the budget counters.
            ps.setDouble(4, cur.third)
            ps.setInt(5, cur.fourth)
            ps.setString(6, updatedAtIso)
            ps.executeUpdate()
        }
    }

    /**
     * Rewrites the work item row and appends one journal entry. The item row is replaced and the
     * journal only grows. The returned count is from the journal insert alone.
     */
    private fun writeItemAndJournal(
        c: Connection,
        item: ConductorWorkItem,
        itemJson: String,
        entry: ConductorJournalEntry,
        entryJson: String,
    ): Int {
        // Deleting by item_id first makes a repeat write for the same item leave one row, not a
        // duplicate.
        c.prepareStatement("DELETE FROM conductor_work_items WHERE item_id = ?").use { ps ->
            ps.setString(1, item.itemId); ps.executeUpdate()
        }
        c.prepareStatement(
            "INSERT INTO conductor_work_items(item_id, tenant_id, source_kind, external_ref, stage, " +
                "run_state, item_json, updated_at) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
        ).use { ps ->
            ps.setString(1, item.itemId)
            ps.setString(2, item.tenantId)
            // Enum names are stored, so renaming a source, stage or run state constant leaves
            // older rows holding the old name.
            ps.setString(3, item.source.name)
            ps.setString(4, item.externalRef)
            ps.setString(5, item.stage.name)
            ps.setString(6, item.runState.name)
            ps.setString(7, itemJson)
            ps.setString(8, item.updatedAt)
            ps.executeUpdate()
        }
        return c.prepareStatement(
            "INSERT INTO conductor_stage_journal(entry_id, tenant_id, item_id, entry_json, occurred_at) " +
                "VALUES(?, ?, ?, ?, ?)",
        ).use { ps ->
            ps.setString(1, entry.entryId)
            ps.setString(2, entry.tenantId)
            ps.setString(3, entry.itemId)
            ps.setString(4, entryJson)
            ps.setString(5, entry.occurredAt)
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when no row matches. If several rows share tenant, source and ref, only the
     * first row the database returns is used.
     */
    private fun readItemByExternalRef(
        c: Connection,
        tenantId: String,
        source: ConductorIntakeSource,
        externalRef: String,
    ): ConductorWorkItem? {
        c.prepareStatement(
            "SELECT item_json FROM conductor_work_items WHERE tenant_id = ? AND source_kind = ? AND external_ref = ?",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, source.name)
            ps.setString(3, externalRef)
            ps.executeQuery().use { rs ->
                if (rs.next()) {
                    // Item queries parse item_json, not the separate columns, so the JSON is what
                    // callers see.
                    return json.decodeFromString(ConductorWorkItem.serializer(), rs.getString("item_json"))
                }
            }
        }
        return null
    }

    /**
     * Newest first. item_id breaks ties between equal timestamps, so the order is stable.
     */
    private fun readItemsForTenant(c: Connection, tenantId: String): List<ConductorWorkItem> {
        val out = mutableListOf<ConductorWorkItem>()
        c.prepareStatement(
            "SELECT item_json FROM conductor_work_items WHERE tenant_id = ? ORDER BY updated_at DESC, item_id",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    out += json.decodeFromString(ConductorWorkItem.serializer(), rs.getString("item_json"))
                }
            }
        }
        return out
    }

    /**
     * Oldest first across all tenants, the reverse of the per-tenant read.
     */
    private fun readAllItems(c: Connection): List<ConductorWorkItem> {
        val out = mutableListOf<ConductorWorkItem>()
        c.prepareStatement("SELECT item_json FROM conductor_work_items ORDER BY updated_at, item_id").use { ps ->
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    out += json.decodeFromString(ConductorWorkItem.serializer(), rs.getString("item_json"))
                }
            }
        }
        return out
    }

    /**
     * Highest seq first, so the newest entries come back.
     */
    private fun readRecentJournal(c: Connection, tenantId: String, limit: Int): List<ConductorJournalEntry> {
        val out = mutableListOf<ConductorJournalEntry>()
        c.prepareStatement(
            "SELECT entry_json FROM conductor_stage_journal WHERE tenant_id = ? ORDER BY seq DESC",
        ).use { ps ->
            ps.setString(1, tenantId)
            // maxRows caps the rows the driver returns. A limit of 0 means no cap in JDBC, so it
            // returns the whole journal.
            ps.maxRows = limit
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    out += json.decodeFromString(ConductorJournalEntry.serializer(), rs.getString("entry_json"))
                }
            }
        }
        return out
    }

    private fun readOperatingLevels(c: Connection, tenantId: String): List<ExecutiveOperatingLevelRecord> {
        val out = mutableListOf<ExecutiveOperatingLevelRecord>()
        c.prepareStatement(
            "SELECT record_json FROM conductor_operating_levels WHERE tenant_id = ? ORDER BY executive_id",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    out += json.decodeFromString(ExecutiveOperatingLevelRecord.serializer(), rs.getString("record_json"))
                }
            }
        }
        return out
    }

    /**
     * Upserts one record per tenant and executive by deleting, then inserting. Returns the
     * insert's update count.
     */
    private fun writeOperatingLevel(c: Connection, record: ExecutiveOperatingLevelRecord): Int {
        c.prepareStatement(
            "DELETE FROM conductor_operating_levels WHERE tenant_id = ? AND executive_id = ?",
        ).use { ps ->
            ps.setString(1, record.tenantId)
            ps.setString(2, record.executiveId)
            ps.executeUpdate()
        }
        return c.prepareStatement(
            "INSERT INTO conductor_operating_levels(tenant_id, executive_id, record_json, updated_at) " +
                "VALUES(?, ?, ?, ?)",
        ).use { ps ->
            ps.setString(1, record.tenantId)
            ps.setString(2, record.executiveId)
            ps.setString(3, json.encodeToString(ExecutiveOperatingLevelRecord.serializer(), record))
            ps.setString(4, record.updatedAt)
            ps.executeUpdate()
        }
    }

    companion object {
        /* ---- Tiny helpers ---- */

        private fun sha256Hex(input: String): String {
            // toByteArray uses UTF-8, so the same string always gives the same hash. For example,
            // the empty string yields 64 hex characters.
            val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
            // Each byte is printed as two lowercase hex digits, zero padded, so the result is
            // always 64 characters.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
