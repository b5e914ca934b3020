/*
 * Stores and reads ops incidents and their event trail in two tables, ops_incident and
 * ops_incident_event. Each call opens its own connection through db.withConnection and closes
 * statements and result sets with use. Timestamps are written as the text from Instant.toString
 * and read back with Instant.parse, so writing and reading must stay in step. Every read, count
 * and update filters on tenant_id as well as any incident id, so an incident id stored under a
 * different tenant is treated as absent. The private ResultSet extensions toIncident and
 * toIncidentEvent map rows back by column name.
 */
package app.host.ops

import app.host.persistence.Database
import java.sql.ResultSet
import kotlinx.datetime.Instant

/** JDBC persistence for [OpsIncidentRow] and [OpsIncidentEventRow]. */
class OpsIncidentRepository(private val db: Database) {

    /**
     * Binds all thirteen values by index in the order of the column list, so adding or moving a
     * column means renumbering every following parameter.
     */
    fun insertIncident(row: OpsIncidentRow): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO ops_incident(
                incident_id, tenant_id, severity, title, affected_components, state, owner,
                containment, root_cause, lesson, detected_at, resolved_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, row.incidentId)
            ps.setString(2, row.tenantId)
            ps.setString(3, row.severity)
            ps.setString(4, row.title)
            ps.setString(5, row.affectedComponents)
            ps.setString(6, row.state)
            ps.setString(7, row.owner)
            ps.setString(8, row.containment)
            ps.setString(9, row.rootCause)
            ps.setString(10, row.lesson)
            ps.setString(11, row.detectedAt.toString())
            // resolvedAt is null for an unresolved incident, which binds SQL NULL in resolved_at.
            ps.setString(12, row.resolvedAt?.toString())
            ps.setString(13, row.updatedAt.toString())
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when no row matches both the id and the tenant; only the first row read is
     * mapped.
     */
    fun getIncident(tenantId: String, incidentId: String): OpsIncidentRow? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT incident_id, tenant_id, severity, title, affected_components, state, owner,
                      containment, root_cause, lesson, detected_at, resolved_at, updated_at
               FROM ops_incident WHERE incident_id = ? AND tenant_id = ?"""
        ).use { ps ->
            ps.setString(1, incidentId); ps.setString(2, tenantId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.toIncident() else null }
        }
    }

    /**
     * Overwrites only the fields that change during handling; severity, title, affected components
     * and detection time keep their inserted values. Returns false when no row matched the id and
     * tenant, for example an unknown id.
     */
    fun updateIncident(
        tenantId: String, incidentId: String,
        state: String, owner: String, containment: String,
        rootCause: String, lesson: String, resolvedAt: Instant?, updatedAt: Instant
    ): Boolean = db.withConnection { c ->
        c.prepareStatement(
            """UPDATE ops_incident
               SET state = ?, owner = ?, containment = ?, root_cause = ?, lesson = ?,
                   resolved_at = ?, updated_at = ?
               WHERE incident_id = ? AND tenant_id = ?"""
        ).use { ps ->
            ps.setString(1, state); ps.setString(2, owner); ps.setString(3, containment)
            ps.setString(4, rootCause); ps.setString(5, lesson)
            // Passing a null resolvedAt stores NULL, clearing any resolution time saved earlier.
            ps.setString(6, resolvedAt?.toString()); ps.setString(7, updatedAt.toString())
            ps.setString(8, incidentId); ps.setString(9, tenantId)
            ps.executeUpdate() > 0
        }
    }

    /**
     * Lists a tenant's incidents ordered by detection date descending.
     * When [limit] is positive, at most that many rows are returned (`setMaxRows`); otherwise all rows are.
     */
    fun listIncidents(tenantId: String, limit: Int = 200): List<OpsIncidentRow> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT incident_id, tenant_id, severity, title, affected_components, state, owner,
                      containment, root_cause, lesson, detected_at, resolved_at, updated_at
               FROM ops_incident WHERE tenant_id = ?
               ORDER BY detected_at DESC"""
        ).use { ps ->
            if (limit > 0) ps.maxRows = limit
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toIncident()) } }
        }
    }

    /**
     * Counts incidents whose state is anything other than RESOLVED or CLOSED; a row with a NULL
     * state is not counted, since NOT IN yields unknown for NULL.
     */
    fun countOpen(tenantId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "SELECT COUNT(*) FROM ops_incident WHERE tenant_id = ? AND state NOT IN ('RESOLVED','CLOSED')"
        ).use { ps ->
            ps.setString(1, tenantId)
            // COUNT(*) returns one row even when nothing matches, so the 0 fallback covers only a
            // missing result row.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Same open rule as countOpen, narrowed to severity exactly 'CRITICAL'; the comparison is on
     * the stored text, so a differently spelled value would not be counted.
     */
    fun countCriticalOpen(tenantId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "SELECT COUNT(*) FROM ops_incident WHERE tenant_id = ? AND severity = 'CRITICAL' AND state NOT IN ('RESOLVED','CLOSED')"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Writes the event as given, taking its incident and tenant ids from the row itself.
     */
    fun insertEvent(row: OpsIncidentEventRow): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO ops_incident_event(event_id, incident_id, tenant_id, event_type, actor, detail, created_at)
               VALUES(?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, row.eventId); ps.setString(2, row.incidentId)
            ps.setString(3, row.tenantId); ps.setString(4, row.eventType)
            ps.setString(5, row.actor); ps.setString(6, row.detail)
            ps.setString(7, row.createdAt.toString())
            ps.executeUpdate()
        }
    }

    /**
     * Returns the trail in ascending order of the stored created_at text, or an empty list when
     * the incident has no events or is stored under another tenant.
     */
    fun listEvents(tenantId: String, incidentId: String): List<OpsIncidentEventRow> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT event_id, incident_id, tenant_id, event_type, actor, detail, created_at
               FROM ops_incident_event WHERE incident_id = ? AND tenant_id = ?
               ORDER BY created_at ASC"""
        ).use { ps ->
            ps.setString(1, incidentId); ps.setString(2, tenantId)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.toIncidentEvent()) } }
        }
    }

    /**
     * Reads columns by name, so every SELECT feeding this mapper must keep these column names;
     * resolved_at is the only timestamp that may be NULL, becoming a null resolvedAt.
     */
    private fun ResultSet.toIncident() = OpsIncidentRow(
        incidentId = getString("incident_id"), tenantId = getString("tenant_id"),
        severity = getString("severity"), title = getString("title"),
        affectedComponents = getString("affected_components"), state = getString("state"),
        owner = getString("owner"), containment = getString("containment"),
        rootCause = getString("root_cause"), lesson = getString("lesson"),
        detectedAt = Instant.parse(getString("detected_at")),
        resolvedAt = getString("resolved_at")?.let { Instant.parse(it) },
        updatedAt = Instant.parse(getString("updated_at"))
    )

    /**
     * Same by-name mapping for event rows; created_at must hold text that Instant.parse accepts,
     * as written by insertEvent.
     */
    private fun ResultSet.toIncidentEvent() = OpsIncidentEventRow(
        eventId = getString("event_id"), incidentId = getString("incident_id"),
        tenantId = getString("tenant_id"), eventType = getString("event_type"),
        actor = getString("actor"), detail = getString("detail"),
        createdAt = Instant.parse(getString("created_at"))
    )
}
