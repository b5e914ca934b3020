/*
 * Stores the coordination records (objectives, assignments, dependencies, handoffs, approvals,
 * conflicts, escalations, decisions, cycles, contributions, priorities, risks, metrics, operating
 * states and events) in one table each. Each row holds a few plain columns for filtering and
 * ordering, plus the whole object as JSON; every read decodes that JSON, so the returned objects
 * come from the payload and not from the columns. Upserts pick SQL per `db.hostDialect`: `INSERT
 * OR REPLACE` on SQLite, or a `MERGE ... WITH (HOLDLOCK)` on the hosted T-SQL server. Each write
 * returns a fresh `Clock.System.now()` taken after the statement runs, which is not the
 * `created_at` text it stored. Only objectives are checked against a tenant id.
 */
package app.host.persistence

import app.shared.domain.ApprovalStatus
import app.shared.domain.CompanyMetric
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyOperatingState
import app.shared.domain.CompanyRisk
import app.shared.domain.CoordinationApproval
import app.shared.domain.DependencyStatus
import app.shared.domain.ExecutiveAssignment
import app.shared.domain.ExecutiveConflict
import app.shared.domain.ExecutiveCycle
import app.shared.domain.ExecutiveCycleContribution
import app.shared.domain.ExecutiveDecision
import app.shared.domain.ExecutiveDependency
import app.shared.domain.ExecutiveEscalation
import app.shared.domain.ExecutiveHandoff
import app.shared.domain.PortfolioPriority
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

/** Persists executive coordination objectives, assignments, cycles, and priorities. */
class CompanyCoordinationRepository(private val db: Database) {
    /**
     * `ignoreUnknownKeys` lets stored payloads that carry fields the current classes lack still
     * decode. `encodeDefaults` writes properties that hold default values into the stored JSON, so
     * every payload names every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Opens a database transaction only when the connection from `withConnection` is in
     * auto-commit mode. When auto-commit is already off, the block runs inline and joins the
     * transaction in progress, so nested calls such as `upsertObjective` inside another
     * `transaction` do not start a second one.
     */
    fun <T> transaction(block: () -> T): T = db.withConnection { c ->
        if (c.autoCommit) db.transaction { block() } else block()
    }

