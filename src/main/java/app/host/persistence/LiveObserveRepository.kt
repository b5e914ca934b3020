/*
 * Persists live observe evidence across four tables. Each record is stored both as scalar columns,
 * used for filtering and ordering, and as a full JSON document that every read decodes back into
 * the domain type. Snapshots, executive outputs and authority denials are only inserted. Cycle
 * rows are created once by reserveCycle and afterwards changed only by conditional updates that
 * match the row's stored status and start time. Every read and update filters by tenant id as well
 * as by any record id, so a matching id under another tenant is never returned or modified.
 */
package app.host.persistence

import app.shared.domain.ExecutiveObserveOutput
import app.shared.domain.LiveObserveCycle
import app.shared.domain.NettstayObserveSnapshot
import app.shared.domain.ObserveAuthorityDenial
import kotlinx.serialization.json.Json
import java.sql.SQLException

/**
 * Governed persistence for live observe evidence. Snapshots, outputs, and
 * authority denials are append-only; cycle rows are the idempotency ledger.
 */
class LiveObserveRepository(private val db: Database) {
    /**
     * One codec serves all four record types. encodeDefaults writes properties still at their
     * default values into the stored JSON. ignoreUnknownKeys lets decoding succeed on stored JSON
     * that carries keys the current classes do not declare.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Returns the JDBC update count. Any SQLException, including a rejected duplicate, propagates
     * to the caller, because unlike reserveCycle there is no fallback existence check.
     */
    fun insertSnapshot(snapshot: NettstayObserveSnapshot): Int = db.withConnection { connection ->
        connection.prepareStatement(
            """INSERT INTO live_observe_snapshot(
                snapshot_id, tenant_id, source_system, status, observed_at, received_at,
                correlation_id, snapshot_json
            ) VALUES(?, ?, ?, ?, ?, ?, ?, ?)""",
        ).use { statement ->
            statement.setString(1, snapshot.snapshotId)
            statement.setString(2, snapshot.tenantId)
            statement.setString(3, snapshot.sourceSystem)
            // The status column is derived from the errors, not copied: an empty sourceErrors list
            // gives PROVEN, and one or more source errors give DEGRADED. The errors themselves are
            // kept only inside snapshot_json.
            statement.setString(4, if (snapshot.sourceErrors.isEmpty()) "PROVEN" else "DEGRADED")
            statement.setString(5, snapshot.observedAt.toString())
            statement.setString(6, snapshot.receivedAt.toString())
            statement.setString(7, snapshot.correlationId)
            statement.setString(8, json.encodeToString(NettstayObserveSnapshot.serializer(), snapshot))
            statement.executeUpdate()
        }
    }

    /** True when the cycle row was inserted; false when it already exists. */
    fun reserveCycle(cycle: LiveObserveCycle): Boolean = db.withConnection { connection ->
        try {
            // Parameters are bound by bindCycle, whose eight positions must stay in the same order
            // as the column list below.
            connection.prepareStatement(
            """INSERT INTO live_observe_cycle(
                    cycle_id, tenant_id, snapshot_id, status, started_at, completed_at,
                    correlation_id, cycle_json
                ) VALUES(?, ?, ?, ?, ?, ?, ?, ?)""",
            ).use { statement ->
                bindCycle(statement, cycle)
                // Exactly one written row counts as a successful reservation.
                statement.executeUpdate() == 1
            }
        } catch (failure: SQLException) {
            // Any SQLException leads here, not only a key conflict, so the outcome is decided by
            // probing for a row with the same cycle id and tenant id on the same connection.
            val exists = connection.prepareStatement(
                "SELECT 1 FROM live_observe_cycle WHERE cycle_id = ? AND tenant_id = ?",
            ).use { statement ->
                statement.setString(1, cycle.cycleId)
                statement.setString(2, cycle.tenantId)
                statement.executeQuery().use { it.next() }
            }
            // A row that is already present means the cycle was reserved earlier, which is
            // reported as false. With no such row the insert failed for another reason, and the
            // original exception is rethrown unchanged.
            if (exists) false else throw failure
        }
    }

