/*
 * Stores and reads tenant-scoped support items in the ops_support_item table through
 * Database.withConnection, with one connection per call. Each read shares one column list and maps
 * rows back through the private toSupport extension, so insert, the SELECTs and toSupport must
 * keep the same fifteen columns in step. Instants are written as ISO-8601 text with toString and
 * read back with Instant.parse. Every query filters on tenant_id, so an item is invisible to any
 * other tenant.
 */
package app.host.ops

import app.host.persistence.Database

import java.sql.ResultSet

import kotlinx.datetime.Instant

class OpsSupportRepository(private val db: Database) {

    /**
     * Binds all fifteen columns by position in the INSERT order; created_at and updated_at are
     * written as Instant text.
     */
    fun insert(row: OpsSupportRow): Unit = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO ops_support_item(
                support_id, tenant_id, source, category, priority, title, detail, state,
                owner, resolution, lesson_ref, evidence_id, created_at, updated_at, resolved_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
        ).use { ps ->
            ps.setString(1, row.supportId); ps.setString(2, row.tenantId)
            ps.setString(3, row.source); ps.setString(4, row.category)
            ps.setString(5, row.priority); ps.setString(6, row.title)
            ps.setString(7, row.detail); ps.setString(8, row.state)
            ps.setString(9, row.owner); ps.setString(10, row.resolution)
            ps.setString(11, row.lessonRef); ps.setString(12, row.evidenceId)
            ps.setString(13, row.createdAt.toString())
            ps.setString(14, row.updatedAt.toString())
            // A null resolvedAt binds SQL NULL, which toSupport reads back as null.
            ps.setString(15, row.resolvedAt?.toString())
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when no row matches both ids, including when the id exists under another
     * tenant.
     */
    fun get(tenantId: String, supportId: String): OpsSupportRow? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT support_id, tenant_id, source, category, priority, title, detail, state,
                      owner, resolution, lesson_ref, evidence_id, created_at, updated_at, resolved_at
               FROM ops_support_item WHERE support_id = ? AND tenant_id = ?"""
        ).use { ps ->
            ps.setString(1, supportId); ps.setString(2, tenantId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.toSupport() else null }
        }
    }

    /**
     * Only state, owner, resolution, lesson_ref and the two timestamps change; the source,
     * category, priority, title, detail and evidence fields are left as inserted.
     */
    fun update(
        tenantId: String,
        supportId: String,
        state: String,
        owner: String,
        resolution: String,
        lessonRef: String,
        updatedAt: Instant,
        resolvedAt: Instant?
    ): Boolean = db.withConnection { c ->
        c.prepareStatement(
            """UPDATE ops_support_item
               SET state = ?, owner = ?, resolution = ?, lesson_ref = ?, updated_at = ?, resolved_at = ?
               WHERE support_id = ? AND tenant_id = ?"""
        ).use { ps ->
            ps.setString(1, state); ps.setString(2, owner); ps.setString(3, resolution)
            ps.setString(4, lessonRef); ps.setString(5, updatedAt.toString())
            ps.setString(6, resolvedAt?.toString()); ps.setString(7, supportId)
            // True when at least one row matched; false means the id is absent for this tenant.
            ps.setString(8, tenantId); ps.executeUpdate() > 0
        }
    }

    /**
     * Rows come newest-updated first; a limit of zero or less sets no row cap, so every row for
     * the tenant is returned.
     */
    fun listForTenant(tenantId: String, limit: Int = 200): List<OpsSupportRow> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT support_id, tenant_id, source, category, priority, title, detail, state,
                      owner, resolution, lesson_ref, evidence_id, created_at, updated_at, resolved_at
               FROM ops_support_item WHERE tenant_id = ?
               ORDER BY updated_at DESC"""
        ).use { ps ->
            if (limit > 0) ps.maxRows = limit
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.toSupport()) }
            }
        }
    }

    /**
     * Counts items whose state is anything other than RESOLVED or CLOSED; with no matching rows,
     * the count is 0.
     */
    fun countOpen(tenantId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            """SELECT COUNT(*) FROM ops_support_item WHERE tenant_id = ? AND state NOT IN ('RESOLVED','CLOSED')"""
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }
    }

    /**
     * Rebuilds a row by column name; resolved_at may be NULL, while created_at and updated_at are
     * parsed directly.
     */
    private fun ResultSet.toSupport(): OpsSupportRow = OpsSupportRow(
        supportId = getString("support_id"),
        tenantId = getString("tenant_id"),
        source = getString("source"),
        category = getString("category"),
        priority = getString("priority"),
        title = getString("title"),
        detail = getString("detail"),
        state = getString("state"),
        owner = getString("owner"),
        resolution = getString("resolution"),
        lessonRef = getString("lesson_ref"),
        evidenceId = getString("evidence_id"),
        createdAt = Instant.parse(getString("created_at")),
        updatedAt = Instant.parse(getString("updated_at")),
        resolvedAt = getString("resolved_at")?.let { Instant.parse(it) }
    )
}
