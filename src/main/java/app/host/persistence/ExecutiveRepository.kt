/*
 * Keeps each executive record as a JSON body in a table of its own kind, with the lookup columns
 * copied out of the record when it is written. Every write goes through the private insert helper,
 * which appends the current time as recorded_at, except for the instance upsert and the work-item
 * update. Every read goes through the private list helper, which binds string parameters and
 * decodes the first selected column of each row with the shared Json instance. Tenant-scoped reads
 * filter either through company_objective links or through a work item's tenant_reference column.
 */
package app.host.persistence

import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveEvidence
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveObjective
import app.shared.domain.Id
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemStatus
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Executive runtime records: instances, objectives, work items, evidence and the audit trail.
 * Each row keeps the record as JSON next to the columns it is looked up by; recorded_at is the
 * write time and gives the order. Tenant views go through company_objective, whose tenant owns
 * the objective an executive works on.
 */
class ExecutiveRepository(val database: Database) {
    /**
     * ignoreUnknownKeys lets stored JSON that carries fields these classes lack still decode.
     * encodeDefaults writes properties that hold their default values, so each stored body has
     * every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // ── Instances ───────────────────────────────────────────────────────────

    fun upsertInstance(instance: ExecutiveInstance) = database.transaction { c ->
        val body = json.encodeToString(ExecutiveInstance.serializer(), instance)
        // One timestamp serves both branches, so the update and the insert would record the same
        // updated_at.
        val now = Clock.System.now().toString()
        // The UPDATE runs first, and its row count decides whether an insert is needed. Both
        // statements sit in one transaction, so they commit together.
        val updated = c.prepareStatement("UPDATE executive_instance SET status = ?, instance_json = ?, updated_at = ? WHERE id = ?").use { ps ->
            ps.setString(1, instance.status.name); ps.setString(2, body); ps.setString(3, now); ps.setString(4, instance.id)
            ps.executeUpdate()
        }
        // A count of 0 means no row has this id yet. For example, the first upsert of instance
        // "e1" updates nothing and then inserts it.
        if (updated == 0) {
            // The INSERT binds columns in a different order from the UPDATE above: id comes first
            // here and last there.
            c.prepareStatement("INSERT INTO executive_instance(id, status, instance_json, updated_at) VALUES(?,?,?,?)").use { ps ->
                ps.setString(1, instance.id); ps.setString(2, instance.status.name); ps.setString(3, body); ps.setString(4, now)
                ps.executeUpdate()
            }
        }
    }

    /**
     * list returns every matching row, so firstOrNull gives null when none matches and the first
     * returned row otherwise.
     */
    fun loadInstance(executiveId: String): ExecutiveInstance? =
        list("SELECT instance_json FROM executive_instance WHERE id = ?", listOf(executiveId), ExecutiveInstance.serializer()).firstOrNull()

    /**
     * Sorting by id gives the same order on each call, since no other ordering is stored for
     * instances.
     */
    fun loadAllInstances(): List<ExecutiveInstance> =
        list("SELECT instance_json FROM executive_instance ORDER BY id", emptyList(), ExecutiveInstance.serializer())

    // ── Objectives ──────────────────────────────────────────────────────────

    fun insertObjective(objective: ExecutiveObjective) = insert(
        "INSERT INTO executive_objective(id, executive_id, status, objective_json, recorded_at) VALUES(?,?,?,?,?)",
        listOf(objective.id, objective.executiveId, objective.status.name, json.encodeToString(ExecutiveObjective.serializer(), objective)),
    )

    /**
     * Rows come in recorded_at order, and id breaks ties between rows written with the same
     * timestamp.
     */
    fun loadObjectives(executiveId: String): List<ExecutiveObjective> = list(
        "SELECT objective_json FROM executive_objective WHERE executive_id = ? ORDER BY recorded_at, id",
        listOf(executiveId), ExecutiveObjective.serializer(),
    )

    /**
     * EXISTS keeps an objective once however many company_objective rows link it to the tenant,
     * whereas a join would repeat it once per link.
     */
    fun loadObjectivesForTenant(executiveId: String, tenantId: String): List<ExecutiveObjective> = list(
        "SELECT o.objective_json FROM executive_objective o WHERE o.executive_id = ? " +
            "AND EXISTS (SELECT 1 FROM company_objective co WHERE co.objective_id = o.id AND co.tenant_id = ?) ORDER BY o.recorded_at, o.id",
        listOf(executiveId, tenantId), ExecutiveObjective.serializer(),
    )

    // ── Work items ──────────────────────────────────────────────────────────

    fun insertWorkItem(workItem: WorkItem) = insert(
        "INSERT INTO executive_work_item(id, executive_id, objective_id, status, tenant_reference, work_item_json, recorded_at) VALUES(?,?,?,?,?,?,?)",
        listOf(
            workItem.id.value, workItem.executiveId, workItem.objectiveId, workItem.status.name,
            workItem.tenantReference, json.encodeToString(WorkItem.serializer(), workItem),
        ),
    )

    /** Rewrites a stored work item's status and record; returns the rows changed (0 when unknown). */
    fun updateWorkItem(workItem: WorkItem): Int = database.withConnection { c ->
        c.prepareStatement("UPDATE executive_work_item SET status = ?, work_item_json = ? WHERE id = ?").use { ps ->
            ps.setString(1, workItem.status.name)
            // The whole record is re-encoded, but executive_id, objective_id and tenant_reference
            // are not rewritten, so those lookup columns keep the values they had at insert time.
            ps.setString(2, json.encodeToString(WorkItem.serializer(), workItem))
            // The id column holds Id.value, the same string insertWorkItem bound.
            ps.setString(3, workItem.id.value)
            // Returns the count of matched rows, so a caller can tell an unknown id (0) apart from
            // a stored one.
            ps.executeUpdate()
        }
    }

