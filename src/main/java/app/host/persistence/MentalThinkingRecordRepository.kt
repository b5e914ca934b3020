/*
 * Stores and reads thinking records in the mt_record table through plain JDBC statements, with
 * each method obtaining its connection from db.withConnection. Writes flatten a
 * MentalThinkingRecordDto into columns: enums are stored by name, instants as ISO-8601 text and
 * list fields through setStrList. Reads rebuild the DTO in rowToRecord, which expects each list
 * column to hold a JSON array of strings. update() writes only when the stored version matches,
 * while updateState and updateFreshness change single columns and leave version alone. search
 * assembles its SQL by appending optional filters while collecting bind values in the same order,
 * and reindex refills mt_record_fts from mt_record.
 */
package app.host.persistence

import app.shared.contracts.http.FreshnessStateDto
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.MentalThinkingRecordStateDto
import app.shared.contracts.http.MentalThinkingRecordTypeDto
import app.shared.contracts.http.MentalThinkingSearchRequest
import app.shared.contracts.http.MentalThinkingSearchResponse
import app.shared.contracts.http.MentalThinkingSearchResult
import app.shared.contracts.http.ReindexResponse

import java.sql.Connection
import java.sql.ResultSet
import java.sql.Types

import kotlinx.datetime.Instant

class MentalThinkingRecordRepository(private val db: Database) {

    /**
     * Inserts a new row; the 32 placeholders follow the column list position by position, so
     * adding a column means changing the list, the placeholder count and every index below
     * together. No existence check is made here, so a duplicate id is left to whatever constraint
     * the table declares.
     */
    fun insert(record: MentalThinkingRecordDto): Unit = db.withConnection { c ->
        c.prepareStatement("""
            INSERT INTO mt_record(
                id, schema_version, type, title, summary, body, state, owner, workspace_id,
                tags, source_type, source_refs,
                related_conversation_ids, related_message_ids, related_instruction_ids,
                related_session_ids, related_agent_ids, related_skill_version_ids,
                related_repository_ids, related_commit_checkpoint_ids, freshness,
                created_at, updated_at, effective_at, freshness_at, review_after_at, expires_at,
                supersedes_record_id, superseded_by_record_id, content_hash, file_ref, version
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
        """.trimIndent()).use { ps ->
            ps.setString(1, record.id)
            ps.setInt(2, record.schemaVersion)
            ps.setString(3, record.type.name)
            ps.setString(4, record.title)
            ps.setString(5, record.summary)
            ps.setString(6, record.body)
            ps.setString(7, record.state.name)
            ps.setString(8, record.owner)
            ps.setString(9, record.workspaceId)
            ps.setStrList(10, record.tags)
            ps.setString(11, record.sourceType)
            ps.setStrList(12, record.sourceRefs)
            ps.setStrList(13, record.relatedConversationIds)
            ps.setStrList(14, record.relatedMessageIds)
            ps.setStrList(15, record.relatedInstructionIds)
            ps.setStrList(16, record.relatedSessionIds)
            ps.setStrList(17, record.relatedAgentIds)
            ps.setStrList(18, record.relatedSkillVersionIds)
            ps.setStrList(19, record.relatedRepositoryIds)
            ps.setStrList(20, record.relatedCommitCheckpointIds)
            ps.setString(21, record.freshness.name)
            ps.setString(22, record.createdAt.toString())
            ps.setString(23, record.updatedAt.toString())
            // Absent optional instants are passed as null instead of text, and rowToRecord maps a
            // null column back to a null field.
            ps.setString(24, record.effectiveAt?.toString())
            ps.setString(25, record.freshnessAt?.toString())
            ps.setString(26, record.reviewAfterAt?.toString())
            ps.setString(27, record.expiresAt?.toString())
            ps.setString(28, record.supersedesRecordId)
            ps.setString(29, record.supersededByRecordId)
            ps.setString(30, record.contentHash)
            ps.setString(31, record.fileRef)
            // The version is stored as given; update() later compares the stored value against its
            // expectedVersion.
            ps.setInt(32, record.version)
            ps.executeUpdate()
        }
    }

