/*
 * Persists tenant-scoped commercial decisions, outcome follow-ups and capability-gap signals
 * through `db.withConnection`. Each method binds its parameters by position. Reads select only the
 * JSON column and decode it with the shared `json` configuration, so the indexed columns serve
 * just for filtering and ordering. Every query filters on `tenant_id`, so a matching id under
 * another tenant is never returned or changed. `updateGapSignalStatus` first reads the record
 * through `loadGapSignal`, which makes its own `db.withConnection` call nested inside the outer
 * one, and then writes.
 */
package app.host.persistence

import app.shared.domain.CapabilityGapSignal
import app.shared.domain.CapabilityGapStatus
import app.shared.domain.CommercialDecisionRecord
import app.shared.domain.CommercialOutcomeRecord
import app.shared.domain.OutcomeFollowUpStatus
import kotlinx.serialization.json.Json

/**
 * Store for commercial decisions, their outcome follow-ups and capability-gap
 * signals.
 *
 * Every row keeps the columns that are queried by equality or ordering
 * (tenant, ids, status, timestamps) beside the full record as a JSON payload.
 */
class CommercialDecisionRepository(private val db: Database) {

    /**
     * `encodeDefaults` writes properties that hold their default values into the payload, so
     * stored JSON carries every field. `ignoreUnknownKeys` lets payloads containing keys the
     * record classes do not declare still decode instead of throwing.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    // --- commercial decisions ---

    /** Inserts a decision record. Returns the number of rows inserted. */
    fun insertDecision(decision: CommercialDecisionRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO commercial_decision(decision_id, tenant_id, executive_instance_id,
               decided_at, decision_json) VALUES(?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, decision.decisionId)
            ps.setString(2, decision.tenantId)
            ps.setString(3, decision.executiveInstanceId)
            // Stored as `toString()` text, so `ORDER BY decided_at` sorts these strings textually
            // rather than as typed timestamps.
            ps.setString(4, decision.decidedAt.toString())
            // Columns and payload come from the same object, so they agree when inserted.
            ps.setString(5, json.encodeToString(CommercialDecisionRecord.serializer(), decision))
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when no row matches both the tenant and the decision id. Otherwise it decodes
     * only the first row.
     */
    fun loadDecision(tenantId: String, decisionId: String): CommercialDecisionRecord? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT decision_json FROM commercial_decision WHERE tenant_id = ? AND decision_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, decisionId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                json.decodeFromString(CommercialDecisionRecord.serializer(), rs.getString(1))
            }
        }
    }

    /** All decisions of a tenant, oldest first. */
    fun loadDecisions(tenantId: String): List<CommercialDecisionRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT decision_json FROM commercial_decision WHERE tenant_id = ? ORDER BY decided_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    // A payload that fails to decode throws, so the whole list is lost rather than
                    // that row being skipped.
                    while (rs.next()) add(json.decodeFromString(CommercialDecisionRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // --- commercial outcomes ---

    fun insertOutcome(outcome: CommercialOutcomeRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO commercial_outcome(outcome_id, tenant_id, decision_id, status,
               observed_at, outcome_json) VALUES(?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, outcome.outcomeId)
            ps.setString(2, outcome.tenantId)
            ps.setString(3, outcome.decisionId)
            // Status is stored as the enum constant's `name`, which `loadOutcomesByStatus`
            // matches. Rows written under a renamed constant would no longer be found by that
            // query.
            ps.setString(4, outcome.status.name)
            // `observedAt` may be null, and null is then bound for `observed_at`.
            ps.setString(5, outcome.observedAt?.toString())
            ps.setString(6, json.encodeToString(CommercialOutcomeRecord.serializer(), outcome))
            ps.executeUpdate()
        }
    }

    /**
     * Overwrites status, observation time and payload of an existing outcome in
     * place. Returns the number of rows updated.
     */
    fun updateOutcome(outcome: CommercialOutcomeRecord): Int = db.withConnection { c ->
        c.prepareStatement(
            """UPDATE commercial_outcome SET status = ?, observed_at = ?, outcome_json = ?
               WHERE tenant_id = ? AND outcome_id = ?"""
        ).use { ps ->
            ps.setString(1, outcome.status.name)
            // The match uses only tenant and outcome id, and `decision_id` is not rewritten. A
            // changed `decisionId` in the record would reach the payload but not the column that
            // `loadOutcomesForDecision` filters on. Returns 0 when no row matched.
            ps.setString(2, outcome.observedAt?.toString())
            ps.setString(3, json.encodeToString(CommercialOutcomeRecord.serializer(), outcome))
            ps.setString(4, outcome.tenantId)
            ps.setString(5, outcome.outcomeId)
            ps.executeUpdate()
        }
    }

    fun loadOutcome(tenantId: String, outcomeId: String): CommercialOutcomeRecord? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT outcome_json FROM commercial_outcome WHERE tenant_id = ? AND outcome_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, outcomeId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                json.decodeFromString(CommercialOutcomeRecord.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * There is no `ORDER BY`, so results come back in whatever order the database returns them.
     */
    fun loadOutcomesForDecision(tenantId: String, decisionId: String): List<CommercialOutcomeRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT outcome_json FROM commercial_outcome WHERE tenant_id = ? AND decision_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, decisionId)
            ps.executeQuery().use { rs ->
                buildList {
                    // Each row's payload is decoded. One undecodable payload throws for the whole
                    // call.
                    while (rs.next()) add(json.decodeFromString(CommercialOutcomeRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    /** All outcomes of a tenant that are in the given follow-up status. */
    fun loadOutcomesByStatus(tenantId: String, status: OutcomeFollowUpStatus): List<CommercialOutcomeRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT outcome_json FROM commercial_outcome WHERE tenant_id = ? AND status = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            // Compared against the stored enum name written by `insertOutcome` and
            // `updateOutcome`.
            ps.setString(2, status.name)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(CommercialOutcomeRecord.serializer(), rs.getString(1)))
                }
            }
        }
    }

    // --- capability-gap signals ---

    fun insertGapSignal(signal: CapabilityGapSignal): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO capability_gap_signal(signal_id, tenant_id, source, status, created_at, signal_json)
               VALUES(?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, signal.signalId)
            ps.setString(2, signal.tenantId)
            // `source` and `status` are both stored as enum names and queried as text.
            ps.setString(3, signal.source.name)
            ps.setString(4, signal.status.name)
            ps.setString(5, signal.createdAt.toString())
            ps.setString(6, json.encodeToString(CapabilityGapSignal.serializer(), signal))
            ps.executeUpdate()
        }
    }

    /** Sets the status of a stored signal; does nothing if the signal is unknown. */
    fun updateGapSignalStatus(tenantId: String, signalId: String, status: CapabilityGapStatus): Any = db.withConnection { c ->
        val current = loadGapSignal(tenantId, signalId) ?: return@withConnection Unit
        // Only `status` changes in the copy, so the rewritten payload keeps every other field as
        // it was stored.
        val updated = current.copy(status = status)
        c.prepareStatement(
            "UPDATE capability_gap_signal SET status = ?, signal_json = ? WHERE tenant_id = ? AND signal_id = ?"
        ).use { ps ->
            ps.setString(1, status.name)
            ps.setString(2, json.encodeToString(CapabilityGapSignal.serializer(), updated))
            ps.setString(3, tenantId)
            ps.setString(4, signalId)
            // The updated row count is discarded, and callers always receive `Unit`.
            ps.executeUpdate()
        }
        Unit
    }

    fun loadGapSignal(tenantId: String, signalId: String): CapabilityGapSignal? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT signal_json FROM capability_gap_signal WHERE tenant_id = ? AND signal_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, signalId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                json.decodeFromString(CapabilityGapSignal.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Oldest first, comparing `created_at` as the text written by `createdAt.toString()`.
     */
    fun loadGapSignals(tenantId: String): List<CapabilityGapSignal> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT signal_json FROM capability_gap_signal WHERE tenant_id = ? ORDER BY created_at ASC"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(CapabilityGapSignal.serializer(), rs.getString(1)))
                }
            }
        }
    }
}
