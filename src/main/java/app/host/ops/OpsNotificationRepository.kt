/*
 * Stores and changes ops notifications in the ops_notification table, with each method running its
 * JDBC statement inside db.withConnection. Notifications are deduplicated per tenant: a caller
 * looks up an OPEN row by dedup key with findOpenByDedup, then either calls bumpOccurrence on it
 * or inserts a new row. Status moves from OPEN to ACKNOWLEDGED or RESOLVED. acknowledge acts only
 * on OPEN rows, while resolve acts on any row not already RESOLVED. Instants are written as
 * Instant.toString text and read back with Instant.parse in toNotification, so every timestamp
 * column holds that text form.
 */
package app.host.ops

import app.host.persistence.Database
import java.sql.ResultSet
import kotlinx.datetime.Instant

class OpsNotificationRepository(private val db: Database) {

    /**
     * Returns the OPEN row for this tenant and key with the latest last_at, or null if there is
     * none. If several OPEN rows share the key, maxRows = 1 keeps only that newest one.
     */
    fun findOpenByDedup(tenantId: String, dedupKey: String): OpsNotificationRow? =
        db.withConnection { c ->
            c.prepareStatement(
                """SELECT notification_id, tenant_id, dedup_key, severity, category, subject, body,
                      source_kind, source_id, status, occurrence_count, first_at, last_at,
                      delivered_at, acknowledged_at, resolved_at
               FROM ops_notification
               WHERE tenant_id = ? AND dedup_key = ? AND status = 'OPEN'
               ORDER BY last_at DESC""",
            ).use { ps ->
                ps.maxRows = 1
                ps.setString(1, tenantId)
                ps.setString(2, dedupKey)
                ps.executeQuery().use { rs ->
                    if (rs.next()) rs.toNotification() else null
                }
            }
        }

