/*
 * Stores benchmark definitions, cases, runs and assessments in a database through
 * `Database.withConnection`, one table per type. Each insert writes a few key columns for lookup,
 * plus the whole object encoded as JSON with the shared `json` instance. Each load selects only
 * that JSON column and decodes it back, so the stored JSON, not the key columns, is what callers
 * get. Loads by id are scoped by tenant and return null when no row matches. Inserts and the
 * update return the JDBC affected-row count.
 */
package app.host.persistence

import app.shared.domain.BenchmarkAssessment
import app.shared.domain.BenchmarkCase
import app.shared.domain.BenchmarkDefinition
import app.shared.domain.BenchmarkRun

import kotlinx.serialization.json.Json

class BenchmarkRepository(private val db: Database) {
    /**
     * `encodeDefaults` writes properties that still hold their default values into the stored
     * JSON. `ignoreUnknownKeys` lets rows whose JSON has keys absent from the current domain
     * classes still decode instead of throwing.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Returns the `executeUpdate` count, which is 1 for a successful single-row insert. The same
     * object is written twice: `name`, `version` and `createdAt` as columns, and the full
     * definition in `definition_json`.
     */
    fun insertDefinition(definition: BenchmarkDefinition): Int = db.withConnection { c ->
        c.prepareStatement(
            """
            INSERT INTO benchmark_definition(definition_id, tenant_id, name, version, created_at,
                           definition_json) VALUES(?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, definition.definitionId)
            ps.setString(2, definition.tenantId)
            ps.setString(3, definition.name)
            ps.setInt(4, definition.version)
            // `createdAt` is stored as its `toString()` text, not as a SQL timestamp type.
            ps.setString(5, definition.createdAt.toString())
            ps.setString(6, json.encodeToString(BenchmarkDefinition.serializer(), definition))
            ps.executeUpdate()
        }
    }

    /**
     * Matches on both tenant and definition id, so an id belonging to another tenant yields null
     * just like a missing one. Only the first result row is read.
     */
    fun loadDefinition(tenantId: String, definitionId: String): BenchmarkDefinition? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT definition_json FROM benchmark_definition " +
                    "WHERE tenant_id = ? AND definition_id = ?",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, definitionId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) null else json.decodeFromString(
                        BenchmarkDefinition.serializer(),
                        rs.getString(1),
                    )
                }
            }
        }

    /**
     * Follows the same pattern as `insertDefinition`, with `definitionId` stored as its own column
     * next to the case JSON.
     */
    fun insertCase(case: BenchmarkCase): Int = db.withConnection { c ->
        c.prepareStatement(
            """
            INSERT INTO benchmark_case(case_id, definition_id, tenant_id, version, created_at,
                           case_json) VALUES(?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, case.caseId)
            ps.setString(2, case.definitionId)
            ps.setString(3, case.tenantId)
            ps.setInt(4, case.version)
            ps.setString(5, case.createdAt.toString())
            ps.setString(6, json.encodeToString(BenchmarkCase.serializer(), case))
            ps.executeUpdate()
        }
    }

    fun loadCase(tenantId: String, caseId: String): BenchmarkCase? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT case_json FROM benchmark_case WHERE tenant_id = ? AND case_id = ?",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, caseId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) null else json.decodeFromString(BenchmarkCase.serializer(), rs.getString(1))
                }
            }
        }

    /**
     * `started_at` is written only here; `updateRun` later changes `status` and `run_json` but
     * leaves this column as inserted.
     */
    fun insertRun(run: BenchmarkRun): Int = db.withConnection { c ->
        c.prepareStatement(
            """
            INSERT INTO benchmark_run(run_id, definition_id, tenant_id, status, started_at,
                           run_json) VALUES(?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, run.runId)
            ps.setString(2, run.definitionId)
            ps.setString(3, run.tenantId)
            // Stores the enum constant's `name`, so renaming a constant changes the column value
            // written for new rows.
            ps.setString(4, run.status.name)
            ps.setString(5, run.startedAt.toString())
            ps.setString(6, json.encodeToString(BenchmarkRun.serializer(), run))
            ps.executeUpdate()
        }
    }

    /**
     * Returns 0 when no row has this tenant and run id. In that case nothing is written and no
     * exception is raised, so callers must check the count to detect a missing run.
     */
    fun updateRun(run: BenchmarkRun): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE benchmark_run SET status = ?, run_json = ? " +
                "WHERE tenant_id = ? AND run_id = ?",
        ).use { ps ->
            ps.setString(1, run.status.name)
            ps.setString(2, json.encodeToString(BenchmarkRun.serializer(), run))
            ps.setString(3, run.tenantId)
            ps.setString(4, run.runId)
            ps.executeUpdate()
        }
    }

    /**
     * The returned run reflects the last `insertRun` or `updateRun` JSON. `status` is read from
     * that JSON, not from the separate column.
     */
    fun loadRun(tenantId: String, runId: String): BenchmarkRun? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT run_json FROM benchmark_run WHERE tenant_id = ? AND run_id = ?",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, runId)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) null else json.decodeFromString(BenchmarkRun.serializer(), rs.getString(1))
                }
            }
        }

    /**
     * Assessment rows carry no tenant column; they link to a run and a case by id.
     */
    fun insertAssessment(assessment: BenchmarkAssessment): Int = db.withConnection { c ->
        c.prepareStatement(
            """
            INSERT INTO benchmark_assessment(assessment_id, run_id, case_id, reviewer_id,
                           assessed_at, assessment_json) VALUES(?, ?, ?, ?, ?, ?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, assessment.assessmentId)
            ps.setString(2, assessment.runId)
            ps.setString(3, assessment.caseId)
            ps.setString(4, assessment.reviewerId)
            ps.setString(5, assessment.assessedAt.toString())
            ps.setString(6, json.encodeToString(BenchmarkAssessment.serializer(), assessment))
            ps.executeUpdate()
        }
    }

    /**
     * Returns an empty list when the run has no assessments. Rows are ordered by the `assessed_at`
     * text that `insertAssessment` wrote from `toString()`.
     */
    fun loadAssessments(runId: String): List<BenchmarkAssessment> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT assessment_json FROM benchmark_assessment " +
                "WHERE run_id = ? ORDER BY assessed_at ASC",
        ).use { ps ->
            ps.setString(1, runId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // Decodes every matching row in result order, so the list order is the SQL
                        // `ORDER BY` order.
                        add(json.decodeFromString(BenchmarkAssessment.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }
}
