package app.host.persistence

import app.shared.domain.NettstayShadowModeState
import app.shared.domain.NettstayShadowProposal
import app.shared.domain.NettstayShadowRun
import app.shared.domain.ShadowProposalEvaluation
import app.shared.domain.ShadowReadinessRecord
import java.sql.PreparedStatement
import java.sql.SQLException
import kotlinx.serialization.json.Json

/**
 * Stores shadow-mode data in SQL tables, one table per kind of record, with each record kept as
 * JSON. A few fields are also copied into their own columns so queries can filter, order and match
 * on them. Every query is scoped by tenant id, so the same record id under another tenant is never
 * read or matched.
 */
class NettstayShadowRepository(
  private val db: Database,
) {
  /**
   * encodeDefaults writes every field, even ones left at their default values, so the stored JSON
   * is complete. insertProposal relies on equal proposals encoding to the same text.
   * ignoreUnknownKeys lets rows that hold extra JSON fields still decode.
   */
  private val json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
  }

  /**
   * Hands the block to db.transaction so that a caller can group several repository calls into one
   * unit.
   */
  fun <T> transaction(block: () -> T): T = db.transaction { block() }

  /**
   * Returns null when the tenant has no state row. Otherwise it decodes only the first row's
   * state_json.
   */
  fun loadState(tenantId: String): NettstayShadowModeState? = db.withConnection { connection ->
    connection.prepareStatement(
      "SELECT state_json FROM nettstay_shadow_state WHERE tenant_id = ?",
    ).use { statement ->
      statement.setString(1, tenantId)
      statement.executeQuery().use { result ->
        if (!result.next()) return@withConnection null
        json.decodeFromString(NettstayShadowModeState.serializer(), result.getString(1))
      }
    }
  }

  /**
   * Upsert done as update-then-insert inside one db.transaction. status and updated_at are written
   * to their own columns and are also inside state_json, so the columns and the JSON stay in step
   * on every path.
   */
  fun upsertState(state: NettstayShadowModeState) {
    db.transaction {
      val updated = db.withConnection { connection ->
        connection.prepareStatement(
          """
          UPDATE nettstay_shadow_state SET
            status = ?, updated_at = ?, state_json = ?
          WHERE tenant_id = ?
          """.trimIndent(),
        ).use { statement ->
          statement.setString(1, state.status.name)
          statement.setString(2, state.updatedAt.toString())
          statement.setString(3, json.encodeToString(NettstayShadowModeState.serializer(), state))
          statement.setString(4, state.tenantId)
          statement.executeUpdate()
        }
      }
      // Zero rows updated means the tenant has no row yet, for example on the tenant's first save,
      // so an insert is attempted.
      if (updated == 0) {
        try {
          db.withConnection { connection ->
            connection.prepareStatement(
              """
              INSERT INTO nettstay_shadow_state(
                tenant_id, status, updated_at, state_json
              ) VALUES(?, ?, ?, ?)
              """.trimIndent(),
            ).use { statement ->
              statement.setString(1, state.tenantId)
              statement.setString(2, state.status.name)
              statement.setString(3, state.updatedAt.toString())
              statement.setString(4, json.encodeToString(NettstayShadowModeState.serializer(), state))
              statement.executeUpdate()
            }
          }
        } catch (failure: SQLException) {
          // The row may have been inserted concurrently; retry the update before giving up.
          val recovered = db.withConnection { connection ->
            connection.prepareStatement(
              """
              UPDATE nettstay_shadow_state SET
                status = ?, updated_at = ?, state_json = ?
              WHERE tenant_id = ?
              """.trimIndent(),
            ).use { statement ->
              statement.setString(1, state.status.name)
              statement.setString(2, state.updatedAt.toString())
              statement.setString(3, json.encodeToString(NettstayShadowModeState.serializer(), state))
              statement.setString(4, state.tenantId)
              statement.executeUpdate()
            }
          }
          // If the retried update still matches no row, the insert's SQLException is rethrown
          // rather than the save being silently dropped.
          if (recovered == 0) throw failure
        }
      }
    }
  }

  /**
   * Insert that can be repeated safely. A second call with an equal record returns normally, while
   * a conflicting or unrelated failure is rethrown.
   */
  fun insertReadiness(record: ShadowReadinessRecord) = db.withConnection { connection ->
    val encoded = json.encodeToString(ShadowReadinessRecord.serializer(), record)
    try {
      connection.prepareStatement(
        """
        INSERT INTO nettstay_shadow_readiness(
          readiness_id, tenant_id, observe_cycle_id, snapshot_id, recorded_at,
          evidence_digest, readiness_json
        ) VALUES(?, ?, ?, ?, ?, ?, ?)
        """.trimIndent(),
      ).use { statement ->
        statement.setString(1, record.readinessId)
        statement.setString(2, record.tenantId)
        statement.setString(3, record.observeCycleId)
        statement.setString(4, record.snapshotId)
        statement.setString(5, record.recordedAt.toString())
        statement.setString(6, record.evidenceDigest)
        statement.setString(7, encoded)
        statement.executeUpdate()
      }
    } catch (failure: SQLException) {
      // A repeated insert of an identical record is accepted.
      val existing = loadReadiness(record.readinessId, record.tenantId)
      // existing is null when no row matches the id and tenant, for example when the failure was
      // not a duplicate. That null is never equal to record, so the failure propagates. A row that
      // decodes to a different record also rethrows. The comparison uses the record type's equals.
      if (existing != record) throw failure
    }
  }

  /**
   * Matches on both id and tenant, so a readinessId stored under another tenant yields null.
   */
  fun loadReadiness(readinessId: String, tenantId: String): ShadowReadinessRecord? =
    db.withConnection { connection ->
      connection.prepareStatement(
        "SELECT readiness_json FROM nettstay_shadow_readiness WHERE readiness_id = ? AND tenant_id = ?",
      ).use { statement ->
        statement.setString(1, readinessId)
        statement.setString(2, tenantId)
        statement.executeQuery().use { result ->
          if (!result.next()) return@withConnection null
          json.decodeFromString(ShadowReadinessRecord.serializer(), result.getString(1))
        }
      }
    }

  /**
   * Returns true only when this call inserted the run. It returns false when a row with the same
   * runId and tenantId already exists. Any other insert failure is rethrown.
   */
  fun reserveRun(run: NettstayShadowRun): Boolean = db.withConnection { connection ->
    try {
      connection.prepareStatement(
        """
        INSERT INTO nettstay_shadow_run(
          run_id, tenant_id, observe_cycle_id, snapshot_id, status, started_at,
          completed_at, correlation_id, run_json
        ) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent(),
      ).use { statement ->
        bindRun(statement, run)
        // executeUpdate gives the number of inserted rows. Only exactly one counts as reserved.
        statement.executeUpdate() == 1
      }
    } catch (failure: SQLException) {
      // An already existing run is reported as not reserved.
      val exists = connection.prepareStatement(
        "SELECT 1 FROM nettstay_shadow_run WHERE run_id = ? AND tenant_id = ?",
      ).use { statement ->
        statement.setString(1, run.runId)
        statement.setString(2, run.tenantId)
        statement.executeQuery().use { it.next() }
      }
      // No matching row means the insert failed for another reason, so the original exception is
      // surfaced.
      if (!exists) throw failure
      false
    }
  }

  /**
   * Compare-and-set on a run. The update applies only if the stored status and started_at still
   * equal those of current, and it returns false otherwise. Example: two workers both read a run
   * with status S and start time T. The first claim changes the row, so the second claim's WHERE
   * no longer matches, updates 0 rows and returns false. Other fields in run_json are not
   * compared.
   */
  fun claimRun(current: NettstayShadowRun, replacement: NettstayShadowRun): Boolean =
    db.withConnection { connection ->
      connection.prepareStatement(
        """
        UPDATE nettstay_shadow_run SET
          status = ?, started_at = ?, completed_at = ?, correlation_id = ?, run_json = ?
        WHERE run_id = ? AND tenant_id = ? AND status = ? AND started_at = ?
        """.trimIndent(),
      ).use { statement ->
        statement.setString(1, replacement.status.name)
        statement.setString(2, replacement.startedAt.toString())
        // A null completedAt binds SQL NULL, which clears the column.
        statement.setString(3, replacement.completedAt?.toString())
        statement.setString(4, replacement.correlationId)
        statement.setString(5, json.encodeToString(NettstayShadowRun.serializer(), replacement))
        statement.setString(6, current.runId)
        statement.setString(7, current.tenantId)
        statement.setString(8, current.status.name)
        // started_at is matched as text, so current.startedAt.toString() must equal the exact
        // string written by bindRun or by an earlier claim.
        statement.setString(9, current.startedAt.toString())
        statement.executeUpdate() == 1
      }
    }

  fun loadRun(runId: String, tenantId: String): NettstayShadowRun? = db.withConnection { connection ->
    connection.prepareStatement(
      "SELECT run_json FROM nettstay_shadow_run WHERE run_id = ? AND tenant_id = ?",
    ).use { statement ->
      statement.setString(1, runId)
      statement.setString(2, tenantId)
      statement.executeQuery().use { result ->
        if (!result.next()) return@withConnection null
        json.decodeFromString(NettstayShadowRun.serializer(), result.getString(1))
      }
    }
  }

  /**
   * Orders by the started_at text, which is written from startedAt.toString(). The first row of
   * that ordering is returned, or null when the tenant has no runs.
   */
  fun latestRun(tenantId: String): NettstayShadowRun? = db.withConnection { connection ->
    connection.prepareStatement(
      """
      SELECT run_json FROM nettstay_shadow_run
      WHERE tenant_id = ? ORDER BY started_at DESC
      """.trimIndent(),
    ).use { statement ->
      statement.setString(1, tenantId)
      // Caps the driver at one row, because only the newest run is read.
      statement.maxRows = 1
      statement.executeQuery().use { result ->
        if (!result.next()) return@withConnection null
        json.decodeFromString(NettstayShadowRun.serializer(), result.getString(1))
      }
    }
  }

  /**
   * Newest-first by the started_at text, returning at most limit runs.
   */
  fun listRuns(tenantId: String, limit: Int = 20): List<NettstayShadowRun> = db.withConnection { connection ->
    require(limit in 1..100) { "Shadow run limit must be between 1 and 100" }
    connection.prepareStatement(
      """
      SELECT run_json FROM nettstay_shadow_run
      WHERE tenant_id = ? ORDER BY started_at DESC
      """.trimIndent(),
    ).use { statement ->
      statement.setString(1, tenantId)
      // maxRows makes the driver drop rows beyond limit, so at most limit rows reach buildList.
      statement.maxRows = limit
      statement.executeQuery().use { result ->
        buildList {
          while (result.next()) add(
            json.decodeFromString(NettstayShadowRun.serializer(), result.getString(1)),
          )
        }
      }
    }
  }

  /**
   * Insert that can be repeated safely, like insertReadiness. Here the stored JSON text is
   * compared with this call's encoding instead of decoding and comparing objects.
   */
  fun insertProposal(proposal: NettstayShadowProposal) = db.withConnection { connection ->
    val encoded = json.encodeToString(NettstayShadowProposal.serializer(), proposal)
    try {
      connection.prepareStatement(
        """
        INSERT INTO nettstay_shadow_proposal(
          proposal_id, run_id, tenant_id, executive_id, created_at, proposal_json
        ) VALUES(?, ?, ?, ?, ?, ?)
        """.trimIndent(),
      ).use { statement ->
        statement.setString(1, proposal.proposalId)
        statement.setString(2, proposal.runId)
        statement.setString(3, proposal.tenantId)
        statement.setString(4, proposal.executiveId)
        statement.setString(5, proposal.createdAt.toString())
        statement.setString(6, encoded)
        statement.executeUpdate()
      }
    } catch (failure: SQLException) {
      // A repeated insert of an identical proposal is accepted.
      val existing = connection.prepareStatement(
        "SELECT proposal_json FROM nettstay_shadow_proposal WHERE proposal_id = ? AND tenant_id = ?",
      ).use { statement ->
        statement.setString(1, proposal.proposalId)
        statement.setString(2, proposal.tenantId)
        statement.executeQuery().use { result -> if (result.next()) result.getString(1) else null }
      }
      // A missing row gives null, and a row whose JSON text differs in any way, even just in field
      // order, fails the check. In both cases the original SQLException is rethrown.
      if (existing != encoded) throw failure
    }
  }

  /**
   * Returns the run's proposals ordered by executive_id, or an empty list when there are none.
   */
  fun proposalsForRun(runId: String, tenantId: String): List<NettstayShadowProposal> =
    db.withConnection { connection ->
      connection.prepareStatement(
        """
        SELECT proposal_json FROM nettstay_shadow_proposal
        WHERE run_id = ? AND tenant_id = ? ORDER BY executive_id
        """.trimIndent(),
      ).use { statement ->
        statement.setString(1, runId)
        statement.setString(2, tenantId)
        statement.executeQuery().use { result ->
          buildList {
            while (result.next()) add(
              json.decodeFromString(NettstayShadowProposal.serializer(), result.getString(1)),
            )
          }
        }
      }
    }

  /**
   * Unlike the other inserts, this one has no duplicate handling, so any SQLException reaches the
   * caller. It returns the driver's count of inserted rows. runId and tenantId come from the
   * arguments, not from the evaluation.
   */
  fun insertEvaluation(runId: String, tenantId: String, evaluation: ShadowProposalEvaluation): Int =
    db.withConnection { connection ->
      connection.prepareStatement(
        """
        INSERT INTO nettstay_shadow_evaluation(
          evaluation_id, run_id, proposal_id, tenant_id, measured_at, evaluation_json
        ) VALUES(?, ?, ?, ?, ?, ?)
        """.trimIndent(),
      ).use { statement ->
        statement.setString(1, evaluation.evaluationId)
        statement.setString(2, runId)
        statement.setString(3, evaluation.proposalId)
        statement.setString(4, tenantId)
        statement.setString(5, evaluation.measuredAt.toString())
        statement.setString(6, json.encodeToString(ShadowProposalEvaluation.serializer(), evaluation))
        statement.executeUpdate()
      }
    }

  /**
   * Evaluations come back in measured_at text order, which is written from measuredAt.toString().
   * A run with none yields an empty list.
   */
  fun evaluationsForRun(runId: String, tenantId: String): List<ShadowProposalEvaluation> =
    db.withConnection { connection ->
      connection.prepareStatement(
        """
        SELECT evaluation_json FROM nettstay_shadow_evaluation
        WHERE run_id = ? AND tenant_id = ? ORDER BY measured_at
        """.trimIndent(),
      ).use { statement ->
        statement.setString(1, runId)
        statement.setString(2, tenantId)
        statement.executeQuery().use { result ->
          buildList {
            while (result.next()) add(
              json.decodeFromString(ShadowProposalEvaluation.serializer(), result.getString(1)),
            )
          }
        }
      }
    }

  /**
   * Parameter indexes 1 to 9 follow the column order of reserveRun's INSERT. Adding or reordering
   * a column there means changing both places. completedAt binds SQL NULL when absent.
   */
  private fun bindRun(statement: PreparedStatement, run: NettstayShadowRun) {
    statement.setString(1, run.runId)
    statement.setString(2, run.tenantId)
    statement.setString(3, run.observeCycleId)
    statement.setString(4, run.snapshotId)
    statement.setString(5, run.status.name)
    statement.setString(6, run.startedAt.toString())
    statement.setString(7, run.completedAt?.toString())
    statement.setString(8, run.correlationId)
    statement.setString(9, json.encodeToString(NettstayShadowRun.serializer(), run))
  }
}
