/*
 * Persists links between a record and a referencing entity in the mt_reference table through plain
 * JDBC, with each method borrowing one connection from db.withConnection. insert encodes enums by
 * their names, instants as ISO text and the active flag as 1 or 0, and rowToLink decodes rows the
 * same way. Links are never removed: deactivate and deactivateByEntity set active to 0,
 * listForRecord and graph read only active rows, and listForEntity returns inactive rows as well.
 * graph joins nothing in SQL; it reads records as nodes and active references as edges in two
 * separate queries.
 */
package app.host.persistence

import app.shared.contracts.http.KnowledgeGraphEdgeDto
import app.shared.contracts.http.KnowledgeGraphNodeDto
import app.shared.contracts.http.KnowledgeGraphResponse
import app.shared.contracts.http.MentalThinkingEntityKindDto
import app.shared.contracts.http.MentalThinkingLinkDto
import app.shared.contracts.http.RelationshipTypeDto
import java.sql.ResultSet
import kotlinx.datetime.Instant

class MentalThinkingReferenceRepository(private val db: Database) {

    fun insert(link: MentalThinkingLinkDto) {
        db.withConnection { c ->
            c.prepareStatement("""INSERT INTO mt_reference(
                id, record_id, referencing_entity_type, referencing_entity_id,
                relationship_type, relevance_reason, created_by, created_at,
                last_used_at, access_count, active, workspace_id
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""").use { ps ->
                ps.setString(1, link.id)
                ps.setString(2, link.recordId)
                ps.setString(3, link.referencingEntityType.name)
                ps.setString(4, link.referencingEntityId)
                ps.setString(5, link.relationshipType.name)
                ps.setString(6, link.relevanceReason)
                ps.setString(7, link.createdBy)
                // Instant.toString produces ISO-8601 text that rowToLink reads back with
                // Instant.parse; a null lastUsedAt is passed as null so the row reads back with no
                // lastUsedAt.
                ps.setString(8, link.createdAt.toString())
                ps.setString(9, link.lastUsedAt?.toString())
                ps.setInt(10, link.accessCount)
                // Stored as an integer, and rowToLink treats only the value 1 as active.
                ps.setInt(11, if (link.active) 1 else 0)
                ps.setString(12, link.workspaceId)
                ps.executeUpdate()
            }
            // Makes the block yield Unit instead of the update count that use returns, so
            // withConnection's result type matches insert.
            Unit
        }
    }