    /**
     * Refresh the correlation id of a cycle whose stored status and start time
     * still match [cycle]. Only the correlation id is ever changed here.
     */
    fun touchCycleIfOwned(cycle: LiveObserveCycle): Boolean = db.withConnection { connection ->
        connection.prepareStatement(
            """UPDATE live_observe_cycle SET correlation_id = ?, cycle_json = ?
               WHERE cycle_id = ? AND tenant_id = ? AND status = ? AND started_at = ?""",
        ).use { statement ->
            statement.setString(1, cycle.correlationId)
            // cycle_json is rewritten alongside the scalar column, so loadCycle and listCycles
            // return the refreshed correlation id.
            statement.setString(2, json.encodeToString(LiveObserveCycle.serializer(), cycle))
            statement.setString(3, cycle.cycleId)
            statement.setString(4, cycle.tenantId)
            // Example: a row stored with status S and start T1 is touched by a cycle carrying S
            // and T1. After claimCycle has moved that row to start T2, the same call matches zero
            // rows and returns false.
            statement.setString(5, cycle.status.name)
            statement.setString(6, cycle.startedAt.toString())
            statement.executeUpdate() == 1
        }
    }

    /**
     * Atomically advance a cycle only when [current] is still the owned row.
     * Stored JSON is updated with the scalar columns so repository list/read
     * paths stay internally consistent.
     */
    fun claimCycle(current: LiveObserveCycle, replacement: LiveObserveCycle): Boolean =
        db.withConnection { connection ->
            connection.prepareStatement(
                """UPDATE live_observe_cycle SET
               status = ?, started_at = ?, completed_at = ?, correlation_id = ?, cycle_json = ?
               WHERE cycle_id = ? AND tenant_id = ? AND status = ? AND started_at = ?""",
            ).use { statement ->
                statement.setString(1, replacement.status.name)
                statement.setString(2, replacement.startedAt.toString())
                // A null completedAt binds SQL NULL, which clears any completion time previously
                // stored on the row.
                statement.setString(3, replacement.completedAt?.toString())
                statement.setString(4, replacement.correlationId)
                statement.setString(5, json.encodeToString(LiveObserveCycle.serializer(), replacement))
                statement.setString(6, current.cycleId)
                statement.setString(7, current.tenantId)
                // The WHERE values come from current while the SET values come from replacement.
                // Once one update has changed the stored status or start time, a later call
                // passing the same current matches zero rows and gets false.
                statement.setString(8, current.status.name)
                statement.setString(9, current.startedAt.toString())
                // A missing cycle, another tenant's cycle or a stale current all give false; only
                // exactly one rewritten row gives true.
                statement.executeUpdate() == 1
            }
        }

    /**
     * Passes block to db.transaction and returns block's result unchanged.
     */
    fun <T> transaction(block: () -> T): T = db.transaction { block() }

    /**
     * Appends one output row keyed by output id. The cycle, tenant and executive ids are kept as
     * columns so outputsForCycle can filter and sort without decoding JSON. Any SQLException
     * propagates.
     */
    fun insertOutput(output: ExecutiveObserveOutput): Int = db.withConnection { connection ->
        connection.prepareStatement(
            """INSERT INTO live_observe_output(
                output_id, cycle_id, snapshot_id, tenant_id, executive_id, created_at,
                correlation_id, output_json
            ) VALUES(?, ?, ?, ?, ?, ?, ?, ?)""",
        ).use { statement ->
            statement.setString(1, output.outputId)
            statement.setString(2, output.cycleId)
            statement.setString(3, output.snapshotId)
            statement.setString(4, output.tenantId)
            statement.setString(5, output.executiveId)
            statement.setString(6, output.createdAt.toString())
            statement.setString(7, output.correlationId)
            statement.setString(8, json.encodeToString(ExecutiveObserveOutput.serializer(), output))
            statement.executeUpdate()
        }
    }

