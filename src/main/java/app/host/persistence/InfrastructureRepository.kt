/*
 * Persists reinvestment ledger entries and capital metric snapshots per tenant, storing each
 * object whole as JSON. A few fields are copied into columns for selecting and ordering. The read
 * methods decode only the JSON column, so those copied columns are used just to pick and sort
 * rows. Ledger entries are inserted once and then rewritten in place by tenant and entry id.
 * Metrics are only ever appended and read back newest first.
 */
package app.host.persistence

import app.shared.domain.InfrastructureCapitalMetrics
import app.shared.domain.ReinvestmentLedgerEntry
import java.util.UUID
import kotlinx.serialization.json.Json

/** Execution-host durable store for reinvestment ledger entries and capital metrics. */
class InfrastructureRepository(private val db: Database) {
    /**
     * encodeDefaults writes every field into the stored JSON. ignoreUnknownKeys lets decoding skip
     * keys the current classes do not declare.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    /**
     * Returns the executeUpdate row count, which is 1 when the row is written.
     */
    fun insertReinvestmentEntry(entry: ReinvestmentLedgerEntry): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO reinvestment_entry(entry_id, tenant_id, decision, recorded_at, entry_json)
               VALUES(?, ?, ?, ?, ?)""").use { ps ->
            ps.setString(1, entry.entryId)
            ps.setString(2, entry.tenantId)
            ps.setString(3, entry.decision.name)
            // The time is stored as text, and loadReinvestmentEntries orders by that text.
            ps.setString(4, entry.recordedAt.toString())
            ps.setString(5, json.encodeToString(ReinvestmentLedgerEntry.serializer(), entry))
            ps.executeUpdate()
        }
    }

    // Only the decision and the stored JSON change; tenant and entry id select the row.
    fun updateReinvestmentEntry(entry: ReinvestmentLedgerEntry): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE reinvestment_entry SET decision = ?, entry_json = ? WHERE tenant_id = ? AND entry_id = ?",
        ).use { ps ->
            ps.setString(1, entry.decision.name)
            ps.setString(2, json.encodeToString(ReinvestmentLedgerEntry.serializer(), entry))
            ps.setString(3, entry.tenantId)
            ps.setString(4, entry.entryId)
            // Returns 0 when no row has this tenant and entry id; nothing is inserted in that
            // case.
            ps.executeUpdate()
        }
    }

    /**
     * Returns the tenant's entries oldest first, or an empty list when it has none.
     */
    fun loadReinvestmentEntries(tenantId: String): List<ReinvestmentLedgerEntry> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT entry_json FROM reinvestment_entry WHERE tenant_id = ? ORDER BY recorded_at ASC",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(ReinvestmentLedgerEntry.serializer(), rs.getString(1)))
                }
            }
        }
    }

    fun insertCapitalMetrics(metrics: InfrastructureCapitalMetrics): Int = db.withConnection { c ->
        c.prepareStatement("""INSERT INTO infrastructure_capital_metric(metric_id, tenant_id, measured_at, metric_json)
               VALUES(?, ?, ?, ?)""").use { ps ->
            ps.setString(1, UUID.randomUUID().toString())
            ps.setString(2, metrics.tenantId)
            ps.setString(3, metrics.measuredAt.toString())
            ps.setString(4, json.encodeToString(InfrastructureCapitalMetrics.serializer(), metrics))
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when the tenant has no metrics; otherwise it decodes the row with the latest
     * measured_at text.
     */
    fun loadLatestCapitalMetrics(tenantId: String): InfrastructureCapitalMetrics? = db.withConnection { c ->
        c.prepareStatement("""SELECT metric_json FROM infrastructure_capital_metric
               WHERE tenant_id = ? ORDER BY measured_at DESC LIMIT 1""").use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null else json.decodeFromString(InfrastructureCapitalMetrics.serializer(), rs.getString(1))
            }
        }
    }
}