    fun listForRecord(recordId: String): List<MentalThinkingLinkDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM mt_reference WHERE record_id = ? AND active = 1").use { ps ->
            ps.setString(1, recordId)
            // No ORDER BY, so links come back in whatever order the database yields; an unknown
            // recordId gives an empty list.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rowToLink(rs)) } }
        }
    }

    /**
     * Unlike listForRecord this has no active filter, so deactivated links for the entity are
     * included.
     */
    fun listForEntity(entityKind: MentalThinkingEntityKindDto, entityId: String): List<MentalThinkingLinkDto> =
        db.withConnection { c ->
            c.prepareStatement("SELECT * FROM mt_reference WHERE referencing_entity_type = ? AND referencing_entity_id = ?").use { ps ->
                ps.setString(1, entityKind.name)
                ps.setString(2, entityId)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rowToLink(rs)) } }
            }
        }

    /**
     * Returns the number of rows the UPDATE matched; with a null relationshipType every type
     * matches, so an entity linked to one record as two types yields 2. Rows already inactive also
     * match and are counted, since the WHERE clause does not test active.
     */
    fun deactivate(recordId: String, entityKind: MentalThinkingEntityKindDto, entityId: String, relationshipType: RelationshipTypeDto?): Int = db.withConnection { c ->
        val sql = if (relationshipType == null)
            "UPDATE mt_reference SET active = 0 WHERE record_id = ? AND referencing_entity_type = ? AND referencing_entity_id = ?"
        else
            "UPDATE mt_reference SET active = 0 WHERE record_id = ? AND referencing_entity_type = ? AND referencing_entity_id = ? AND relationship_type = ?"
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, recordId)
            ps.setString(2, entityKind.name)
            ps.setString(3, entityId)
            // The fourth parameter exists only in the longer SQL, so it is bound only in that
            // case.
            if (relationshipType != null) ps.setString(4, relationshipType.name)
            ps.executeUpdate()
        }
    }

    /** Deactivates the entity's active references and returns their IDs. */
    fun deactivateByEntity(entityKind: MentalThinkingEntityKindDto, entityId: String, relationshipType: RelationshipTypeDto?): List<String> =
        db.withConnection { c ->
            val selectSql = if (relationshipType == null)
                "SELECT id FROM mt_reference WHERE active = 1 AND referencing_entity_type = ? AND referencing_entity_id = ?"
            else
                "SELECT id FROM mt_reference WHERE active = 1 AND referencing_entity_type = ? AND referencing_entity_id = ? AND relationship_type = ?"
            // The IDs are read before updating because executeUpdate reports only a count, not
            // which rows changed.
            val ids = c.prepareStatement(selectSql).use { ps ->
                ps.setString(1, entityKind.name)
                ps.setString(2, entityId)
                if (relationshipType != null) ps.setString(3, relationshipType.name)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.getString("id")) } }
            }
            // With no active matches the UPDATE is skipped and an empty list is returned. The
            // UPDATE is not limited to the selected IDs or to one record; it clears every matching
            // row for the entity.
            if (ids.isNotEmpty()) {
                val updateSql = if (relationshipType == null)
                    "UPDATE mt_reference SET active = 0 WHERE referencing_entity_type = ? AND referencing_entity_id = ?"
                else
                    "UPDATE mt_reference SET active = 0 WHERE referencing_entity_type = ? AND referencing_entity_id = ? AND relationship_type = ?"
                c.prepareStatement(updateSql).use { ps ->
                    ps.setString(1, entityKind.name)
                    ps.setString(2, entityId)
                    if (relationshipType != null) ps.setString(3, relationshipType.name)
                    ps.executeUpdate()
                }
            }
            ids
        }

    /** Builds a graph with records as nodes and active references as edges. */
    fun graph(limit: Int = 500): KnowledgeGraphResponse = db.withConnection { c ->
        val nodes = mutableMapOf<Pair<String, String>, KnowledgeGraphNodeDto>()
        // The same limit caps records and references independently, so the result can hold up to
        // limit nodes and up to limit edges.
        c.prepareStatement("SELECT id, title, type, state FROM mt_record LIMIT ?").use { ps ->
            ps.setInt(1, limit)
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    val id = rs.getString("id")
                    val title = rs.getString("title")
                    // Keyed by kind name and id; only records become nodes, so edge sources of
                    // other kinds, and records beyond the limit, have no matching node.
                    nodes["MENTAL_THINKING_RECORD" to id] = KnowledgeGraphNodeDto(
                        MentalThinkingEntityKindDto.MENTAL_THINKING_RECORD,
                        id, title, rs.getString("state")
                    )
                }
            }
        }
        val edges = mutableListOf<KnowledgeGraphEdgeDto>()
        c.prepareStatement("SELECT * FROM mt_reference WHERE active = 1 LIMIT ?").use { ps ->
            ps.setInt(1, limit)
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    // valueOf throws IllegalArgumentException if a stored name is not a constant
                    // of the enum; rowToLink has the same behaviour.
                    val fromKind = MentalThinkingEntityKindDto.valueOf(rs.getString("referencing_entity_type"))
                    val fromId = rs.getString("referencing_entity_id")
                    // Every edge points from the referencing entity to its record, and the final
                    // flag is true because only active rows were selected.
                    edges += KnowledgeGraphEdgeDto(
                        rs.getString("id"),
                        fromKind,
                        fromId,
                        MentalThinkingEntityKindDto.MENTAL_THINKING_RECORD,
                        rs.getString("record_id"),
                        RelationshipTypeDto.valueOf(rs.getString("relationship_type")),
                        true
                    )
                }
            }
        }
        KnowledgeGraphResponse(nodes.values.toList(), edges)
    }

    /**
     * Reverses insert's encoding column by column; a null last_used_at stays null instead of being
     * parsed.
     */
    private fun rowToLink(rs: ResultSet) = MentalThinkingLinkDto(
        id = rs.getString("id"),
        recordId = rs.getString("record_id"),
        referencingEntityType = MentalThinkingEntityKindDto.valueOf(rs.getString("referencing_entity_type")),
        referencingEntityId = rs.getString("referencing_entity_id"),
        relationshipType = RelationshipTypeDto.valueOf(rs.getString("relationship_type")),
        relevanceReason = rs.getString("relevance_reason"),
        createdBy = rs.getString("created_by"),
        createdAt = Instant.parse(rs.getString("created_at")),
        lastUsedAt = rs.getString("last_used_at")?.let { Instant.parse(it) },
        accessCount = rs.getInt("access_count"),
        active = rs.getInt("active") == 1,
        workspaceId = rs.getString("workspace_id")
    )
}
