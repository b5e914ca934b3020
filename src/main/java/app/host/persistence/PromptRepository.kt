package app.host.persistence

import app.shared.domain.PromptDefinition
import app.shared.domain.PromptDependency
import app.shared.domain.PromptExecutionReceipt
import app.shared.domain.PromptExecutionStatus
import app.shared.domain.RoadmapEntry

import java.security.MessageDigest
import java.sql.ResultSet
import java.sql.SQLIntegrityConstraintViolationException

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * DB access for the Prompt & Roadmap Governance module.
 *
 * Prompt definition records are persisted as JSON in definition_json with
 * indexed columns for fast lookup; receipts as JSON with a content hash
 * over the receipt payload. Repository functions are synchronous.
 *
 * All reads and writes go through Database.withConnection; statements and
 * result sets close via use {}, and list results are materialized fully
 * inside the connection block.
 */
class PromptRepository(private val db: Database) {

    /**
     * This one Json instance writes definition_json and receipt_json, reads them back, and feeds
     * receiptPayloadHash. encodeDefaults makes fields still at their default values appear in the
     * output. ignoreUnknownKeys lets stored JSON with extra keys decode without an exception.
     * Changing either setting changes the serialized text, and so the hash, for the same receipt.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Reusable list serializers built from the element serializers of the kotlinx builtins; the
     * two fields below expose the same objects under explicit KSerializer types.
     */
    private val stringList = ListSerializer(String.serializer())
    private val dependencyList = ListSerializer(PromptDependency.serializer())

    private val depsSerializer: KSerializer<List<PromptDependency>> = dependencyList
    private val strsSerializer: KSerializer<List<String>> = stringList

    // --- Prompt definition records ------------------------------------------