    /**
     * Appends one denial row in the same shape as insertOutput, storing the action class by its
     * enum constant name.
     */
    fun insertDenial(denial: ObserveAuthorityDenial): Int = db.withConnection { connection ->
        connection.prepareStatement(
            """INSERT INTO live_observe_denial(
                denial_id, cycle_id, tenant_id, executive_id, action_class, created_at,
                correlation_id, denial_json
            ) VALUES(?, ?, ?, ?, ?, ?, ?, ?)""",
        ).use { statement ->
            statement.setString(1, denial.denialId)
            statement.setString(2, denial.cycleId)
            statement.setString(3, denial.tenantId)
            statement.setString(4, denial.executiveId)
            statement.setString(5, denial.actionClass.name)
            statement.setString(6, denial.createdAt.toString())
            statement.setString(7, denial.correlationId)
            statement.setString(8, json.encodeToString(ObserveAuthorityDenial.serializer(), denial))
            statement.executeUpdate()
        }
    }

    /**
     * Picks the tenant's newest snapshot by ordering received_at descending over the stored
     * toString text. Returns null when the tenant has no snapshots.
     */
    fun latestSnapshot(tenantId: String): NettstayObserveSnapshot? = db.withConnection { connection ->
        connection.prepareStatement(
            """SELECT snapshot_json FROM live_observe_snapshot
               WHERE tenant_id = ? ORDER BY received_at DESC""",
        ).use { statement ->
            statement.setString(1, tenantId)
            // maxRows caps the result at one row after ordering, so only the newest row is
            // decoded.
            statement.maxRows = 1
            statement.executeQuery().use { result ->
                if (result.next()) json.decodeFromString(NettstayObserveSnapshot.serializer(), result.getString(1))
                else null
            }
        }
    }

    /**
     * Returns a snapshot only when both id and tenant match; an id that exists only under another
     * tenant yields null.
     */
    fun loadSnapshot(snapshotId: String, tenantId: String): NettstayObserveSnapshot? =
        db.withConnection { connection ->
            connection.prepareStatement(
                """SELECT snapshot_json FROM live_observe_snapshot
               WHERE snapshot_id = ? AND tenant_id = ?""",
            ).use { statement ->
                statement.setString(1, snapshotId)
                statement.setString(2, tenantId)
                statement.executeQuery().use { result ->
                    if (result.next()) {
                        json.decodeFromString(NettstayObserveSnapshot.serializer(), result.getString(1))
                    } else {
                        null
                    }
                }
            }
        }

    /**
     * Returns up to limit snapshots, newest received first, or an empty list. The limit must be 1
     * to 100: 0 or 101 fails require with IllegalArgumentException before any statement is
     * prepared, while the default of 20 passes.
     */
    fun listSnapshots(tenantId: String, limit: Int = 20): List<NettstayObserveSnapshot> =
        db.withConnection { connection ->
            require(limit in 1..100) { "observe snapshot limit must be between 1 and 100" }
            connection.prepareStatement(
                """SELECT snapshot_json FROM live_observe_snapshot
                   WHERE tenant_id = ? ORDER BY received_at DESC""",
            ).use { statement ->
                statement.setString(1, tenantId)
                // Example: with 35 stored snapshots and limit 20, the query orders all 35 and only
                // the 20 with the latest received_at come back.
                statement.maxRows = limit
                statement.executeQuery().use { result ->
                    buildList {
                        while (result.next()) {
                            add(json.decodeFromString(NettstayObserveSnapshot.serializer(), result.getString(1)))
                        }
                    }
                }
            }
        }

    /**
     * Follows the same newest-first pattern as latestSnapshot but orders by started_at. A cycle
     * that claimCycle rewrote with a later start time can therefore become the latest.
     */
    fun latestCycle(tenantId: String): LiveObserveCycle? = db.withConnection { connection ->
        connection.prepareStatement(
            """SELECT cycle_json FROM live_observe_cycle
               WHERE tenant_id = ? ORDER BY started_at DESC""",
        ).use { statement ->
            statement.setString(1, tenantId)
            statement.maxRows = 1
            statement.executeQuery().use { result ->
                if (result.next()) json.decodeFromString(LiveObserveCycle.serializer(), result.getString(1))
                else null
            }
        }
    }