    /**
     * The lookup key is the wrapped Id's value, matching how insertWorkItem stored it.
     */
    fun loadWorkItem(workItemId: Id): WorkItem? =
        list("SELECT work_item_json FROM executive_work_item WHERE id = ?", listOf(workItemId.value), WorkItem.serializer()).firstOrNull()

    /**
     * Every status is included; only the objective filters.
     */
    fun listWorkItemsForObjective(objectiveId: String): List<WorkItem> = list(
        "SELECT work_item_json FROM executive_work_item WHERE objective_id = ? ORDER BY recorded_at, id",
        listOf(objectiveId), WorkItem.serializer(),
    )

    /**
     * Status is compared by enum name, the same form insert and update write, so only items stored
     * as QUEUED are returned.
     */
    fun loadQueuedWorkItems(executiveId: String): List<WorkItem> = list(
        "SELECT work_item_json FROM executive_work_item WHERE executive_id = ? AND status = ? ORDER BY recorded_at, id",
        listOf(executiveId, WorkItemStatus.QUEUED.name), WorkItem.serializer(),
    )

    /**
     * The tenant is matched on the work item's own tenant_reference column rather than through
     * company_objective, unlike the objective and evidence tenant views.
     */
    fun loadQueuedWorkItemsForTenant(executiveId: String, tenantId: String): List<WorkItem> = list(
        "SELECT work_item_json FROM executive_work_item WHERE executive_id = ? AND status = ? AND tenant_reference = ? ORDER BY recorded_at, id",
        listOf(executiveId, WorkItemStatus.QUEUED.name, tenantId), WorkItem.serializer(),
    )

    // ── Evidence ────────────────────────────────────────────────────────────

    fun insertEvidence(evidence: ExecutiveEvidence) = insert(
        "INSERT INTO executive_evidence(id, executive_id, objective_id, work_item_id, evidence_json, recorded_at) VALUES(?,?,?,?,?,?)",
        listOf(
            evidence.id.value, evidence.executiveId, evidence.objectiveId, evidence.workItemId,
            json.encodeToString(ExecutiveEvidence.serializer(), evidence),
        ),
    )

    /**
     * Evidence is keyed by the objective_id column copied at insert time.
     */
    fun loadEvidenceForObjective(objectiveId: String): List<ExecutiveEvidence> = list(
        "SELECT evidence_json FROM executive_evidence WHERE objective_id = ? ORDER BY recorded_at, id",
        listOf(objectiveId), ExecutiveEvidence.serializer(),
    )

    /**
     * Only evidence whose work_item_id column equals this id is returned.
     */
    fun loadEvidenceForWorkItem(workItemId: Id): List<ExecutiveEvidence> = list(
        "SELECT evidence_json FROM executive_evidence WHERE work_item_id = ? ORDER BY recorded_at, id",
        listOf(workItemId.value), ExecutiveEvidence.serializer(),
    )

    /** Evidence of [executiveId] tied to an objective or work item of [tenantId]. */
    fun loadEvidenceForTenant(executiveId: String, tenantId: String): List<ExecutiveEvidence> = list(
        "SELECT e.evidence_json FROM executive_evidence e WHERE e.executive_id = ? AND (" +
            "EXISTS (SELECT 1 FROM company_objective co WHERE co.objective_id = e.objective_id AND co.tenant_id = ?) OR " +
            "EXISTS (SELECT 1 FROM executive_work_item w WHERE w.id = e.work_item_id AND w.tenant_reference = ?)) ORDER BY e.recorded_at, e.id",
        listOf(executiveId, tenantId, tenantId), ExecutiveEvidence.serializer(),
    )

    // ── Audit ───────────────────────────────────────────────────────────────

    fun insertAuditEvent(event: ExecutiveAuditEvent) = insert(
        "INSERT INTO executive_audit_event(id, executive_id, event_type, event_json, recorded_at) VALUES(?,?,?,?,?)",
        listOf(event.id.value, event.executiveId, event.eventType, json.encodeToString(ExecutiveAuditEvent.serializer(), event)),
    )

    /**
     * The audit trail comes back in write order, with id breaking ties.
     */
    fun loadAuditEvents(executiveId: String): List<ExecutiveAuditEvent> = list(
        "SELECT event_json FROM executive_audit_event WHERE executive_id = ? ORDER BY recorded_at, id",
        listOf(executiveId), ExecutiveAuditEvent.serializer(),
    )

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Binds [values] then the write time as the last parameter. */
    private fun insert(sql: String, values: List<String?>): Int = database.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            values.forEachIndexed { i, v -> ps.setString(i + 1, v) }
            // The time is bound at index values.size + 1. For example, evidence passes 5 values,
            // so the time fills the 6th placeholder. Every insert SQL must therefore have exactly
            // one more placeholder than its values, with recorded_at last.
            ps.setString(values.size + 1, Clock.System.now().toString())
            // Returns the inserted row count.
            ps.executeUpdate()
        }
    }

    /**
     * Parameters are bound in list order, and only column 1 is read, so each SELECT must put the
     * JSON column first.
     */
    private fun <T> list(sql: String, params: List<String>, serializer: KSerializer<T>): List<T> = database.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setString(i + 1, v) }
            // A row that fails to decode throws out of the loop, so one bad body fails the whole
            // read rather than being skipped.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(json.decodeFromString(serializer, rs.getString(1))) } }
        }
    }
}
