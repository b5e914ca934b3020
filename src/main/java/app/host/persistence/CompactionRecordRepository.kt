/*
 * Stores compaction records as rows of the compaction_record table and reads them back as
 * CompactionRecordDto values. Each public method borrows a connection through db.withConnection,
 * prepares one statement and closes statements and result sets with use. Enums are written as
 * their names and restored with valueOf, instants as toString text restored with Instant.parse,
 * and string lists through setStrList and getRecordStrList. Every read maps rows through
 * rowToRecord, and compare loads two records on one connection and diffs their retained decisions.
 */
package app.host.persistence

import app.shared.contracts.http.CompactionComparisonDto
import app.shared.contracts.http.CompactionRecordDto
import app.shared.contracts.http.CompactionStateDto
import app.shared.contracts.http.CompactionTargetTypeDto
import app.shared.contracts.http.CompactionValidationStatusDto

import java.sql.Connection
import java.sql.ResultSet

import kotlinx.datetime.Instant

/**
 * CompactionRecordRepository — persistence for compaction_record table.
 */
class CompactionRecordRepository(private val db: Database) {

    /**
     * Appends one row with all 29 columns. The parameter indexes must follow the column list order
     * exactly, so adding or moving a column means renumbering both the list and every setter after
     * it.
     */
    fun insert(record: CompactionRecordDto) {
        db.withConnection { conn ->
            conn.prepareStatement("""INSERT INTO compaction_record(
                id, target_type, target_id, source_scope_start, source_scope_end,
                source_ids, source_hashes, structured_summary, retained_decisions,
                retained_constraints, retained_assumptions, retained_open_questions,
                retained_answers, retained_blockers, retained_dependencies, retained_evidence,
                retained_file_references, retained_commit_references, last_known_state,
                model, provider, policy_version, created_at, input_token_estimate,
                output_token_count, validation_status, supersedes_compaction_id, content_hash, state
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""").use { ps ->
                ps.setString(1, record.id)
                // Stored by enum name, so renaming a CompactionTargetTypeDto constant makes
                // rowToRecord's valueOf throw for rows written under the old name.
                ps.setString(2, record.targetType.name)
                ps.setString(3, record.targetId)
                // The scope bounds and createdAt are stored as Instant text, which rowToRecord
                // turns back into instants with Instant.parse.
                ps.setString(4, record.sourceScopeStart.toString())
                ps.setString(5, record.sourceScopeEnd.toString())
                // Lists are written through setStrList; rowToRecord reads them back with
                // getRecordStrList, which decodes JSON and turns a NULL column into an empty list.
                ps.setStrList(6, record.sourceIds)
                ps.setStrList(7, record.sourceHashes)
                ps.setString(8, record.structuredSummary)
                ps.setStrList(9, record.retainedDecisions)
                ps.setStrList(10, record.retainedConstraints)
                ps.setStrList(11, record.retainedAssumptions)
                ps.setStrList(12, record.retainedOpenQuestions)
                ps.setStrList(13, record.retainedAnswers)
                ps.setStrList(14, record.retainedBlockers)
                ps.setStrList(15, record.retainedDependencies)
                ps.setStrList(16, record.retainedEvidence)
                ps.setStrList(17, record.retainedFileReferences)
                ps.setStrList(18, record.retainedCommitReferences)
                ps.setString(19, record.lastKnownState)
                ps.setString(20, record.model)
                // provider is nullable, so a missing value is bound as an explicit VARCHAR NULL
                // rather than passed to setString.
                if (record.provider != null) ps.setString(21, record.provider)
                else ps.setNull(21, java.sql.Types.VARCHAR)
                ps.setString(22, record.policyVersion)
                ps.setString(23, record.createdAt.toString())
                ps.setInt(24, record.inputTokenEstimate)
                ps.setInt(25, record.outputTokenCount)
                ps.setString(26, record.validationStatus.name)
                ps.setString(27, record.supersedesCompactionId)
                ps.setString(28, record.contentHash)
                ps.setString(29, record.state.name)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns the single row with the greatest created_at for this target, or null when the target
     * has no rows.
     */
    fun findLatestForTarget(targetType: CompactionTargetTypeDto, targetId: String): CompactionRecordDto? {
        return db.withConnection { conn ->
            conn.prepareStatement(
                "SELECT * FROM compaction_record WHERE target_type = ? AND target_id = ? ORDER BY created_at DESC LIMIT 1"
            ).use { ps ->
                ps.setString(1, targetType.name)
                ps.setString(2, targetId)
                ps.executeQuery().use { rs ->
                    if (rs.next()) rowToRecord(rs) else null
                }
            }
        }
    }

    /**
     * Returns up to limit rows for the target, newest first, or an empty list when there are none;
     * the default limit is 50.
     */
    fun listForTarget(targetType: CompactionTargetTypeDto, targetId: String, limit: Int = 50): List<CompactionRecordDto> {
        return db.withConnection { conn ->
            conn.prepareStatement(
                "SELECT * FROM compaction_record WHERE target_type = ? AND target_id = ? ORDER BY created_at DESC LIMIT ?"
            ).use { ps ->
                ps.setString(1, targetType.name)
                ps.setString(2, targetId)
                ps.setInt(3, limit)
                ps.executeQuery().use { rs ->
                    buildList {
                        // Each step of the cursor maps the current row, so the list keeps the
                        // query's newest-first order.
                        while (rs.next()) add(rowToRecord(rs))
                    }
                }
            }
        }
    }

    /**
     * Returns null when either id is missing, so callers cannot tell which of the two lookups
     * failed. Both lookups share one connection.
     */
    fun compare(newerId: String, olderId: String): CompactionComparisonDto? {
        return db.withConnection { conn ->
            val newer = findById(conn, newerId) ?: return@withConnection null
            val older = findById(conn, olderId) ?: return@withConnection null
            // Set difference by equality, keeping order and duplicates. For example, newer [a, b,
            // c] and older [b, d] give added [a, c] and removed [d]. Only retainedDecisions is
            // compared; the other retained lists are not diffed.
            val added   = newer.retainedDecisions.filterNot { older.retainedDecisions.contains(it) }
            val removed = older.retainedDecisions.filterNot { newer.retainedDecisions.contains(it) }
            CompactionComparisonDto(newer, older, added, removed)
        }
    }

    /**
     * The public overload opens its own connection, while the private one reuses the caller's so
     * compare can do both lookups on one connection.
     */
    fun findById(id: String): CompactionRecordDto? = db.withConnection { conn -> findById(conn, id) }

    private fun findById(conn: Connection, id: String): CompactionRecordDto? {
        return conn.prepareStatement("SELECT * FROM compaction_record WHERE id = ?").use { ps ->
            ps.setString(1, id)
            // Only the first matching row is mapped; with no match the result is null.
            ps.executeQuery().use { rs -> if (rs.next()) rowToRecord(rs) else null }
        }
    }

    /**
     * Maps the row the cursor is currently on, by column name, so it must be called only after
     * rs.next() returns true. An unknown enum name makes valueOf throw IllegalArgumentException,
     * and malformed instant text makes Instant.parse throw.
     */
    private fun rowToRecord(rs: ResultSet) = CompactionRecordDto(
        id                       = rs.getString("id"),
        targetType               = CompactionTargetTypeDto.valueOf(rs.getString("target_type")),
        targetId                 = rs.getString("target_id"),
        sourceScopeStart         = Instant.parse(rs.getString("source_scope_start")),
        sourceScopeEnd           = Instant.parse(rs.getString("source_scope_end")),
        sourceIds                = rs.getRecordStrList("source_ids"),
        sourceHashes             = rs.getRecordStrList("source_hashes"),
        structuredSummary        = rs.getString("structured_summary"),
        retainedDecisions        = rs.getRecordStrList("retained_decisions"),
        retainedConstraints      = rs.getRecordStrList("retained_constraints"),
        retainedAssumptions      = rs.getRecordStrList("retained_assumptions"),
        retainedOpenQuestions    = rs.getRecordStrList("retained_open_questions"),
        retainedAnswers          = rs.getRecordStrList("retained_answers"),
        retainedBlockers         = rs.getRecordStrList("retained_blockers"),
        retainedDependencies     = rs.getRecordStrList("retained_dependencies"),
        retainedEvidence         = rs.getRecordStrList("retained_evidence"),
        retainedFileReferences   = rs.getRecordStrList("retained_file_references"),
        retainedCommitReferences = rs.getRecordStrList("retained_commit_references"),
        lastKnownState           = rs.getString("last_known_state"),
        model                    = rs.getString("model"),
        provider                 = rs.getString("provider"),
        policyVersion            = rs.getString("policy_version"),
        createdAt                = Instant.parse(rs.getString("created_at")),
        inputTokenEstimate       = rs.getInt("input_token_estimate"),
        outputTokenCount         = rs.getInt("output_token_count"),
        validationStatus         = CompactionValidationStatusDto.valueOf(rs.getString("validation_status")),
        supersedesCompactionId   = rs.getString("supersedes_compaction_id"),
        contentHash              = rs.getString("content_hash"),
        state                    = CompactionStateDto.valueOf(rs.getString("state")),
    )
}

// A NULL column decodes to an empty list.
private fun ResultSet.getRecordStrList(col: String): List<String> =
    getString(col)?.let { mentalThinkingAndContextJson.decodeFromString<List<String>>(it) } ?: emptyList()