    /**
     * The decoded cycle reflects the most recent touchCycleIfOwned or claimCycle write, because
     * both rewrite cycle_json together with the columns.
     */
    fun loadCycle(cycleId: String, tenantId: String): LiveObserveCycle? = db.withConnection { connection ->
        connection.prepareStatement(
            """SELECT cycle_json FROM live_observe_cycle
               WHERE cycle_id = ? AND tenant_id = ?""",
        ).use { statement ->
            statement.setString(1, cycleId)
            statement.setString(2, tenantId)
            statement.executeQuery().use { result ->
                if (result.next()) json.decodeFromString(LiveObserveCycle.serializer(), result.getString(1))
                else null
            }
        }
    }

    /**
     * Uses the same bounds as listSnapshots: a limit outside 1 to 100 is rejected before querying.
     * Results come back newest started_at first.
     */
    fun listCycles(tenantId: String, limit: Int = 20): List<LiveObserveCycle> =
        db.withConnection { connection ->
            require(limit in 1..100) { "observe cycle limit must be between 1 and 100" }
            connection.prepareStatement(
                """SELECT cycle_json FROM live_observe_cycle
               WHERE tenant_id = ? ORDER BY started_at DESC""",
            ).use { statement ->
                statement.setString(1, tenantId)
                // maxRows trims the ordered result, so only the first limit cycles are decoded.
                statement.maxRows = limit
                statement.executeQuery().use { result ->
                    buildList {
                        while (result.next()) {
                            add(json.decodeFromString(LiveObserveCycle.serializer(), result.getString(1)))
                        }
                    }
                }
            }
        }

    /**
     * Returns every output recorded for the cycle within the tenant, sorted by executive id, or an
     * empty list when there are none.
     */
    fun outputsForCycle(cycleId: String, tenantId: String): List<ExecutiveObserveOutput> =
        db.withConnection { connection ->
            connection.prepareStatement(
                """SELECT output_json FROM live_observe_output
                   WHERE cycle_id = ? AND tenant_id = ? ORDER BY executive_id""",
            ).use { statement ->
                statement.setString(1, cycleId)
                statement.setString(2, tenantId)
                statement.executeQuery().use { result ->
                    buildList {
                        while (result.next()) {
                            add(json.decodeFromString(ExecutiveObserveOutput.serializer(), result.getString(1)))
                        }
                    }
                }
            }
        }

    /**
     * Returns the cycle's denials in created_at order, comparing the stored timestamp text, or an
     * empty list.
     */
    fun denialsForCycle(cycleId: String, tenantId: String): List<ObserveAuthorityDenial> =
        db.withConnection { connection ->
            connection.prepareStatement(
                """SELECT denial_json FROM live_observe_denial
                   WHERE cycle_id = ? AND tenant_id = ? ORDER BY created_at""",
            ).use { statement ->
                statement.setString(1, cycleId)
                statement.setString(2, tenantId)
                statement.executeQuery().use { result ->
                    buildList {
                        while (result.next()) {
                            add(json.decodeFromString(ObserveAuthorityDenial.serializer(), result.getString(1)))
                        }
                    }
                }
            }
        }

    /**
     * Binds all eight cycle columns for reserveCycle's insert, cycle id first and the JSON copy
     * last, matching that statement's column order.
     */
    private fun bindCycle(statement: java.sql.PreparedStatement, cycle: LiveObserveCycle) {
        statement.setString(1, cycle.cycleId)
        statement.setString(2, cycle.tenantId)
        statement.setString(3, cycle.snapshotId)
        statement.setString(4, cycle.status.name)
        statement.setString(5, cycle.startedAt.toString())
        // A cycle without a completion time binds SQL NULL here.
        statement.setString(6, cycle.completedAt?.toString())
        statement.setString(7, cycle.correlationId)
        statement.setString(8, json.encodeToString(LiveObserveCycle.serializer(), cycle))
    }
}