    /**
     * Runs the lookup, the ownership check and the write inside one `transaction` call. It chooses
     * INSERT for a new id and UPDATE for an existing one, and returns the time after the write.
     */
    fun upsertObjective(obj: CompanyObjective): Instant = transaction {
        db.withConnection { c ->
        val ts = Clock.System.now().toString()
        // `loadObjective` does not filter by tenant, so it finds the row whatever tenant owns it.
        // The check below is therefore the only thing that keeps one tenant from taking over
        // another's objective id.
        val existing = loadObjective(obj.objectiveId)
        // Example: the stored row has tenant "a" and `obj.tenantId` is "b". The call throws before
        // any SQL runs. A new id (`existing == null`) skips the check.
        if (existing != null && existing.tenantId != obj.tenantId) {
            throw IllegalStateException("objective tenant ownership conflict")
        }
        // Both statements list their placeholders in the same order, with `objective_id` last, so
        // one set of bindings serves both. In the UPDATE, parameter 9 feeds the WHERE clause.
        val sql = if (existing == null) {
            """INSERT INTO company_objective
               (title,lifecycle,priority,lead_executive,created_at,updated_at,objective_json,tenant_id,objective_id)
               VALUES(?,?,?,?,?,?,?,?,?)"""
        } else {
            """UPDATE company_objective SET title=?,lifecycle=?,priority=?,lead_executive=?,
               created_at=?,updated_at=?,objective_json=?,tenant_id=? WHERE objective_id=?"""
        }
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, obj.title)
            ps.setString(2, obj.lifecycleStage.name)
            ps.setString(3, obj.priority.name)
            ps.setString(4, obj.leadExecutive)
            // On an update, the creation time already stored wins over the caller's value. If the
            // row was first written with createdAt T1 and the caller now passes T2, the column
            // keeps T1, so the `created_at` ordering in the list methods stays stable across
            // edits.
            ps.setString(5, (existing?.createdAt ?: obj.createdAt).toString())
            // `updated_at` gets the clock reading taken at the start of this call. It is a string
            // form of the Instant, not the value this method returns.
            ps.setString(6, ts)
            ps.setString(7, json.encodeToString(obj))
            ps.setString(8, obj.tenantId)
            ps.setString(9, obj.objectiveId)
            // An insert or update must touch exactly one row. Any other count, such as zero rows
            // if the row is gone when the UPDATE runs, throws the same ownership-conflict message
            // out of the transaction block.
            if (ps.executeUpdate() != 1) {
                throw IllegalStateException("objective tenant ownership conflict")
            }
        }
        // Taken after the statement, so this returned Instant is never earlier than the stored
        // `updated_at` text.
        Clock.System.now()
        }
    }

    /**
     * Returns null when no row has that id. No tenant is checked, so callers that act for one
     * tenant should use `loadObjectiveForTenant`.
     */
    fun loadObjective(objectiveId: String): CompanyObjective? = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM company_objective WHERE objective_id = ?").use { ps ->
            ps.setString(1, objectiveId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString<CompanyObjective>(rs.getString("objective_json")) else null
            }
        }
    }

    /**
     * Lists every tenant's objectives, ordered by the stored `created_at` text column.
     */
    fun listObjectives(): List<CompanyObjective> = db.withConnection { c ->
        c.prepareStatement("SELECT objective_json FROM company_objective ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString<CompanyObjective>(rs.getString("objective_json")))
                }
            }
        }
    }

    /**
     * Tenant-scoped lookup with two checks. The SQL matches `tenant_id` in the column, and
     * `decodeForTenant` then demands that the JSON payload names the same tenant. A blank tenant
     * id fails through `require` with IllegalArgumentException before any query runs.
     */
    fun loadObjectiveForTenant(objectiveId: String, tenantId: String): CompanyObjective? =
        db.withConnection { c ->
            require(tenantId.isNotBlank()) { "objective tenant id is blank" }
            c.prepareStatement(
                "SELECT objective_json FROM company_objective WHERE objective_id = ? AND tenant_id = ?",
            ).use { ps ->
                ps.setString(1, objectiveId)
                ps.setString(2, tenantId)
                // A missing row, or a row owned by another tenant, gives null here rather than an
                // error. Only a column-versus-payload mismatch throws.
                ps.executeQuery().use { rs ->
                    if (rs.next()) decodeForTenant(rs.getString("objective_json"), tenantId) else null
                }
            }
        }

    /**
     * Same two checks as `loadObjectiveForTenant`, applied to every row. A single row whose
     * payload names another tenant makes the whole call throw instead of returning a partial list.
     */
    fun listObjectivesForTenant(tenantId: String): List<CompanyObjective> = db.withConnection { c ->
        require(tenantId.isNotBlank()) { "objective tenant id is blank" }
        c.prepareStatement(
            "SELECT objective_json FROM company_objective WHERE tenant_id = ? ORDER BY created_at",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(decodeForTenant(rs.getString("objective_json"), tenantId))
                }
            }
        }
    }

    /**
     * Guards against a `tenant_id` column and a JSON `tenantId` that disagree. Example: the column
     * says "t1" but the payload says "t2". The query for "t1" finds the row, and this method
     * throws IllegalStateException instead of handing back an object that claims tenant "t2".
     */
    private fun decodeForTenant(payload: String, tenantId: String): CompanyObjective {
        val objective = json.decodeFromString<CompanyObjective>(payload)
        if (objective.tenantId != tenantId) {
            throw IllegalStateException("objective tenant metadata does not match storage")
        }
        return objective
    }

    /**
     * Counts rows across all tenants. The 0 fallback covers a result set that returns no row.
     */
    fun objectiveCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM company_objective").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Upsert keyed on `assignment_id`, with no transaction wrapper and no tenant check.
     * `created_at` is set to the current time on every call, so after an update the assignment
     * moves to the end of `listAssignments`' ordering. Unlike `upsertObjective`, it does not check
     * the update count.
     */
    fun upsertAssignment(assignment: ExecutiveAssignment): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        // As an expression, this `when` has to cover every `Dialect` value. A new dialect
        // therefore stops compiling until each upsert here gets its own SQL.
        val sql = when (db.hostDialect) {
            // On SQLite, INSERT OR REPLACE deletes any row with a conflicting key and then inserts
            // the new one.
            Dialect.SQLITE -> """
                INSERT OR REPLACE INTO executive_assignment(
                  assignment_id, objective_id, executive_id, status, created_at, assignment_json)
                VALUES(?,?,?,?,?,?)"""
            // HOLDLOCK keeps the key range locked for the whole MERGE. This stops two concurrent
            // calls with the same new id from both taking the NOT MATCHED branch.
            Dialect.HOSTED_TSQL -> """
                MERGE INTO executive_assignment WITH (HOLDLOCK) AS target
                USING (VALUES (?,?,?,?,?,?)) AS source(
                  assignment_id, objective_id, executive_id, status, created_at, assignment_json
                )
                ON target.assignment_id = source.assignment_id
                WHEN MATCHED THEN UPDATE SET
                  objective_id = source.objective_id, executive_id = source.executive_id,
                  status = source.status, created_at = source.created_at,
                  assignment_json = source.assignment_json
                WHEN NOT MATCHED THEN INSERT (
                  assignment_id, objective_id, executive_id, status, created_at, assignment_json
                ) VALUES (
                  source.assignment_id, source.objective_id, source.executive_id,
                  source.status, source.created_at, source.assignment_json
                );"""
        }
        // The six bindings follow the column order that both SQL forms declare. Reordering one SQL
        // form without the other would put values in the wrong columns.
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, assignment.assignmentId)
            ps.setString(2, assignment.objectiveId)
            ps.setString(3, assignment.executiveId)
            ps.setString(4, assignment.status.name)
            ps.setString(5, ts)
            ps.setString(6, json.encodeToString(assignment))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Decodes each stored payload. The status in the JSON is what callers see, not the `status`
     * column.
     */
    fun listAssignments(): List<ExecutiveAssignment> = db.withConnection { c ->
        c.prepareStatement("SELECT assignment_json FROM executive_assignment ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<ExecutiveAssignment>(rs.getString("assignment_json"))) }
            }
        }
    }

    /**
     * No ORDER BY, so the database decides the row order.
     */
    fun listAssignmentsForObjective(objectiveId: String): List<ExecutiveAssignment> = db.withConnection { c ->
        c.prepareStatement("SELECT assignment_json FROM executive_assignment WHERE objective_id = ?").use { ps ->
            ps.setString(1, objectiveId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<ExecutiveAssignment>(rs.getString("assignment_json"))) }
            }
        }
    }

    /**
     * Plain INSERT with no existence check, unlike the upsert methods. Status changes after
     * creation go through `updateDependencyStatus`, which rewrites the column and the payload
     * together.
     */
    fun insertDependency(dep: ExecutiveDependency): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO executive_dependency(
                 dependency_id, objective_id, from_executive, to_executive, status, created_at, dependency_json)
               VALUES(?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, dep.dependencyId)
            ps.setString(2, dep.objectiveId)
            ps.setString(3, dep.fromExecutiveId)
            ps.setString(4, dep.toExecutiveId)
            ps.setString(5, dep.status.name)
            // `created_at` is the repository's clock reading, not a field taken from `dep`.
            ps.setString(6, ts)
            ps.setString(7, json.encodeToString(dep))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    fun listDependencies(): List<ExecutiveDependency> = db.withConnection { c ->
        c.prepareStatement("SELECT dependency_json FROM executive_dependency ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<ExecutiveDependency>(rs.getString("dependency_json"))) }
            }
        }
    }

    /**
     * Filters on the `objective_id` column. As with the other per-objective queries, the row order
     * is left to the database.
     */
    fun listDependenciesForObjective(objectiveId: String): List<ExecutiveDependency> = db.withConnection { c ->
        c.prepareStatement("SELECT dependency_json FROM executive_dependency WHERE objective_id = ?").use { ps ->
            ps.setString(1, objectiveId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<ExecutiveDependency>(rs.getString("dependency_json"))) }
            }
        }
    }

    /**
     * The status column and the status inside the dependency_json payload change together, so
     * listDependencies, which decodes from that JSON, sees the new status. An
     * unknown id updates nothing and does not fail.
     */
    fun updateDependencyStatus(dependencyId: String, status: DependencyStatus) {
        // Wraps the read and the rewrite in `transaction`, so when no transaction is open they run
        // in the same one.
        transaction {
        db.withConnection { c ->
            val current = c.prepareStatement(
                "SELECT dependency_json FROM executive_dependency WHERE dependency_id = ?",
            ).use { ps ->
                ps.setString(1, dependencyId)
                ps.executeQuery().use { rs ->
                    if (rs.next()) json.decodeFromString<ExecutiveDependency>(rs.getString("dependency_json")) else null
                }
            }
            // No matching row leaves `current` null, and nothing is written.
            if (current != null) {
                c.prepareStatement(
                    "UPDATE executive_dependency SET status = ?, dependency_json = ? WHERE dependency_id = ?",
                ).use { ps ->
                    ps.setString(1, status.name)
                    // Every field except status comes from the stored payload, so the new JSON
                    // keeps whatever was last saved.
                    ps.setString(2, json.encodeToString(current.copy(status = status)))
                    ps.setString(3, dependencyId)
                    ps.executeUpdate()
                }
            }
        }
        }
    }

    /**
     * Append-only insert, like `insertDependency`. There is no update path for handoffs in this
     * repository.
     */
    fun insertHandoff(handoff: ExecutiveHandoff): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO executive_handoff(
                 handoff_id, objective_id, from_executive, to_executive, status, created_at, handoff_json)
               VALUES(?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, handoff.handoffId)
            ps.setString(2, handoff.objectiveId)
            ps.setString(3, handoff.fromExecutiveId)
            ps.setString(4, handoff.toExecutiveId)
            ps.setString(5, handoff.status.name)
            ps.setString(6, ts)
            ps.setString(7, json.encodeToString(handoff))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    fun listHandoffs(): List<ExecutiveHandoff> = db.withConnection { c ->
        c.prepareStatement("SELECT handoff_json FROM executive_handoff ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<ExecutiveHandoff>(rs.getString("handoff_json"))) }
            }
        }
    }

    /**
     * Stores both executive ids as columns alongside the payload. The approval's status is written
     * once here and has no update method in this class.
     */
    fun insertApproval(approval: CoordinationApproval): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO coordination_approval(
                 approval_id, objective_id, requesting_executive, approver_executive, status, created_at, approval_json)
               VALUES(?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, approval.approvalId)
            ps.setString(2, approval.objectiveId)
            ps.setString(3, approval.requestingExecutiveId)
            ps.setString(4, approval.approverExecutiveId)
            ps.setString(5, approval.status.name)
            ps.setString(6, ts)
            ps.setString(7, json.encodeToString(approval))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Every approval, ordered by `created_at`. `listPendingApprovals` builds on this result.
     */
    fun listApprovals(): List<CoordinationApproval> = db.withConnection { c ->
        c.prepareStatement("SELECT approval_json FROM coordination_approval ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<CoordinationApproval>(rs.getString("approval_json"))) }
            }
        }
    }

    /**
     * Filters in memory after decoding every approval, using the status inside the JSON rather
     * than a SQL condition on the `status` column. The cost grows with the total number of
     * approvals, not just the pending ones.
     */
    fun listPendingApprovals(): List<CoordinationApproval> =
        listApprovals().filter { it.status == ApprovalStatus.PENDING }

    /**
     * Append-only insert. `domain` is stored as a column but no method here queries by it.
     */
    fun insertConflict(conflict: ExecutiveConflict): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO executive_conflict(
                 conflict_id, objective_id, domain, status, created_at, conflict_json)
               VALUES(?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, conflict.conflictId)
            ps.setString(2, conflict.objectiveId)
            ps.setString(3, conflict.domain)
            ps.setString(4, conflict.status.name)
            ps.setString(5, ts)
            ps.setString(6, json.encodeToString(conflict))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    fun listConflicts(): List<ExecutiveConflict> = db.withConnection { c ->
        c.prepareStatement("SELECT conflict_json FROM executive_conflict ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<ExecutiveConflict>(rs.getString("conflict_json"))) }
            }
        }
    }

    /**
     * Append-only insert, following the same column-plus-payload pattern as the other inserts.
     */
    fun insertEscalation(escalation: ExecutiveEscalation): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO executive_escalation(
                 escalation_id, objective_id, escalating_executive, status, created_at, escalation_json)
               VALUES(?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, escalation.escalationId)
            ps.setString(2, escalation.objectiveId)
            ps.setString(3, escalation.escalatingExecutiveId)
            ps.setString(4, escalation.status.name)
            ps.setString(5, ts)
            ps.setString(6, json.encodeToString(escalation))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    fun listEscalations(): List<ExecutiveEscalation> = db.withConnection { c ->
        c.prepareStatement("SELECT escalation_json FROM executive_escalation ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<ExecutiveEscalation>(rs.getString("escalation_json"))) }
            }
        }
    }

    /**
     * `type` and `outcome` are stored by enum name. Decoding still reads only `decision_json`.
     */
    fun insertDecision(decision: ExecutiveDecision): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO executive_decision(
                 decision_id, objective_id, type, outcome, decided_by, created_at, decision_json)
               VALUES(?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, decision.decisionId)
            ps.setString(2, decision.objectiveId)
            ps.setString(3, decision.type.name)
            ps.setString(4, decision.outcome.name)
            ps.setString(5, decision.decidedBy)
            ps.setString(6, ts)
            ps.setString(7, json.encodeToString(decision))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    fun listDecisions(): List<ExecutiveDecision> = db.withConnection { c ->
        c.prepareStatement("SELECT decision_json FROM executive_decision ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<ExecutiveDecision>(rs.getString("decision_json"))) }
            }
        }
    }

    /**
     * Upsert keyed on `cycle_id`, with the same dialect split as `upsertAssignment`. `created_at`
     * is reset to now on every call, so an updated cycle moves to the end of `listCycles`.
     */
    fun upsertCycle(cycle: ExecutiveCycle): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        val sql = when (db.hostDialect) {
            Dialect.SQLITE -> """
                INSERT OR REPLACE INTO executive_cycle(
                     cycle_id, type, status, created_at, cycle_json)
                   VALUES(?,?,?,?,?)"""
            Dialect.HOSTED_TSQL -> """
                MERGE INTO executive_cycle WITH (HOLDLOCK) AS target
                   USING (VALUES (?,?,?,?,?)) AS source(cycle_id, type, status, created_at, cycle_json)
                   ON target.cycle_id = source.cycle_id
                   WHEN MATCHED THEN UPDATE SET
                     type = source.type, status = source.status,
                     created_at = source.created_at, cycle_json = source.cycle_json
                   WHEN NOT MATCHED THEN INSERT (cycle_id, type, status, created_at, cycle_json)
                     VALUES (source.cycle_id, source.type, source.status, source.created_at, source.cycle_json);"""
        }
        // The five bindings follow the column order shared by the SQLite and MERGE forms.
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, cycle.cycleId)
            ps.setString(2, cycle.type.name)
            ps.setString(3, cycle.status.name)
            ps.setString(4, ts)
            ps.setString(5, json.encodeToString(cycle))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns null when the id is unknown.
     */
    fun loadCycle(cycleId: String): ExecutiveCycle? = db.withConnection { c ->
        c.prepareStatement("SELECT cycle_json FROM executive_cycle WHERE cycle_id = ?").use { ps ->
            ps.setString(1, cycleId)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString<ExecutiveCycle>(rs.getString("cycle_json")) else null
            }
        }
    }

    fun listCycles(): List<ExecutiveCycle> = db.withConnection { c ->
        c.prepareStatement("SELECT cycle_json FROM executive_cycle ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<ExecutiveCycle>(rs.getString("cycle_json"))) }
            }
        }
    }

    /**
     * Contributions are append-only and are linked to a cycle only by the `cycle_id` column.
     */
    fun insertCycleContribution(contribution: ExecutiveCycleContribution): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO executive_cycle_contribution(
                 contribution_id, cycle_id, executive_id, created_at, contribution_json)
               VALUES(?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, contribution.contributionId)
            ps.setString(2, contribution.cycleId)
            ps.setString(3, contribution.executiveId)
            ps.setString(4, ts)
            ps.setString(5, json.encodeToString(contribution))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Returns every contribution for the cycle, with no ORDER BY, so the database decides the
     * order.
     */
    fun listCycleContributions(cycleId: String): List<ExecutiveCycleContribution> = db.withConnection { c ->
        c.prepareStatement("SELECT contribution_json FROM executive_cycle_contribution WHERE cycle_id = ?").use { ps ->
            ps.setString(1, cycleId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString<ExecutiveCycleContribution>(rs.getString("contribution_json")))
                }
            }
        }
    }

    /**
     * Upsert keyed on `priority_id`. `rank` is bound as an integer so that `listPriorities` sorts
     * numerically.
     */
    fun upsertPriority(priority: PortfolioPriority): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        val sql = when (db.hostDialect) {
            Dialect.SQLITE -> """
                INSERT OR REPLACE INTO portfolio_priority(
                     priority_id, objective_id, rank, created_at, priority_json)
                   VALUES(?,?,?,?,?)"""
            Dialect.HOSTED_TSQL -> """
                MERGE INTO portfolio_priority WITH (HOLDLOCK) AS target
                   USING (VALUES (?,?,?,?,?)) AS source(priority_id, objective_id, rank, created_at, priority_json)
                   ON target.priority_id = source.priority_id
                   WHEN MATCHED THEN UPDATE SET
                     objective_id = source.objective_id, rank = source.rank,
                     created_at = source.created_at, priority_json = source.priority_json
                   WHEN NOT MATCHED THEN INSERT (priority_id, objective_id, rank, created_at, priority_json)
                     VALUES (source.priority_id, source.objective_id, source.rank, source.created_at, source.priority_json);"""
        }
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, priority.priorityId)
            ps.setString(2, priority.objectiveId)
            // Sets the column copy of `rank` used for ordering. The payload holds the same value
            // from `priority`.
            ps.setInt(3, priority.rank)
            ps.setString(4, ts)
            ps.setString(5, json.encodeToString(priority))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Ordered by the `rank` column, lowest first. The order among rows that share a rank is not
     * fixed by this query.
     */
    fun listPriorities(): List<PortfolioPriority> = db.withConnection { c ->
        c.prepareStatement("SELECT priority_json FROM portfolio_priority ORDER BY rank").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<PortfolioPriority>(rs.getString("priority_json"))) }
            }
        }
    }

    /**
     * Append-only insert. `severity` and `status` are stored by enum name for querying, while
     * reads use `risk_json`.
     */
    fun insertCompanyRisk(risk: CompanyRisk): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO company_risk(
                 risk_id, title, severity, status, owner, created_at, risk_json)
               VALUES(?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, risk.riskId)
            ps.setString(2, risk.title)
            ps.setString(3, risk.severity.name)
            ps.setString(4, risk.status.name)
            ps.setString(5, risk.owner)
            ps.setString(6, ts)
            ps.setString(7, json.encodeToString(risk))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    fun listCompanyRisks(): List<CompanyRisk> = db.withConnection { c ->
        c.prepareStatement("SELECT risk_json FROM company_risk ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<CompanyRisk>(rs.getString("risk_json"))) }
            }
        }
    }

    /**
     * Upsert keyed on `metric_id`, using the same dialect split and `created_at` reset as the
     * other upserts.
     */
    fun upsertMetric(metric: CompanyMetric): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        val sql = when (db.hostDialect) {
            Dialect.SQLITE -> """
                INSERT OR REPLACE INTO company_metric(
                     metric_id, name, owner, created_at, metric_json)
                   VALUES(?,?,?,?,?)"""
            Dialect.HOSTED_TSQL -> """
                MERGE INTO company_metric WITH (HOLDLOCK) AS target
                   USING (VALUES (?,?,?,?,?)) AS source(metric_id, name, owner, created_at, metric_json)
                   ON target.metric_id = source.metric_id
                   WHEN MATCHED THEN UPDATE SET
                     name = source.name, owner = source.owner,
                     created_at = source.created_at, metric_json = source.metric_json
                   WHEN NOT MATCHED THEN INSERT (metric_id, name, owner, created_at, metric_json)
                     VALUES (source.metric_id, source.name, source.owner, source.created_at, source.metric_json);"""
        }
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, metric.metricId)
            ps.setString(2, metric.name)
            ps.setString(3, metric.owner)
            ps.setString(4, ts)
            ps.setString(5, json.encodeToString(metric))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    fun listMetrics(): List<CompanyMetric> = db.withConnection { c ->
        c.prepareStatement("SELECT metric_json FROM company_metric ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(json.decodeFromString<CompanyMetric>(rs.getString("metric_json"))) }
            }
        }
    }

    /**
     * Every call adds a new row and nothing is replaced, so old states are kept. The `version`
     * column is stored but does not drive `latestOperatingState`.
     */
    fun insertOperatingState(state: CompanyOperatingState): Instant = db.withConnection { c ->
        val ts = Clock.System.now().toString()
        c.prepareStatement(
            """INSERT INTO company_operating_state(
                 state_id, version, created_at, state_json)
               VALUES(?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, state.stateId)
            ps.setInt(2, state.version)
            ps.setString(3, ts)
            ps.setString(4, json.encodeToString(state))
            ps.executeUpdate()
        }
        Clock.System.now()
    }

    /**
     * Picks the newest row by `created_at`, not by `version`. `maxRows = 1` caps the driver at one
     * row without dialect-specific LIMIT or TOP syntax. Rows with equal `created_at` text have no
     * fixed winner.
     */
    fun latestOperatingState(): CompanyOperatingState? = db.withConnection { c ->
        c.prepareStatement("SELECT state_json FROM company_operating_state ORDER BY created_at DESC").use { ps ->
            ps.maxRows = 1
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString<CompanyOperatingState>(rs.getString("state_json")) else null
            }
        }
    }

    /**
     * Logs an event with a random UUID as its id, so repeated identical calls make separate rows.
     * `payloadJson` is stored as given, without parsing or validation.
     */
    fun insertEvent(eventType: String, executiveId: String, objectiveId: String?, payloadJson: String): Instant =
        db.withConnection { c ->
            val ts = Clock.System.now().toString()
            val eventId = UUID.randomUUID().toString()
            c.prepareStatement(
                """INSERT INTO coordination_event(
                 event_id, event_type, executive_id, objective_id, created_at, payload_json)
               VALUES(?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, eventId)
                ps.setString(2, eventType)
                ps.setString(3, executiveId)
                // `objectiveId` may be null for events that are not tied to an objective.
                ps.setString(4, objectiveId)
                ps.setString(5, ts)
                ps.setString(6, payloadJson)
                ps.executeUpdate()
            }
            Clock.System.now()
        }

    /**
     * Counts every stored event.
     */
    fun eventCount(): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) FROM coordination_event").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Each Triple is (event_id, event_type, executive_id), in that order. The objective id and
     * payload are not read.
     */
    fun listEvents(): List<Triple<String, String, String>> = db.withConnection { c ->
        c.prepareStatement("SELECT event_id, event_type, executive_id FROM coordination_event ORDER BY created_at").use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(Triple(rs.getString(1), rs.getString(2), rs.getString(3))) }
            }
        }
    }
}
