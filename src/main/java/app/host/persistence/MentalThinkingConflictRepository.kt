/*
 * Stores conflict records in the mt_conflict table, opening a connection through
 * Database.withConnection and running one prepared statement per call. insert writes each DTO
 * field as text and also fills candidates_json, listForRecord rebuilds DTOs from the rows without
 * reading that column, and resolve fills in the resolution fields of an existing row by id.
 * Timestamps are written with Instant.toString and read back with Instant.parse, so both sides
 * depend on that text format.
 */
package app.host.persistence

import app.shared.contracts.http.MentalThinkingConflictDto
import kotlinx.serialization.builtins.ListSerializer

/**
 * 对象名：心智思考冲突仓库。
 * 对象作用：负责冲突记录的持久化（创建、列出、解决）。
 * 内部结构：insert / listForRecord / resolve 三类操作。
 * 关联对象：MentalThinkingConflictDto / Database。
 */
class MentalThinkingConflictRepository(private val db: Database) {

  /** 方法 insert：创建冲突记录，candidates_json 中保存该冲突自身的副本。 */
  fun insert(conflict: MentalThinkingConflictDto) {
    db.withConnection { c ->
      val candidatesJson = mentalThinkingAndContextJson.encodeToString(
        ListSerializer(MentalThinkingConflictDto.serializer()),
        listOf(conflict.copy()),
      )
      c.prepareStatement(
        """INSERT INTO mt_conflict(
                id, record_id, conflict_type, local_content_hash, external_content_hash,
                candidates_json, detected_at, resolved_at, resolution, resolved_by, state
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?)"""
      ).use { ps ->
        ps.setString(1, conflict.id)
        ps.setString(2, conflict.recordId)
        ps.setString(3, conflict.conflictType)
        ps.setString(4, conflict.localContentHash)
        ps.setString(5, conflict.externalContentHash)
        ps.setString(6, candidatesJson)
        // ORDER BY detected_at in listForRecord compares these strings as text, so the order is
        // only chronological while every row uses the same Instant text format.
        ps.setString(7, conflict.detectedAt.toString())
        // An unresolved conflict passes a null string here, which leaves resolved_at empty until
        // resolve sets it.
        ps.setString(8, conflict.resolvedAt?.toString())
        ps.setString(9, conflict.resolution)
        ps.setString(10, conflict.resolvedBy)
        ps.setString(11, conflict.state)
        ps.executeUpdate()
      }
    }
  }

  /** 方法 listForRecord：按 recordId 列出冲突。 */
  fun listForRecord(recordId: String): List<MentalThinkingConflictDto> {
    // Returns the record's conflicts newest first, or an empty list when no row matches recordId.
    return db.withConnection { c ->
      c.prepareStatement(
        "SELECT * FROM mt_conflict WHERE record_id = ? ORDER BY detected_at DESC"
      ).use { ps ->
        ps.setString(1, recordId)
        ps.executeQuery().use { rs ->
          buildList {
            while (rs.next()) {
              add(
                MentalThinkingConflictDto(
                  id = rs.getString("id"),
                  recordId = rs.getString("record_id"),
                  conflictType = rs.getString("conflict_type"),
                  localContentHash = rs.getString("local_content_hash"),
                  externalContentHash = rs.getString("external_content_hash"),
                  detectedAt = kotlinx.datetime.Instant.parse(rs.getString("detected_at")),
                  resolvedAt = rs.getString("resolved_at")?.let { kotlinx.datetime.Instant.parse(it) },
                  resolution = rs.getString("resolution"),
                  resolvedBy = rs.getString("resolved_by"),
                  state = rs.getString("state"),
                ),
              )
            }
          }
        }
      }
    }
  }

  /** 方法 resolve：裁决冲突并标记为 RESOLVED。 */
  fun resolve(id: String, resolution: String, resolvedBy: String, now: kotlinx.datetime.Instant) {
    // Only the row whose id matches is changed; an unknown id updates nothing and no error is
    // raised. Calling it twice overwrites the earlier resolution, resolvedBy and time.
    db.withConnection { c ->
      c.prepareStatement(
        "UPDATE mt_conflict SET resolution = ?, resolved_by = ?, resolved_at = ?, state = 'RESOLVED' WHERE id = ?"
      ).use { ps ->
        ps.setString(1, resolution)
        ps.setString(2, resolvedBy)
        ps.setString(3, now.toString())
        ps.setString(4, id)
        ps.executeUpdate()
      }
    }
  }
}
