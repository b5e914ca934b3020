/*
 * Tracks incidents through a tenant-scoped repository: open writes an OPEN row and a DETECTED
 * event, contain engages a kill switch and marks the incident CONTAINED, and resolve marks it
 * RESOLVED. Each step appends a timeline event through addEvent, and incidents rebuilds every
 * incident with its events. Times come from the injectable clock. Critical incidents raise a
 * notification keyed by incident:<id>, and resolve uses that same key to find and close it.
 */
package app.host.ops

import app.host.governance.KillSwitchRegistry
import app.shared.contracts.http.HqIncidentDto
import app.shared.contracts.http.HqIncidentEventDto
import app.shared.contracts.http.HqIncidentsDto
import app.shared.domain.AuthorityIssuer
import app.shared.domain.KillSwitch
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Incident lifecycle: open, containment, resolve, queries. */
class IncidentService(
    private val repository: OpsIncidentRepository,
    private val killSwitchRegistry: KillSwitchRegistry,
    private val notificationService: NotificationService,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    // A blank tenantId or title throws IllegalArgumentException before anything is written. Owner,
    // containment, root cause and lesson start as empty strings, and detectedAt equals updatedAt.
    // Returns the generated id, inc_ followed by a random UUID.
    fun open(req: CreateIncidentRequest): String {
        require(req.tenantId.isNotBlank()) { "tenantId required" }
        require(req.title.isNotBlank()) { "title required" }
        val now = clock()
        val id = "inc_${UUID.randomUUID()}"
        // Components are stored as array text, so db and api become ["db","api"] and an empty list
        // becomes []; toDto parses this back.
        repository.insertIncident(
            OpsIncidentRow(
                incidentId = id,
                tenantId = req.tenantId,
                severity = req.severity.name,
                title = req.title,
                affectedComponents = "[" + req.affectedComponents.joinToString(",") { "\"$it\"" } + "]",
                state = IncidentState.OPEN.name,
                owner = "",
                containment = "",
                rootCause = "",
                lesson = "",
                detectedAt = now,
                resolvedAt = null,
                updatedAt = now,
            )
        )
        // When evidence is blank, the event detail is the title instead.
        addEvent(
            req.tenantId, id, "DETECTED", req.detectedBy,
            req.evidence.ifBlank { req.title }
        )
        // Only CRITICAL opens a notification, and its dedup key must match the lookup in resolve.
        if (req.severity == IncidentSeverity.CRITICAL) {
            notificationService.notify(
                NotifyRequest(
                    tenantId = req.tenantId,
                    severity = OpsSeverity.CRITICAL,
                    category = "INCIDENT",
                    subject = "Critical incident: ${req.title}",
                    body = req.evidence,
                    sourceKind = "INCIDENT",
                    sourceId = id,
                    dedupKey = "incident:$id",
                )
            )
        }
        return id
    }

    /** Engages a kill switch scoped to the affected tenant. */
    fun contain(
        tenantId: String,
        incidentId: String,
        switch: KillSwitch,
        reason: String,
        operatorId: String,
    ): Boolean {
        // An unknown tenant and incident pair returns false with no switch engaged. No check is
        // made on the current state.
        val inc = repository.getIncident(tenantId, incidentId) ?: return false
        // The switch is engaged, scoped to this tenant only, before the row is updated, so a false
        // update result leaves it engaged.
        killSwitchRegistry.engage(
            switch,
            "incident:$incidentId - $reason",
            AuthorityIssuer.OPERATOR,
            listOf(tenantId),
        )
        val now = clock()
        // updateIncident rewrites every field, so rootCause, lesson and resolvedAt are passed
        // through unchanged. A blank operatorId keeps the previous owner.
        val updated = repository.updateIncident(
            tenantId, incidentId, IncidentState.CONTAINED.name,
            owner = operatorId.ifBlank { inc.owner },
            containment = "${switch.name}: $reason",
            rootCause = inc.rootCause,
            lesson = inc.lesson,
            resolvedAt = inc.resolvedAt,
            updatedAt = now,
        )
        if (updated) {
            addEvent(
                tenantId, incidentId, "CONTAINED", operatorId,
                "${switch.name} engaged: $reason"
            )
        }
        return updated
    }

    /** AI actors cannot resolve critical incidents. A successful resolve also closes the deduplicated notification. */
    fun resolve(
        tenantId: String,
        incidentId: String,
        actor: String,
        actorIsAi: Boolean,
        rootCause: String,
        recoveryEvidence: String,
        lesson: String = "",
    ): Boolean {
        // The AI check runs before the evidence check, so an AI actor on a CRITICAL incident gets
        // false even with blank evidence. Any other caller with blank evidence gets
        // IllegalArgumentException.
        val inc = repository.getIncident(tenantId, incidentId) ?: return false
        if (actorIsAi && inc.severity == "CRITICAL") return false
        require(recoveryEvidence.isNotBlank()) { "recovery evidence required to resolve (§29)" }
        val now = clock()
        // Owner and containment carry over, while rootCause and lesson replace the stored values,
        // even when blank. resolvedAt and updatedAt share one timestamp.
        val updated = repository.updateIncident(
            tenantId, incidentId, IncidentState.RESOLVED.name,
            owner = inc.owner,
            containment = inc.containment,
            rootCause = rootCause,
            lesson = lesson,
            resolvedAt = now,
            updatedAt = now,
        )
        if (updated) {
            addEvent(tenantId, incidentId, "RESOLVED", actor, recoveryEvidence)
            // Close the dedup notification so it does not stay falsely open.
            runCatching {
                notificationService.notificationIdForDedup(
                    tenantId, "incident:$incidentId"
                )?.let { notificationService.resolve(tenantId, it) }
            }
        }
        return updated
    }

    // Each call reads the clock itself, so the event time is a separate reading from the caller's
    // now.
    fun addEvent(
        tenantId: String, incidentId: String, type: String, actor: String, detail: String
    ) {
        repository.insertEvent(
            OpsIncidentEventRow(
                eventId = "iev_${UUID.randomUUID()}",
                incidentId = incidentId,
                tenantId = tenantId,
                eventType = type,
                actor = actor,
                detail = detail,
                createdAt = clock(),
            )
        )
    }

    /** Full incident list with timelines, plus open and critical counts. */
    fun incidents(tenantId: String): HqIncidentsDto {
        val rows = repository.listIncidents(tenantId)
        val dtos = rows.map { toDto(it, tenantId) }
        // Every state except RESOLVED and CLOSED counts as open, including CONTAINED, RECOVERING
        // and any unrecognised string. The critical count is the CRITICAL subset of those.
        val open = rows.count { it.state != IncidentState.RESOLVED.name && it.state != IncidentState.CLOSED.name }
        val critical = rows.count {
            it.severity == "CRITICAL" && it.state != IncidentState.RESOLVED.name && it.state != IncidentState.CLOSED.name
        }
        return HqIncidentsDto(
            incidents = dtos,
            openIncidents = open,
            criticalIncidents = critical,
            asOf = clock(),
        )
    }

    private fun toDto(row: OpsIncidentRow, tenantId: String): HqIncidentDto {
        // Malformed text, or any non-primitive element, yields an empty list rather than failing
        // the whole read.
        val components = runCatching {
            Json.parseToJsonElement(row.affectedComponents).jsonArray
                .map { it.jsonPrimitive.content }
        }.getOrDefault(emptyList())
        // One listEvents query per incident, kept in repository order.
        val timeline = repository.listEvents(tenantId, row.incidentId).map {
            HqIncidentEventDto(
                eventId = it.eventId,
                eventType = it.eventType,
                actor = it.actor,
                detail = it.detail,
                occurredAt = it.createdAt,
            )
        }
        return HqIncidentDto(
            incidentId = row.incidentId,
            severity = row.severity,
            title = row.title,
            affectedComponents = components,
            state = row.state,
            owner = row.owner,
            containment = row.containment,
            rootCause = row.rootCause,
            lesson = row.lesson,
            detectedAt = row.detectedAt,
            resolvedAt = row.resolvedAt,
            timeline = timeline,
        )
    }
}