    /**
     * Returns the row whose id matches exactly, or null when the query yields no row.
     */
    fun findById(id: String): MentalThinkingRecordDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM mt_record WHERE id = ?").use { ps ->
            ps.setString(1, id)
            ps.executeQuery().use { rs -> if (rs.next()) rowToRecord(rs) else null }
        }
    }

    /**
     * A null workspaceId drops the workspace filter entirely, so it returns the newest rows across
     * every workspace rather than rows whose workspace_id is null.
     */
    fun listByWorkspace(workspaceId: String?, limit: Int = 100): List<MentalThinkingRecordDto> = db.withConnection { c ->
        if (workspaceId == null) {
            c.prepareStatement("SELECT * FROM mt_record ORDER BY updated_at DESC LIMIT ?").use { ps ->
                ps.setInt(1, limit)
                // Rows come back newest first by updated_at, at most limit of them, each converted
                // through rowToRecord.
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rowToRecord(rs)) } }
            }
        } else {
            c.prepareStatement("SELECT * FROM mt_record WHERE workspace_id = ? ORDER BY updated_at DESC LIMIT ?").use { ps ->
                ps.setString(1, workspaceId)
                ps.setInt(2, limit)
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(rowToRecord(rs)) } }
            }
        }
    }

    /**
     * Changes only state and updated_at; version stays the same, so a later update() that passes
     * the version read before this call still matches the row.
     */
    fun updateState(id: String, state: MentalThinkingRecordStateDto, now: Instant): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE mt_record SET state = ?, updated_at = ? WHERE id = ?").use { ps ->
            ps.setString(1, state.name)
            ps.setString(2, now.toString())
            ps.setString(3, id)
            ps.executeUpdate()
        }
    }

    /**
     * freshness_at and updated_at both receive the same now, so right after this call the two
     * timestamps are equal.
     */
    fun updateFreshness(id: String, freshness: FreshnessStateDto, now: Instant): Unit = db.withConnection { c ->
        c.prepareStatement("UPDATE mt_record SET freshness = ?, freshness_at = ?, updated_at = ? WHERE id = ?").use { ps ->
            ps.setString(1, freshness.name)
            ps.setString(2, now.toString())
            ps.setString(3, now.toString())
            ps.setString(4, id)
            ps.executeUpdate()
        }
    }

    fun countByContentHash(contentHash: String): Int = db.withConnection { c ->
        c.prepareStatement("SELECT COUNT(*) AS n FROM mt_record WHERE content_hash = ?").use { ps ->
            ps.setString(1, contentHash)
            // COUNT(*) returns one row even when nothing matches, giving 0 then; the else branch
            // only covers a result with no row at all.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt("n") else 0 }
        }
    }

    /**
     * Writes every column only when both id and the stored version equal expectedVersion, and
     * returns the affected row count. Example: stored version 3, expectedVersion 3 and
     * record.version 4 return 1 and leave 4 stored; repeating the same call returns 0 because the
     * stored version is now 4. The caller picks the new version through record.version.
     */
    fun update(record: MentalThinkingRecordDto, expectedVersion: Int): Int = db.withConnection { c ->
        c.prepareStatement("""
            UPDATE mt_record SET
                schema_version = ?, type = ?, title = ?, summary = ?, body = ?, state = ?, owner = ?,
                workspace_id = ?, tags = ?, source_type = ?, source_refs = ?,
                related_conversation_ids = ?, related_message_ids = ?, related_instruction_ids = ?,
                related_session_ids = ?, related_agent_ids = ?, related_skill_version_ids = ?,
                related_repository_ids = ?, related_commit_checkpoint_ids = ?, freshness = ?,
                created_at = ?, updated_at = ?, effective_at = ?, freshness_at = ?, review_after_at = ?,
                expires_at = ?, supersedes_record_id = ?, superseded_by_record_id = ?,
                content_hash = ?, file_ref = ?, version = ?
            WHERE id = ? AND version = ?
        """.trimIndent()).use { ps ->
            ps.setInt(1, record.schemaVersion)
            ps.setString(2, record.type.name)
            ps.setString(3, record.title)
            ps.setString(4, record.summary)
            ps.setString(5, record.body)
            ps.setString(6, record.state.name)
            ps.setString(7, record.owner)
            ps.setString(8, record.workspaceId)
            ps.setStrList(9, record.tags)
            ps.setString(10, record.sourceType)
            ps.setStrList(11, record.sourceRefs)
            ps.setStrList(12, record.relatedConversationIds)
            ps.setStrList(13, record.relatedMessageIds)
            ps.setStrList(14, record.relatedInstructionIds)
            ps.setStrList(15, record.relatedSessionIds)
            ps.setStrList(16, record.relatedAgentIds)
            ps.setStrList(17, record.relatedSkillVersionIds)
            ps.setStrList(18, record.relatedRepositoryIds)
            ps.setStrList(19, record.relatedCommitCheckpointIds)
            ps.setString(20, record.freshness.name)
            ps.setString(21, record.createdAt.toString())
            ps.setString(22, record.updatedAt.toString())
            ps.setString(23, record.effectiveAt?.toString())
            ps.setString(24, record.freshnessAt?.toString())
            ps.setString(25, record.reviewAfterAt?.toString())
            ps.setString(26, record.expiresAt?.toString())
            ps.setString(27, record.supersedesRecordId)
            ps.setString(28, record.supersededByRecordId)
            ps.setString(29, record.contentHash)
            ps.setString(30, record.fileRef)
            ps.setInt(31, record.version)
            // The id and expectedVersion bind the WHERE clause after the 31 SET values.
            ps.setString(32, record.id)
            ps.setInt(33, expectedVersion)
            ps.executeUpdate()
        }
    }

    fun search(req: MentalThinkingSearchRequest): MentalThinkingSearchResponse = db.withConnection { c ->
        // LIKE pattern for the free-text query, with % and _ backslash-escaped.
        val like = "%${req.query.replace("%", "\\%").replace("_", "\\_")}%"
        // WHERE 1=1 lets every optional filter be appended with a leading AND; args must gain
        // exactly one value per ? in the order the clauses are appended.
        val pooled = StringBuilder("SELECT * FROM mt_record WHERE 1=1")
        val args = mutableListOf<Any?>()

        req.recordType?.let { pooled.append(" AND type = ?"); args.add(it.name) }
        req.state?.let { pooled.append(" AND state = ?"); args.add(it.name) }
        req.freshness?.let { pooled.append(" AND freshness = ?"); args.add(it.name) }
        req.owner?.let { pooled.append(" AND owner = ?"); args.add(it) }
        // Tag and related-id filters match substrings of the stored list text, so the tag "ab"
        // also matches a row tagged "abc".
        req.tag?.let { pooled.append(" AND tags LIKE ?"); args.add("%$it%") }
        req.conversationId?.let { pooled.append(" AND related_conversation_ids LIKE ?"); args.add("%$it%") }
        req.instructionId?.let { pooled.append(" AND related_instruction_ids LIKE ?"); args.add("%$it%") }
        req.sessionId?.let { pooled.append(" AND related_session_ids LIKE ?"); args.add("%$it%") }
        req.repositoryId?.let { pooled.append(" AND related_repository_ids LIKE ?"); args.add("%$it%") }
        // These flags add fixed state conditions with no bind value; all conditions are ANDed, so
        // hasConflict and needsReview both true, or either one with a different req.state, match
        // no row.
        if (req.hasConflict == true) { pooled.append(" AND state = 'CONFLICTED'") }
        if (req.needsReview == true) { pooled.append(" AND state = 'NEEDS_REVIEW'") }

        // The text query is always applied to title, summary and body, which needs the same
        // pattern three times.
        pooled.append(" AND (title LIKE ? OR summary LIKE ? OR body LIKE ?)")
        args.add(like); args.add(like); args.add(like)

        // The limit is bound last, matching the final placeholder.
        pooled.append(" ORDER BY updated_at DESC LIMIT ?")
        args.add(req.limit)

        val ps = c.prepareStatement(pooled.toString())
        ps.use { stmt ->
            args.forEachIndexed { idx, v ->
                when (v) {
                    is String -> stmt.setString(idx + 1, v)
                    is Int -> stmt.setInt(idx + 1, v)
                    is Enum<*> -> stmt.setString(idx + 1, v.name)
                    // Values are bound by 1-based position; only String, Int, Enum and null are
                    // handled here.
                    null -> stmt.setNull(idx + 1, Types.VARCHAR)
                }
            }
            stmt.executeQuery().use { rs ->
                val results = buildList {
                    while (rs.next()) {
                        val rec = rowToRecord(rs)
                        // Each hit carries the record, the first 180 characters of its summary and
                        // a constant 1.0, so result order comes only from updated_at.
                        add(MentalThinkingSearchResult(rec, rec.summary.take(180), 1.0))
                    }
                }
                // The second response field is always null here.
                MentalThinkingSearchResponse(results, null)
            }
        }
    }

    fun reindex(): ReindexResponse = db.withConnection { c ->
        // Rebuilds the full-text table from every row of mt_record.
        c.prepareStatement("DELETE FROM mt_record_fts").use { it.execute() }
        // Because the full-text table was emptied first, rows for records no longer in mt_record
        // do not survive the rebuild; n counts the rows copied and becomes the first
        // ReindexResponse value.
        var n = 0
        // Nothing in this method detects conflicts, so this value is always 0.
        val conflicts = 0
        c.prepareStatement("SELECT id, title, summary, body, tags FROM mt_record").use { ps ->
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    // A new insert statement is prepared for each source row while the outer
                    // result set stays open on the same connection; tags are copied as raw column
                    // text, not decoded.
                    c.prepareStatement("INSERT INTO mt_record_fts(record_id, title, summary, body, tags) VALUES(?,?,?,?,?)").use { ins ->
                        ins.setString(1, rs.getString("id"))
                        ins.setString(2, rs.getString("title"))
                        ins.setString(3, rs.getString("summary"))
                        ins.setString(4, rs.getString("body"))
                        ins.setString(5, rs.getString("tags"))
                        ins.executeUpdate()
                    }
                    n++
                }
            }
        }
        ReindexResponse(n, conflicts)
    }

    /**
     * Maps the current row to a DTO, reading columns by name, so it fits any SELECT * on mt_record
     * and requires the cursor already moved onto a row by next().
     */
    private fun rowToRecord(rs: ResultSet): MentalThinkingRecordDto {
        fun listCol(col: String): List<String> {
            // A SQL NULL list column becomes an empty list; otherwise the text is decoded as a
            // JSON array of strings, and malformed text throws.
            val raw = rs.getString(col) ?: return emptyList()
            return mentalThinkingAndContextJson.decodeFromString<List<String>>(raw)
        }
        // Enum names and timestamps must match what the writers stored: valueOf throws for an
        // unknown name, Instant.parse throws for bad text, and getInt returns 0 for a NULL
        // schema_version or version.
        return MentalThinkingRecordDto(
            id = rs.getString("id"),
            schemaVersion = rs.getInt("schema_version"),
            type = MentalThinkingRecordTypeDto.valueOf(rs.getString("type")),
            title = rs.getString("title"),
            summary = rs.getString("summary"),
            body = rs.getString("body"),
            state = MentalThinkingRecordStateDto.valueOf(rs.getString("state")),
            owner = rs.getString("owner"),
            workspaceId = rs.getString("workspace_id"),
            tags = listCol("tags"),
            sourceType = rs.getString("source_type"),
            sourceRefs = listCol("source_refs"),
            relatedConversationIds = listCol("related_conversation_ids"),
            relatedMessageIds = listCol("related_message_ids"),
            relatedInstructionIds = listCol("related_instruction_ids"),
            relatedSessionIds = listCol("related_session_ids"),
            relatedAgentIds = listCol("related_agent_ids"),
            relatedSkillVersionIds = listCol("related_skill_version_ids"),
            relatedRepositoryIds = listCol("related_repository_ids"),
            relatedCommitCheckpointIds = listCol("related_commit_checkpoint_ids"),
            freshness = FreshnessStateDto.valueOf(rs.getString("freshness")),
            createdAt = Instant.parse(rs.getString("created_at")),
            updatedAt = Instant.parse(rs.getString("updated_at")),
            effectiveAt = rs.getString("effective_at")?.let { Instant.parse(it) },
            freshnessAt = rs.getString("freshness_at")?.let { Instant.parse(it) },
            reviewAfterAt = rs.getString("review_after_at")?.let { Instant.parse(it) },
            expiresAt = rs.getString("expires_at")?.let { Instant.parse(it) },
            supersedesRecordId = rs.getString("supersedes_record_id"),
            supersededByRecordId = rs.getString("superseded_by_record_id"),
            contentHash = rs.getString("content_hash"),
            fileRef = rs.getString("file_ref"),
            version = rs.getInt("version"),
        )
    }
}
