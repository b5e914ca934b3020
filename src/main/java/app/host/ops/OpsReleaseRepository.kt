/*
 * Stores deployment records for components in the ops_release table and reads them back through
 * the shared Database helper. Each public method opens its own connection via withConnection,
 * binds parameters by position to a prepared statement and closes statements and result sets with
 * use. Rows are created by insert. Afterwards only their health, or their status with rollback
 * time and target, is changed in place. Every read maps its columns through toRelease, which turns
 * the stored timestamp text back into Instant values.
 */
package app.host.ops

import app.host.persistence.Database
import java.sql.ResultSet
import kotlinx.datetime.Instant

/**
 * DB-backed release registry. Append-only deployment records per component plus
 * a small amount of mutable state for the active release (rolled-back marker,
 * post-deploy verification status).
 */
class OpsReleaseRepository(internal val db: Database) {

    /**
     * Binds all twelve values in the order of the column list; a null rolledBackAt is passed to
     * setString and stored as SQL NULL.
     */
    fun insert(row: OpsReleaseRow) = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO ops_release(
                release_id, component, version, source_sha, image_digest, revision, initiator,
                status, health, deployed_at, rolled_back_at, rollback_target
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, row.releaseId)
            ps.setString(2, row.component)
            ps.setString(3, row.version)
            ps.setString(4, row.sourceSha)
            ps.setString(5, row.imageDigest)
            ps.setString(6, row.revision)
            ps.setString(7, row.initiator)
            ps.setString(8, row.status)
            ps.setString(9, row.health)
            // Timestamps are stored as Instant.toString text, the same form that Instant.parse
            // reads back in toRelease.
            ps.setString(10, row.deployedAt.toString())
            ps.setString(11, row.rolledBackAt?.toString())
            ps.setString(12, row.rollbackTarget)
            ps.executeUpdate()
        }
        // Discards the update count so that insert returns Unit.
        Unit
    }

    /** Returns the most recent release per component (one row per component, by deployed_at). */
    fun currentPerComponent(): List<OpsReleaseRow> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT r.release_id, r.component, r.version, r.source_sha, r.image_digest, r.revision,
                      r.initiator, r.status, r.health, r.deployed_at, r.rolled_back_at, r.rollback_target
               FROM ops_release r
               INNER JOIN (
                   SELECT component, MAX(deployed_at) AS maxd FROM ops_release GROUP BY component
               ) latest ON r.component = latest.component AND r.deployed_at = latest.maxd
               ORDER BY r.component ASC""",
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.toRelease()) }
            }
        }
    }

    fun history(component: String, limit: Int = 50): List<OpsReleaseRow> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT release_id, component, version, source_sha, image_digest, revision, initiator,
                      status, health, deployed_at, rolled_back_at, rollback_target
               FROM ops_release WHERE component = ?
               ORDER BY deployed_at DESC""",
        ).use { ps ->
            // A non-positive limit means no row cap.
            if (limit > 0) ps.maxRows = limit
            // Rows come newest first, so the row cap keeps the latest releases; for example, the
            // default limit of 50 returns the 50 most recent for this component.
            ps.setString(1, component)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(rs.toRelease()) }
            }
        }
    }

    /**
     * Overwrites health for one release; an unknown releaseId matches no row, and no error is
     * raised.
     */
    fun updateHealth(releaseId: String, health: String) = db.withConnection { c ->
        c.prepareStatement("UPDATE ops_release SET health = ? WHERE release_id = ?").use { ps ->
            ps.setString(1, health); ps.setString(2, releaseId); ps.executeUpdate()
        }
        Unit
    }

    /**
     * Sets the status to the literal ROLLED_BACK and records when the rollback happened and its
     * target; other rows of the same component are left unchanged.
     */
    fun markRolledBack(releaseId: String, at: Instant, rollbackTarget: String): Boolean = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE ops_release SET status = 'ROLLED_BACK', rolled_back_at = ?, rollback_target = ? WHERE release_id = ?",
        ).use { ps ->
            ps.setString(1, at.toString()); ps.setString(2, rollbackTarget); ps.setString(3, releaseId)
            // Returns true when at least one row had this releaseId and false when none did.
            ps.executeUpdate() > 0
        }
    }

    /**
     * Maps the current row to an OpsReleaseRow; a null rolled_back_at stays null instead of being
     * parsed.
     */
    private fun ResultSet.toRelease(): OpsReleaseRow = OpsReleaseRow(
        releaseId = getString("release_id"),
        component = getString("component"),
        version = getString("version"),
        sourceSha = getString("source_sha"),
        imageDigest = getString("image_digest"),
        revision = getString("revision"),
        initiator = getString("initiator"),
        status = getString("status"),
        health = getString("health"),
        deployedAt = Instant.parse(getString("deployed_at")),
        rolledBackAt = getString("rolled_back_at")?.let(Instant::parse),
        rollbackTarget = getString("rollback_target"),
    )
}
