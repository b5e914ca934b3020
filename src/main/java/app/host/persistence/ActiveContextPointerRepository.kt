/*
 * Stores one active compaction and manifest pointer per target, keyed by target type and id.
 * upsert writes or overwrites that pointer, and find reads it back. The timestamp is kept as
 * ISO-8601 text from Instant.toString and parsed again with Instant.parse.
 */
package app.host.persistence

import app.shared.contracts.http.ActiveContextPointerDto
import kotlinx.datetime.Instant

public class ActiveContextPointerRepository(
    private val db: Database
) {
    public fun upsert(
        targetType: String,
        targetId: String,
        activeCompactionId: String?,
        activeManifestId: String?,
        now: Instant
    ): ActiveContextPointerDto {
        // ON CONFLICT relies on a unique key over target_type and target_id. It overwrites both
        // ids and updated_at from the new values without merging, so the last call wins for every
        // field.
        return db.withConnection { c ->
            c.prepareStatement(
                """INSERT INTO active_context_pointer(
                target_type, target_id, active_compaction_id, active_manifest_id, updated_at
            ) VALUES(?,?,?,?,?)
            ON CONFLICT(target_type, target_id) DO UPDATE SET
                active_compaction_id = excluded.active_compaction_id,
                active_manifest_id = excluded.active_manifest_id,
                updated_at = excluded.updated_at"""
            ).use { ps ->
                var i = 1
                ps.setString(i++, targetType)
                ps.setString(i++, targetId)
                ps.setString(i++, activeCompactionId)
                ps.setString(i++, activeManifestId)
                ps.setString(i++, now.toString())
                ps.executeUpdate()
            }
            // The returned DTO is built from the arguments, not read back from the table.
            ActiveContextPointerDto(targetType, targetId, activeCompactionId, activeManifestId, now)
        }
    }

    public fun find(targetType: String, targetId: String): ActiveContextPointerDto? {
        return db.withConnection { c ->
            c.prepareStatement("SELECT * FROM active_context_pointer WHERE target_type = ? AND target_id = ?").use { ps ->
                ps.setString(1, targetType)
                ps.setString(2, targetId)
                ps.executeQuery().use { rs ->
                    if (rs.next()) {
                        // Maps the single matching row into a DTO; a missing row gives null.
                        ActiveContextPointerDto(
                            rs.getString("target_type"),
                            rs.getString("target_id"),
                            rs.getString("active_compaction_id"),
                            rs.getString("active_manifest_id"),
                            Instant.parse(rs.getString("updated_at"))
                        )
                    } else {
                        null
                    }
                }
            }
        }
    }
}