    /**
     * Insert or update a prompt definition record. Idempotent upsert keyed on
     * (prompt_id, version). Returns the updated_at stamp.
     */
    fun upsertPrompt(definition: PromptDefinition): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // The dialect picks the SQL text, but both forms take the same 23 parameters in the same
        // column order, so the one binding block below serves either. On an existing (prompt_id,
        // version) only the listed columns change; prompt_number, canonical_title, short_purpose,
        // full_content_reference, category, runtime_proof_required, created_at and schema_version
        // keep the values from the first insert.
        val sql = when (db.hostDialect) {
            // SQLite upsert. The ON CONFLICT target needs a unique index or constraint on
            // (prompt_id, version), and excluded names the row whose insert collided.
            Dialect.SQLITE -> """INSERT INTO prompt_registry(
                     prompt_id, prompt_number, canonical_title, short_purpose,
                     full_content_reference, version, content_hash, authority_status,
                     execution_status, related_executive, category, runtime_proof_required,
                     approved_by, approval_date, effective_date, supersedes, superseded_by,
                     created_at, updated_at, review_date, retention_status, schema_version,
                     definition_json)
                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                   ON CONFLICT(prompt_id, version) DO UPDATE SET
                     content_hash = excluded.content_hash,
                     authority_status = excluded.authority_status,
                     execution_status = excluded.execution_status,
                     related_executive = excluded.related_executive,
                     approved_by = excluded.approved_by,
                     approval_date = excluded.approval_date,
                     effective_date = excluded.effective_date,
                     supersedes = excluded.supersedes,
                     superseded_by = excluded.superseded_by,
                     updated_at = excluded.updated_at,
                     review_date = excluded.review_date,
                     retention_status = excluded.retention_status,
                     definition_json = excluded.definition_json"""
            // HOLDLOCK keeps a range lock on the matched key for the whole MERGE. Two concurrent
            // upserts of the same key therefore run one after the other, and cannot both take the
            // NOT MATCHED branch. T-SQL requires MERGE to end with a semicolon.
            Dialect.HOSTED_TSQL -> """MERGE INTO prompt_registry WITH (HOLDLOCK) AS target
                   USING (VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)) AS source(
                     prompt_id, prompt_number, canonical_title, short_purpose,
                     full_content_reference, version, content_hash, authority_status,
                     execution_status, related_executive, category, runtime_proof_required,
                     approved_by, approval_date, effective_date, supersedes, superseded_by,
                     created_at, updated_at, review_date, retention_status, schema_version,
                     definition_json
                   )
                   ON target.prompt_id = source.prompt_id AND target.version = source.version
                   WHEN MATCHED THEN UPDATE SET
                     content_hash = source.content_hash,
                     authority_status = source.authority_status,
                     execution_status = source.execution_status,
                     related_executive = source.related_executive,
                     approved_by = source.approved_by,
                     approval_date = source.approval_date,
                     effective_date = source.effective_date,
                     supersedes = source.supersedes,
                     superseded_by = source.superseded_by,
                     updated_at = source.updated_at,
                     review_date = source.review_date,
                     retention_status = source.retention_status,
                     definition_json = source.definition_json
                   WHEN NOT MATCHED THEN INSERT (
                     prompt_id, prompt_number, canonical_title, short_purpose,
                     full_content_reference, version, content_hash, authority_status,
                     execution_status, related_executive, category, runtime_proof_required,
                     approved_by, approval_date, effective_date, supersedes, superseded_by,
                     created_at, updated_at, review_date, retention_status, schema_version,
                     definition_json
                   ) VALUES (
                     source.prompt_id, source.prompt_number, source.canonical_title, source.short_purpose,
                     source.full_content_reference, source.version, source.content_hash, source.authority_status,
                     source.execution_status, source.related_executive, source.category, source.runtime_proof_required,
                     source.approved_by, source.approval_date, source.effective_date, source.supersedes, source.superseded_by,
                     source.created_at, source.updated_at, source.review_date, source.retention_status, source.schema_version,
                     source.definition_json
                   );"""
        }
        // Indexes follow the column list exactly. For example, index 6 is version and index 19 is
        // updated_at, so adding a column means renumbering every later index and adding a
        // placeholder to both SQL forms.
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, definition.promptId)
            ps.setInt(2, definition.promptNumber)
            ps.setString(3, definition.canonicalTitle)
            ps.setString(4, definition.shortPurpose)
            ps.setString(5, definition.fullContentReference)
            ps.setInt(6, definition.version)
            ps.setString(7, definition.contentHash)
            // Enum constants are stored by name. These indexed columns serve lookups and filters
            // such as the retention_status checks below, while reads rebuild the object only from
            // definition_json.
            ps.setString(8, definition.status.name)
            ps.setString(9, definition.executionStatus.name)
            ps.setString(10, definition.relatedExecutive)
            ps.setString(11, definition.category.name)
            // The boolean is stored as the integer 1 or 0 so one binding works for both dialects.
            ps.setInt(12, if (definition.runtimeProofRequired) 1 else 0)
            ps.setString(13, definition.approvedBy)
            // When a date is absent, the null string passes to setString and the column is written
            // as SQL NULL.
            ps.setString(14, definition.approvalDate?.toString())
            ps.setString(15, definition.effectiveDate?.toString())
            ps.setString(16, definition.supersedes)
            ps.setString(17, definition.supersededBy)
            // created_at comes from the definition itself, while updated_at is the current time
            // taken at the top of this method.
            ps.setString(18, definition.createdAt.toString())
            ps.setString(19, now)
            ps.setString(20, definition.reviewDate?.toString())
            ps.setString(21, definition.retentionStatus.name)
            ps.setInt(22, definition.schemaVersion)
            // The whole definition is serialized here, and the load methods decode only this
            // column.
            ps.setString(23, json.encodeToString(PromptDefinition.serializer(), definition))
            ps.executeUpdate()
        }
        // The same string that was bound as updated_at is parsed back, so the returned Instant
        // equals the stored stamp.
        Instant.parse(now)
    }

    /**
     * Load a prompt by ID: the given version, or otherwise the latest
     * non-superseded version, if any.
     */
    fun loadPrompt(promptId: String, version: Int? = null): PromptDefinition? = db.withConnection { c ->
        if (version != null) {
            // An exact version lookup applies no retention filter, so it also returns records
            // marked SUPERSEDED.
            c.prepareStatement(
                "SELECT definition_json FROM prompt_registry WHERE prompt_id = ? AND version = ?"
            ).use { ps ->
                ps.setString(1, promptId)
                ps.setInt(2, version)
                // Only the first row is read; the conflict key on (prompt_id, version) allows at
                // most one.
                ps.executeQuery().use { rs ->
                    if (rs.next()) decode(rs) else null
                }
            }
        } else {
            // Active version: the most recent non-superseded record with this ID.
            c.prepareStatement(
                """SELECT definition_json FROM prompt_registry
                   WHERE prompt_id = ? AND retention_status != 'SUPERSEDED'
                   ORDER BY version DESC"""
            ).use { ps ->
                ps.maxRows = 1
                // maxRows = 1 hands back only the highest remaining version. For example, with
                // versions 1, 2 and 3 where 3 is SUPERSEDED, version 2 is returned. It returns
                // null when every version is superseded or the ID is unknown.
                ps.setString(1, promptId)
                ps.executeQuery().use { rs ->
                    if (rs.next()) decode(rs) else null
                }
            }
        }
    }

    /**
     * Returns every non-superseded record across all IDs, ordered by prompt_number and then newest
     * version first. A prompt with two non-superseded versions appears twice, and the result is
     * empty when no rows qualify.
     */
    fun loadAllPrompts(): List<PromptDefinition> = db.withConnection { c ->
        c.prepareStatement(
            """SELECT definition_json FROM prompt_registry
               WHERE retention_status != 'SUPERSEDED' ORDER BY prompt_number ASC, version DESC"""
        ).use { ps ->
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(decode(rs)) }
            }
        }
    }

    /**
     * Rows whose prompt_id equals excludingId are ignored, so a prompt's own versions never count
     * against its number. Superseded rows of other prompts are ignored as well.
     */
    fun activePromptNumberExists(promptNumber: Int, excludingId: String): Boolean = db.withConnection { c ->
        c.prepareStatement(
            """SELECT 1 FROM prompt_registry
               WHERE prompt_number = ? AND prompt_id != ? AND retention_status != 'SUPERSEDED'"""
        ).use { ps ->
            ps.maxRows = 1
            ps.setInt(1, promptNumber)
            ps.setString(2, excludingId)
            // The result is true when at least one row matched; the selected constant is never
            // read.
            ps.executeQuery().use { rs -> rs.next() }
        }
    }

    /**
     * No retention filter is applied, so an ID whose every version is superseded still counts as
     * existing.
     */
    fun promptIdExists(promptId: String): Boolean = db.withConnection { c ->
        c.prepareStatement(
            "SELECT 1 FROM prompt_registry WHERE prompt_id = ?"
        ).use { ps ->
            ps.maxRows = 1
            ps.setString(1, promptId)
            ps.executeQuery().use { rs -> rs.next() }
        }
    }

    // --- Execution receipts -------------------------------------------------

    /**
     * Insert an execution receipt. Returns true when the receipt was written,
     * false when the insert was rejected by an integrity constraint.
     */
    fun insertReceipt(receipt: PromptExecutionReceipt, payloadHash: String): Boolean =
        db.withConnection { c ->
            try {
                // payloadHash is stored as given in content_hash_payload. receiptPayloadHash
                // hashes the same serializer output that this method writes to receipt_json.
                c.prepareStatement(
                    """INSERT INTO prompt_execution_receipt(
                     receipt_id, prompt_id, prompt_number, prompt_version, content_hash,
                     authority_valid, dependency_valid, invoking_identity, issue_id, branch,
                     base_commit, start_timestamp, completion_timestamp, repository,
                     executive_association, final_classification, next_allowed_prompt,
                     trace_id, receipt_json, content_hash_payload)
                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
                ).use { ps ->
                    ps.setString(1, receipt.receiptId)
                    ps.setString(2, receipt.promptId)
                    ps.setInt(3, receipt.promptNumber)
                    ps.setInt(4, receipt.promptVersion)
                    ps.setString(5, receipt.contentHash)
                    // Both validation flags are stored as 1 or 0, mirroring the boolean column in
                    // the prompt upsert.
                    ps.setInt(6, if (receipt.authorityValidation.valid) 1 else 0)
                    ps.setInt(7, if (receipt.dependencyValidation.valid) 1 else 0)
                    ps.setString(8, receipt.invokingIdentity)
                    ps.setString(9, receipt.issueId)
                    ps.setString(10, receipt.branch)
                    ps.setString(11, receipt.baseCommit)
                    ps.setString(12, receipt.startTimestamp.toString())
                    // A receipt without a completion time stores SQL NULL here.
                    ps.setString(13, receipt.completionTimestamp?.toString())
                    ps.setString(14, receipt.repository)
                    ps.setString(15, receipt.executiveAssociation)
                    ps.setString(16, receipt.finalClassification.name)
                    ps.setString(17, receipt.nextAllowedPrompt)
                    ps.setString(18, receipt.traceId)
                    ps.setString(19, json.encodeToString(PromptExecutionReceipt.serializer(), receipt))
                    ps.setString(20, payloadHash)
                    ps.executeUpdate()
                }
                // The method reaches true only when executeUpdate returned without throwing.
                // SQLExceptions other than the integrity-constraint kind propagate to the caller.
                true
            } catch (e: SQLIntegrityConstraintViolationException) {
                // The row already exists; report that nothing was written.
                false
            }
        }

    /**
     * Returns null when no receipt matches. If several rows share prompt_id and trace_id, the
     * first one the database returns wins.
     */
    fun loadReceipt(promptId: String, traceId: String): PromptExecutionReceipt? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT receipt_json FROM prompt_execution_receipt WHERE prompt_id = ? AND trace_id = ?"
        ).use { ps ->
            ps.setString(1, promptId)
            ps.setString(2, traceId)
            ps.executeQuery().use { rs ->
                if (rs.next()) decodeReceipt(rs) else null
            }
        }
    }

    fun loadAllReceipts(promptId: String): List<PromptExecutionReceipt> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT receipt_json FROM prompt_execution_receipt WHERE prompt_id = ? ORDER BY start_timestamp ASC"
        ).use { ps ->
            ps.setString(1, promptId)
            // Receipts are decoded from receipt_json in start_timestamp order; an unknown promptId
            // yields an empty list.
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(decodeReceipt(rs)) }
            }
        }
    }

    // --- Roadmap entries ----------------------------------------------------

    fun upsertRoadmapEntry(entry: RoadmapEntry): Instant = db.withConnection { c ->
        val now = Clock.System.now().toString()
        // Roadmap upsert keyed on roadmap_item_id. The update changes every column except
        // roadmap_item_id and created_at, so the returned stamp is stored only when the row is
        // first inserted.
        val sql = when (db.hostDialect) {
            Dialect.SQLITE -> """INSERT INTO prompt_roadmap(
                     roadmap_item_id, prompt_id, sequence_position, executive, phase, status,
                     dependencies, required_approvals, evidence, blocked_reason, next_permitted_entries, created_at)
                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?)
                   ON CONFLICT(roadmap_item_id) DO UPDATE SET
                     prompt_id = excluded.prompt_id,
                     sequence_position = excluded.sequence_position,
                     executive = excluded.executive,
                     phase = excluded.phase,
                     status = excluded.status,
                     dependencies = excluded.dependencies,
                     required_approvals = excluded.required_approvals,
                     evidence = excluded.evidence,
                     blocked_reason = excluded.blocked_reason,
                     next_permitted_entries = excluded.next_permitted_entries"""
            // The same HOLDLOCK MERGE pattern as the prompt upsert, with 12 parameters bound below
            // in column order.
            Dialect.HOSTED_TSQL -> """MERGE INTO prompt_roadmap WITH (HOLDLOCK) AS target
                   USING (VALUES (?,?,?,?,?,?,?,?,?,?,?,?)) AS source(
                     roadmap_item_id, prompt_id, sequence_position, executive, phase, status,
                     dependencies, required_approvals, evidence, blocked_reason, next_permitted_entries, created_at
                   )
                   ON target.roadmap_item_id = source.roadmap_item_id
                   WHEN MATCHED THEN UPDATE SET
                     prompt_id = source.prompt_id,
                     sequence_position = source.sequence_position,
                     executive = source.executive,
                     phase = source.phase,
                     status = source.status,
                     dependencies = source.dependencies,
                     required_approvals = source.required_approvals,
                     evidence = source.evidence,
                     blocked_reason = source.blocked_reason,
                     next_permitted_entries = source.next_permitted_entries
                   WHEN NOT MATCHED THEN INSERT (
                     roadmap_item_id, prompt_id, sequence_position, executive, phase, status,
                     dependencies, required_approvals, evidence, blocked_reason, next_permitted_entries, created_at
                   ) VALUES (
                     source.roadmap_item_id, source.prompt_id, source.sequence_position, source.executive,
                     source.phase, source.status, source.dependencies, source.required_approvals,
                     source.evidence, source.blocked_reason, source.next_permitted_entries, source.created_at
                   );"""
        }
        c.prepareStatement(sql).use { ps ->
            ps.setString(1, entry.roadmapItemId)
            ps.setString(2, entry.promptId)
            ps.setInt(3, entry.sequencePosition)
            ps.setString(4, entry.executive)
            ps.setString(5, entry.phase)
            ps.setString(6, entry.status.name)
            // Lists are stored as newline-joined text and split back apart in roadmapEntry. For
            // example, ["a","b"] becomes "a\nb", and an empty list becomes "", which reads back as
            // []. An element containing a newline reads back as two elements, and blank elements
            // are dropped.
            ps.setString(7, entry.dependencies.joinToString("\n"))
            ps.setString(8, entry.requiredApprovals.joinToString("\n"))
            ps.setString(9, entry.evidence.joinToString("\n"))
            ps.setString(10, entry.blockedReason)
            ps.setString(11, entry.nextPermittedEntries.joinToString("\n"))
            // created_at takes the current time, which the conflict branch leaves untouched on
            // later upserts.
            ps.setString(12, now)
            ps.executeUpdate()
        }
        Instant.parse(now)
    }

    /**
     * A plain Statement suffices because the query has no parameters. Columns are then read by
     * name, so the order of SELECT * does not matter.
     */
    fun loadRoadmap(): List<RoadmapEntry> = db.withConnection { c ->
        c.createStatement().use { st ->
            st.executeQuery(
                "SELECT * FROM prompt_roadmap ORDER BY sequence_position ASC"
            ).use { rs ->
                buildList { while (rs.next()) add(roadmapEntry(rs)) }
            }
        }
    }

    // --- Row decoders -------------------------------------------------------

    private fun decode(rs: ResultSet): PromptDefinition =
        json.decodeFromString(PromptDefinition.serializer(), rs.getString("definition_json"))

    /**
     * Like decode, this reads only the JSON column; malformed JSON raises the serializer's
     * exception out of the calling load method.
     */
    private fun decodeReceipt(rs: ResultSet): PromptExecutionReceipt =
        json.decodeFromString(PromptExecutionReceipt.serializer(), rs.getString("receipt_json"))

    /**
     * status must hold an exact PromptExecutionStatus constant name, or valueOf throws
     * IllegalArgumentException. The list columns are split on the same newline used when writing,
     * and getString gives null for SQL NULL, on which split throws.
     */
    private fun roadmapEntry(rs: ResultSet): RoadmapEntry = RoadmapEntry(
        roadmapItemId = rs.getString("roadmap_item_id"),
        promptId = rs.getString("prompt_id"),
        sequencePosition = rs.getInt("sequence_position"),
        executive = rs.getString("executive"),
        phase = rs.getString("phase"),
        status = PromptExecutionStatus.valueOf(rs.getString("status")),
        dependencies = rs.getString("dependencies").split("\n").filter { it.isNotBlank() },
        requiredApprovals = rs.getString("required_approvals").split("\n").filter { it.isNotBlank() },
        evidence = rs.getString("evidence").split("\n").filter { it.isNotBlank() },
        blockedReason = rs.getString("blocked_reason"),
        nextPermittedEntries = rs.getString("next_permitted_entries").split("\n").filter { it.isNotBlank() },
    )

    // --- Content hash helpers -----------------------------------------------

    /** Lower-case hex SHA-256 digest of the UTF-8 bytes of [input]. */
    private fun sha256(input: String): String {
        // A new MessageDigest is created on each call, so concurrent callers share no digest
        // state.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
        // %02x formats each signed byte as its unsigned two-digit hex value. For example, -1
        // becomes "ff" and 10 becomes "0a", so the 32-byte digest yields 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** SHA-256 hex digest of the provided content string. */
    fun contentHash(content: String): String = sha256(content)

    /** Receipt payload integrity check: SHA-256 over the serialized receipt. */
    fun receiptPayloadHash(receipt: PromptExecutionReceipt): String =
        sha256(json.encodeToString(PromptExecutionReceipt.serializer(), receipt))
}