    /**
     * Writes every column from the row as given. The delivered, acknowledged and resolved times
     * are passed to setString as null when absent, so a fresh notification normally starts with
     * those columns empty.
     */
    fun insert(row: OpsNotificationRow) {
        db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO ops_notification(
                notification_id, tenant_id, dedup_key, severity, category, subject, body,
                source_kind, source_id, status, occurrence_count, first_at, last_at,
                delivered_at, acknowledged_at, resolved_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                ps.setString(1, row.notificationId)
                ps.setString(2, row.tenantId)
                ps.setString(3, row.dedupKey)
                ps.setString(4, row.severity)
                ps.setString(5, row.category)
                ps.setString(6, row.subject)
                ps.setString(7, row.body)
                ps.setString(8, row.sourceKind)
                ps.setString(9, row.sourceId)
                ps.setString(10, row.status)
                ps.setInt(11, row.occurrenceCount)
                // Stored as Instant.toString text, which toNotification turns back into an Instant
                // with Instant.parse.
                ps.setString(12, row.firstAt.toString())
                ps.setString(13, row.lastAt.toString())
                ps.setString(14, row.deliveredAt?.toString())
                ps.setString(15, row.acknowledgedAt?.toString())
                ps.setString(16, row.resolvedAt?.toString())
                ps.executeUpdate()
            }
        }
    }

    /**
     * Adds one to occurrence_count (3 becomes 4) and overwrites last_at and severity with the
     * latest values. Because of the status filter, nothing changes once the row is acknowledged or
     * resolved. The updated-row count is discarded, so the caller cannot tell when that happens.
     */
    fun bumpOccurrence(notificationId: String, severity: String, at: Instant) {
        db.withConnection { c ->
            c.prepareStatement(
                """UPDATE ops_notification
               SET occurrence_count = occurrence_count + 1, last_at = ?, severity = ?
               WHERE notification_id = ? AND status = 'OPEN'""",
            ).use { ps ->
                ps.setString(1, at.toString())
                ps.setString(2, severity)
                ps.setString(3, notificationId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Has no tenant or status filter, so it stamps delivered_at on any row with this id and
     * overwrites an earlier delivery time.
     */
    fun markDelivered(notificationId: String, at: Instant) {
        db.withConnection { c ->
            c.prepareStatement(
                "UPDATE ops_notification SET delivered_at = ? WHERE notification_id = ?",
            ).use { ps ->
                ps.setString(1, at.toString())
                ps.setString(2, notificationId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns true only when an OPEN row belonging to this tenant was changed. An unknown id,
     * another tenant's id, or a row already acknowledged or resolved gives false.
     */
    fun acknowledge(tenantId: String, notificationId: String, at: Instant): Boolean =
        db.withConnection { c ->
            val rows = c.prepareStatement(
                """UPDATE ops_notification
               SET status = 'ACKNOWLEDGED', acknowledged_at = ?
               WHERE notification_id = ? AND tenant_id = ? AND status = 'OPEN'""",
            ).use { ps ->
                ps.setString(1, at.toString())
                ps.setString(2, notificationId)
                ps.setString(3, tenantId)
                ps.executeUpdate()
            }
            rows > 0
        }

    /**
     * Moves an OPEN or ACKNOWLEDGED row to RESOLVED. A second call returns false and leaves the
     * first resolved_at in place.
     */
    fun resolve(tenantId: String, notificationId: String, at: Instant): Boolean =
        db.withConnection { c ->
            val rows = c.prepareStatement(
                """UPDATE ops_notification
               SET status = 'RESOLVED', resolved_at = ?
               WHERE notification_id = ? AND tenant_id = ? AND status != 'RESOLVED'""",
            ).use { ps ->
                ps.setString(1, at.toString())
                ps.setString(2, notificationId)
                ps.setString(3, tenantId)
                ps.executeUpdate()
            }
            rows > 0
        }

    /**
     * Lists the tenant's rows newest first by last_at, capped at 200 by default. A zero or
     * negative limit leaves maxRows unset, so every matching row is returned.
     */
    fun listForTenant(tenantId: String, limit: Int = 200): List<OpsNotificationRow> =
        db.withConnection { c ->
            c.prepareStatement(
                """SELECT notification_id, tenant_id, dedup_key, severity, category, subject, body,
                      source_kind, source_id, status, occurrence_count, first_at, last_at,
                      delivered_at, acknowledged_at, resolved_at
               FROM ops_notification
               WHERE tenant_id = ?
               ORDER BY last_at DESC""",
            ).use { ps ->
                if (limit > 0) ps.maxRows = limit
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(rs.toNotification())
                    }
                }
            }
        }

    /**
     * COUNT(*) always yields one row, so the 0 fallback only guards against an empty result set.
     */
    fun countByStatus(tenantId: String, status: String): Int =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT COUNT(*) FROM ops_notification WHERE tenant_id = ? AND status = ?",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.setString(2, status)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
            }
        }

    /**
     * Counts CRITICAL rows that are still OPEN. Acknowledging a critical notification drops it
     * from this count even though it is not resolved.
     */
    fun countUnacknowledgedCritical(tenantId: String): Int =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT COUNT(*) FROM ops_notification WHERE tenant_id = ? AND severity = 'CRITICAL' AND status = 'OPEN'",
            ).use { ps ->
                ps.setString(1, tenantId)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
            }
        }

    /**
     * Maps the current row by column name. first_at and last_at must hold parseable instants, or
     * Instant.parse throws. The three optional timestamps become null when their column is null.
     */
    private fun ResultSet.toNotification(): OpsNotificationRow =
        OpsNotificationRow(
            notificationId = getString("notification_id"),
            tenantId = getString("tenant_id"),
            dedupKey = getString("dedup_key"),
            severity = getString("severity"),
            category = getString("category"),
            subject = getString("subject"),
            body = getString("body"),
            sourceKind = getString("source_kind"),
            sourceId = getString("source_id"),
            status = getString("status"),
            occurrenceCount = getInt("occurrence_count"),
            firstAt = Instant.parse(getString("first_at")),
            lastAt = Instant.parse(getString("last_at")),
            deliveredAt = getString("delivered_at")?.let { Instant.parse(it) },
            acknowledgedAt = getString("acknowledged_at")?.let { Instant.parse(it) },
            resolvedAt = getString("resolved_at")?.let { Instant.parse(it) },
        )
}
