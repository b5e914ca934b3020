/*
 * Stores and reads skills, their versions, approvals, rollbacks, test runs and idempotency results
 * through prepared SQL statements, each run inside db.withConnection. Writes stamp times with
 * Clock.System.now() as ISO text. mapSkill and mapVersion turn result rows back into SkillRow and
 * SkillVersionRow, and toSummary, toVersionDto and toVersionSummary turn those rows into HTTP
 * DTOs. Skill writes also rewrite the skill_fts row from the current name and purpose, so search
 * can find renamed skills. Draft versions are edited under an optimistic revision check, and
 * approval tokens are consumed once through a conditional update on used_at.
 */
package app.host.persistence

import app.shared.contracts.http.EvaluationScenarioDto
import app.shared.contracts.http.SkillCategoryDto
import app.shared.contracts.http.SkillDraftDto
import app.shared.contracts.http.SkillLifecycleDto
import app.shared.contracts.http.SkillModelRequirementsDto
import app.shared.contracts.http.SkillScopeDto
import app.shared.contracts.http.SkillStatusDto
import app.shared.contracts.http.SkillSummaryDto
import app.shared.contracts.http.SkillValidationStatusDto
import app.shared.contracts.http.SkillVersionDto
import app.shared.contracts.http.SkillVersionSummaryDto
import app.shared.contracts.http.SkillVisibilityDto
import java.sql.ResultSet
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Persistence for skills, versions, runs, approvals, and related records.
 *
 * Enum values are stored by their names; list and object fields are stored as JSON text.
 */
class SkillRepository(private val db: app.host.persistence.Database) {

    /**
     * The shared Json instance writes default values, so stored text always carries every field.
     * It ignores unknown keys, so JSON with fields the DTOs no longer declare still decodes. Every
     * encode and decode in this class goes through it.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    // ---- Skill writes ----

    fun createSkill(workspaceId: String, id: String, name: String, purpose: String, category: SkillCategoryDto, owner: String, scope: SkillScopeDto, visibility: SkillVisibilityDto = SkillVisibilityDto.PRIVATE): Instant {
        // A new skill always starts with status DRAFT and has no published version, no draft
        // version and no retirement time. One clock string is used for created_at, updated_at and
        // the return value, so the returned Instant is exactly what was stored.
        return db.withConnection { conn ->
            val now = Clock.System.now().toString()
            conn.prepareStatement(
                """INSERT INTO skill(id, workspace_id, name, purpose, category, owner, scope, status,
                   visibility, current_published_version_id, draft_version_id, created_at, updated_at, retired_at)
                   VALUES(?,?,?,?,?,?,?, 'DRAFT', ?, NULL, NULL, ?, ?, NULL)"""
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, workspaceId)
                ps.setString(3, name); ps.setString(4, purpose); ps.setString(5, category.name)
                ps.setString(6, owner); ps.setString(7, scope.name)
                ps.setString(8, visibility.name)
                ps.setString(9, now); ps.setString(10, now)
                ps.executeUpdate()
            }
            // FTS sync
            conn.prepareStatement("INSERT OR REPLACE INTO skill_fts(skill_id, name, purpose) VALUES(?,?,?)")
                .use { ps -> ps.setString(1, id); ps.setString(2, name); ps.setString(3, purpose); ps.executeUpdate() }
            // The method parses the stored string again instead of reading the clock a second
            // time, so callers get the same instant that the row holds.
            Instant.parse(now)
        }
    }

    /**
     * Returns false only when no skill has this id. Otherwise it writes the merged identity and
     * returns true. Status, visibility and the version pointers are never touched here.
     */
    fun updateSkillIdentity(id: String, name: String? = null, purpose: String? = null, category: SkillCategoryDto? = null, owner: String? = null, scope: SkillScopeDto? = null): Boolean {
        return db.withConnection { conn ->
            val existing = skillRow(id) ?: return@withConnection false
            // Each null argument falls back to the stored value, so every column is rewritten on
            // every call. For example, passing only purpose = "x" writes back the current name,
            // category, owner and scope unchanged.
            val newName = name ?: existing.name
            val newPurpose = purpose ?: existing.purpose
            // Enum arguments are reduced to their names so they match the stored strings in
            // existing, which mapSkill keeps as raw text.
            val newCategory = category?.name ?: existing.category
            val newOwner = owner ?: existing.owner
            val newScope = scope?.name ?: existing.scope
            val now = Clock.System.now().toString()
            conn.prepareStatement(
                "UPDATE skill SET name=?, purpose=?, category=?, owner=?, scope=?, updated_at=? WHERE id=?"
            ).use { ps ->
                ps.setString(1, newName); ps.setString(2, newPurpose)
                ps.setString(3, newCategory); ps.setString(4, newOwner); ps.setString(5, newScope)
                ps.setString(6, now); ps.setString(7, id); ps.executeUpdate()
            }
            // The index row is rewritten from the merged name and purpose, not from the arguments.
            // This way a call that changes only the purpose still keeps the name searchable.
            conn.prepareStatement("INSERT OR REPLACE INTO skill_fts(skill_id, name, purpose) VALUES(?,?,?)")
                .use { ps -> ps.setString(1, id); ps.setString(2, newName); ps.setString(3, newPurpose); ps.executeUpdate() }
            true
        }
    }

    /**
     * Writes any status name and bumps updated_at. No row check is made, so an unknown id just
     * updates nothing, without an error.
     */
    fun setStatus(id: String, status: SkillStatusDto) {
        db.withConnection { conn ->
            val now = Clock.System.now().toString()
            conn.prepareStatement("UPDATE skill SET status=?, updated_at=? WHERE id=?")
                .use { ps -> ps.setString(1, status.name); ps.setString(2, now); ps.setString(3, id); ps.executeUpdate() }
        }
    }

    /**
     * One statement points the skill at the given version, forces status to PUBLISHED and bumps
     * updated_at. A null versionId is bound as SQL NULL.
     */
    fun setCurrentPublished(id: String, versionId: String?) {
        db.withConnection { conn ->
            val now = Clock.System.now().toString()
            conn.prepareStatement("UPDATE skill SET current_published_version_id=?, status='PUBLISHED', updated_at=? WHERE id=?")
                .use { ps ->
                    if (versionId != null) ps.setString(1, versionId) else ps.setNull(1, java.sql.Types.VARCHAR)
                    ps.setString(2, now); ps.setString(3, id); ps.executeUpdate()
                }
        }
    }

    /**
     * Changes only the draft pointer and updated_at. A null versionId is bound as SQL NULL, which
     * clears the pointer.
     */
    fun setDraftVersion(id: String, versionId: String?) {
        db.withConnection { conn ->
            val now = Clock.System.now().toString()
            conn.prepareStatement("UPDATE skill SET draft_version_id=?, updated_at=? WHERE id=?")
                .use { ps ->
                    if (versionId != null) ps.setString(1, versionId) else ps.setNull(1, java.sql.Types.VARCHAR)
                    ps.setString(2, now); ps.setString(3, id); ps.executeUpdate()
                }
        }
    }

    /**
     * Changes status and updated_at only. Any retired_at and the version pointers stay as they
     * were.
     */
    fun setDeprecated(id: String) {
        db.withConnection { conn ->
            val now = Clock.System.now().toString()
            conn.prepareStatement("UPDATE skill SET status='DEPRECATED', updated_at=? WHERE id=?")
                .use { ps -> ps.setString(1, now); ps.setString(2, id); ps.executeUpdate() }
        }
    }

    /**
     * Both retired_at and updated_at get the same clock string, so the two times are equal after
     * this call.
     */
    fun setRetired(id: String) {
        db.withConnection { conn ->
            val now = Clock.System.now().toString()
            conn.prepareStatement("UPDATE skill SET status='RETIRED', retired_at=?, updated_at=? WHERE id=?")
                .use { ps -> ps.setString(1, now); ps.setString(2, now); ps.setString(3, id); ps.executeUpdate() }
        }
    }

    /**
     * The case-insensitive comparison happens in Kotlin over every skill row of the workspace, not
     * in SQL. For example, an existing "Summarize" makes nameExists(ws, "summarize") true. Passing
     * that skill's own id as excludingSkillId makes it false, which lets a rename keep its current
     * name. With a null exclusion no row is skipped.
     */
    fun nameExists(workspaceId: String, name: String, excludingSkillId: String? = null): Boolean {
        return db.withConnection { conn ->
            conn.prepareStatement("SELECT id, name FROM skill WHERE workspace_id=?").use { ps ->
                ps.setString(1, workspaceId)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        // The method returns at the first matching row, so later rows are not
                        // read.
                        if (rs.getString("id") != excludingSkillId && rs.getString("name").equals(name, ignoreCase = true)) return@withConnection true
                    }
                    // Reached when no row matched, including when the workspace has no skills at
                    // all.
                    false
                }
            }
        }
    }

    // ---- Skill queries ----

    fun skillRow(id: String): SkillRow? {
        // Returns null when no row has the id. Otherwise it returns the first row, mapped by
        // mapSkill.
        return db.withConnection { conn ->
            conn.prepareStatement("SELECT * FROM skill WHERE id=?").use { ps ->
                ps.setString(1, id)
                ps.executeQuery().use { rs ->
                    if (rs.next()) mapSkill(rs) else null
                }
            }
        }
    }

    /**
     * Rows come back ordered by the updated_at text, highest first, so recently changed skills
     * lead the list.
     */
    fun listSkills(workspaceId: String): List<SkillRow> {
        return db.withConnection { conn ->
            conn.prepareStatement("SELECT * FROM skill WHERE workspace_id=? ORDER BY updated_at DESC").use { ps ->
                ps.setString(1, workspaceId)
                ps.executeQuery().use { rs ->
                    val results = mutableListOf<SkillRow>()
                    while (rs.next()) results.add(mapSkill(rs))
                    results
                }
            }
        }
    }

    /**
     * Matches runs of Unicode letters, digits and underscores. Every other character acts as a
     * separator, including quotes, colons, parentheses and asterisks.
     */
    private val ftsToken = Regex("""[\p{L}\p{N}_]+""")

    /**
     * Returns an empty list before any SQL runs when the query holds no token characters, for
     * example "!!!". Otherwise it joins the full-text matches back to skill rows of the same
     * workspace.
     */
    fun search(workspaceId: String, query: String): List<SkillRow> {
        return db.withConnection { conn ->
            val ftsQuery = literalFtsQuery(query) ?: return@withConnection emptyList()
            // MATCH is applied to the table name skill_fts rather than one column, so it searches
            // the table's columns together. Results are ordered by updated_at, not by relevance.
            val sql = "SELECT s.* FROM skill s JOIN skill_fts f ON s.id = f.skill_id WHERE s.workspace_id=? AND skill_fts MATCH ? ORDER BY s.updated_at DESC"
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, workspaceId)
                ps.setString(2, ftsQuery)
                ps.executeQuery().use { rs ->
                    val results = mutableListOf<SkillRow>()
                    while (rs.next()) results.add(mapSkill(rs))
                    results
                }
            }
        }
    }

    /**
     * Each token is wrapped in double quotes, so the full-text engine reads it as a literal term
     * and not as an operator or column filter. Tokens are joined with spaces, so all of them must
     * match. For example, the input name:foo OR bar becomes "name" "foo" "OR" "bar". A token can
     * never contain a double quote, so no escaping is needed.
     */
    private fun literalFtsQuery(query: String): String? {
        val tokens = ftsToken.findAll(query).map { it.value }.toList()
        if (tokens.isEmpty()) return null
        return tokens.joinToString(" ") { "\"$it\"" }
    }

    /**
     * Category, scope, status and visibility stay as raw strings here; toSummary turns some of
     * them into enums later. Timestamps go through Instant.parse, which throws on malformed text.
     * A NULL retired_at stays null.
     */
    private fun mapSkill(rs: ResultSet): SkillRow {
        val id = rs.getString("id"); val workspaceId = rs.getString("workspace_id")
        val name = rs.getString("name"); val purpose = rs.getString("purpose")
        val category = rs.getString("category"); val owner = rs.getString("owner")
        val scope = rs.getString("scope"); val status = rs.getString("status")
        val visibility = rs.getString("visibility")
        val currentPublishedVersionId = rs.getString("current_published_version_id")
        val draftVersionId = rs.getString("draft_version_id")
        val createdAt = Instant.parse(rs.getString("created_at")); val updatedAt = Instant.parse(rs.getString("updated_at"))
        val retiredAt = rs.getString("retired_at")?.let { Instant.parse(it) }
        return SkillRow(id, workspaceId, name, purpose, category, owner, scope, status, visibility, currentPublishedVersionId, draftVersionId, createdAt, updatedAt, retiredAt)
    }

    /**
     * Enum-valued columns are held as the stored strings. The version ids are null when the skill
     * has no such pointer.
     */
    data class SkillRow(
        val id: String, val workspaceId: String, val name: String, val purpose: String,
        val category: String, val owner: String, val scope: String,
        val status: String, val visibility: String,
        val currentPublishedVersionId: String?, val draftVersionId: String?,
        val createdAt: Instant, val updatedAt: Instant, val retiredAt: Instant?
    )

    // ---- Version queries ----

    fun createVersion(skillId: String, id: String, draft: SkillDraftDto, createdBy: String): Instant {
        /**
         * Inserts the draft with lifecycle DRAFT, a NULL published_at and a NULL content_hash. The
         * revision column is not among those written here; updateVersion increments it later.
         */
        return db.withConnection { conn ->
            val now = Clock.System.now().toString()
            conn.prepareStatement(
                """INSERT INTO skill_version(id, skill_id, version, lifecycle, instructions,
                   input_schema, output_schema, required_model_capabilities, required_tools,
                   required_permissions, preconditions, guardrails, validation_rules, examples,
                   evaluation_scenarios, expected_evidence, changelog, created_by, created_at,
                   published_at, supersedes_version_id, content_hash)
                   VALUES(?,?,?, 'DRAFT', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, ?, NULL)"""
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, skillId)
                ps.setString(3, draft.version); ps.setString(4, draft.instructions)
                ps.setString(5, draft.inputSchema); ps.setString(6, draft.outputSchema)
                // Model requirements are stored as one JSON object. The list fields below are
                // stored as JSON arrays: for example, requiredTools of a and b is stored as the
                // text ["a","b"].
                ps.setString(7, json.encodeToString(SkillModelRequirementsDto.serializer(), draft.requiredModelCapabilities))
                ps.setString(8, json.encodeToString(ListSerializer(String.serializer()), draft.requiredTools))
                ps.setString(9, json.encodeToString(ListSerializer(String.serializer()), draft.requiredPermissions))
                ps.setString(10, json.encodeToString(ListSerializer(String.serializer()), draft.preconditions))
                ps.setString(11, json.encodeToString(ListSerializer(String.serializer()), draft.guardrails))
                ps.setString(12, json.encodeToString(ListSerializer(String.serializer()), draft.validationRules))
                ps.setString(13, json.encodeToString(ListSerializer(String.serializer()), draft.examples))
                // Evaluation scenarios use their own DTO serializer, so each scenario is stored as
                // a JSON object inside an array.
                ps.setString(14, json.encodeToString(ListSerializer(EvaluationScenarioDto.serializer()), draft.evaluationScenarios))
                ps.setString(15, json.encodeToString(ListSerializer(String.serializer()), draft.expectedEvidence))
                ps.setString(16, draft.changelog); ps.setString(17, createdBy); ps.setString(18, now)
                // A new version never supersedes anything. setSupersedes fills this column in
                // later.
                ps.setNull(19, java.sql.Types.VARCHAR)
                ps.executeUpdate()
            }
            // Returns the stored creation time, parsed from the same string that was written.
            Instant.parse(now)
        }
    }

    /**
     * Reads the current revision and passes it on as the expected revision. It returns false when
     * the version is missing, is no longer DRAFT, or changed between that read and the write;
     * conflicts and immutability are not told apart.
     */
    fun updateVersion(id: String, draft: SkillDraftDto): Boolean {
        val version = versionRow(id) ?: return false
        return updateVersion(id, version.revision, draft) == UpdateVersionResult.UPDATED
    }

    /**
     * An optimistic update: the row changes only while it is still DRAFT and its revision equals
     * expectedRevision, and each success bumps the revision by one. For example, two editors both
     * read revision 3. The first write matches, and the row becomes revision 4. The second write
     * then matches zero rows.
     */
    fun updateVersion(id: String, expectedRevision: Int, draft: SkillDraftDto): UpdateVersionResult = db.withConnection { conn ->
        val rows = conn.prepareStatement(
            """UPDATE skill_version SET version=?, instructions=?, input_schema=?, output_schema=?,
               required_model_capabilities=?, required_tools=?, required_permissions=?, preconditions=?,
               guardrails=?, validation_rules=?, examples=?, evaluation_scenarios=?, expected_evidence=?,
               changelog=?, revision=revision+1
               WHERE id=? AND lifecycle='DRAFT' AND revision=?"""
        ).use { ps ->
            ps.setString(1, draft.version); ps.setString(2, draft.instructions)
            ps.setString(3, draft.inputSchema); ps.setString(4, draft.outputSchema)
            ps.setString(5, json.encodeToString(SkillModelRequirementsDto.serializer(), draft.requiredModelCapabilities))
            ps.setString(6, json.encodeToString(ListSerializer(String.serializer()), draft.requiredTools))
            ps.setString(7, json.encodeToString(ListSerializer(String.serializer()), draft.requiredPermissions))
            ps.setString(8, json.encodeToString(ListSerializer(String.serializer()), draft.preconditions))
            ps.setString(9, json.encodeToString(ListSerializer(String.serializer()), draft.guardrails))
            ps.setString(10, json.encodeToString(ListSerializer(String.serializer()), draft.validationRules))
            ps.setString(11, json.encodeToString(ListSerializer(String.serializer()), draft.examples))
            ps.setString(12, json.encodeToString(ListSerializer(EvaluationScenarioDto.serializer()), draft.evaluationScenarios))
            ps.setString(13, json.encodeToString(ListSerializer(String.serializer()), draft.expectedEvidence))
            ps.setString(14, draft.changelog); ps.setString(15, id); ps.setInt(16, expectedRevision)
            ps.executeUpdate()
        }
        // When no row changed, the version is read again to explain why.
        if (rows > 0) UpdateVersionResult.UPDATED else {
            val current = conn.prepareStatement("SELECT lifecycle, revision FROM skill_version WHERE id=?")
                .use { statement -> statement.setString(1, id); statement.executeQuery().use { rs -> if (rs.next()) rs.getString("lifecycle") to rs.getInt("revision") else null } }
            // A row still in DRAFT means its revision moved, so the result is REVISION_CONFLICT.
            // Any other lifecycle, or no row at all (current is null), gives NOT_MUTABLE.
            if (current?.first == SkillLifecycleDto.DRAFT.name) UpdateVersionResult.REVISION_CONFLICT else UpdateVersionResult.NOT_MUTABLE
        }
    }

    /**
     * UPDATED means the draft was written. REVISION_CONFLICT means the draft exists but another
     * write bumped its revision. NOT_MUTABLE means the version is missing or has left DRAFT.
     */
    enum class UpdateVersionResult { UPDATED, REVISION_CONFLICT, NOT_MUTABLE }

    /**
     * Only PUBLISHED stamps published_at; other lifecycles keep whatever published_at is stored.
     * No current lifecycle is checked, so any move between lifecycles is written as asked.
     */
    fun setVersionLifecycle(id: String, lifecycle: SkillLifecycleDto) {
        db.withConnection { conn ->
            val now = Clock.System.now().toString()
            // When publishing, also set published_at
            if (lifecycle == SkillLifecycleDto.PUBLISHED) {
                conn.prepareStatement("UPDATE skill_version SET lifecycle='PUBLISHED', published_at=? WHERE id=?")
                    .use { ps -> ps.setString(1, now); ps.setString(2, id); ps.executeUpdate() }
            } else {
                conn.prepareStatement("UPDATE skill_version SET lifecycle=? WHERE id=?")
                    .use { ps -> ps.setString(1, lifecycle.name); ps.setString(2, id); ps.executeUpdate() }
            }
        }
    }

    /**
     * Write-once: the IS NULL condition keeps the first hash stored. Later calls change nothing,
     * and the caller gets no sign of that.
     */
    fun stampContentHash(id: String, hash: String) {
        db.withConnection { conn ->
            conn.prepareStatement("UPDATE skill_version SET content_hash=? WHERE id=? AND content_hash IS NULL")
                .use { ps -> ps.setString(1, hash); ps.setString(2, id); ps.executeUpdate() }
        }
    }

    /**
     * Links a version to the one it replaces. A null id is bound as SQL NULL, which clears the
     * link.
     */
    fun setSupersedes(id: String, supersedesVersionId: String?) {
        db.withConnection { conn ->
            conn.prepareStatement("UPDATE skill_version SET supersedes_version_id=? WHERE id=?")
                .use { ps ->
                    if (supersedesVersionId != null) ps.setString(1, supersedesVersionId)
                    else ps.setNull(1, java.sql.Types.VARCHAR)
                    ps.setString(2, id); ps.executeUpdate()
                }
        }
    }

    /**
     * Returns null when no version has the id. Otherwise mapVersion decodes the row, including its
     * JSON columns.
     */
    fun versionRow(id: String): SkillVersionRow? {
        return db.withConnection { conn ->
            conn.prepareStatement("SELECT * FROM skill_version WHERE id=?").use { ps ->
                ps.setString(1, id)
                ps.executeQuery().use { rs ->
                    if (rs.next()) mapVersion(rs) else null
                }
            }
        }
    }

    /**
     * excludingVersionId is bound twice. When it is null, the first test is true and every version
     * of the skill counts. Otherwise that one version is skipped, so a draft saved with its own
     * unchanged number is not a clash. Unlike nameExists, the version text is compared in SQL.
     */
    fun versionNumberExists(skillId: String, version: String, excludingVersionId: String? = null): Boolean =
        db.withConnection { connection ->
            connection.prepareStatement(
                "SELECT 1 FROM skill_version WHERE skill_id=? AND version=? AND (? IS NULL OR id<>?) LIMIT 1",
            ).use { statement ->
                statement.setString(1, skillId)
                statement.setString(2, version)
                statement.setString(3, excludingVersionId)
                statement.setString(4, excludingVersionId)
                // next() is true when at least one row exists, and LIMIT 1 keeps the query to that
                // single row.
                statement.executeQuery().use { it.next() }
            }
        }

    /**
     * Returns every version of the skill, ordered by created_at text, highest first.
     */
    fun versionsForSkill(skillId: String): List<SkillVersionRow> {
        return db.withConnection { conn ->
            conn.prepareStatement("SELECT * FROM skill_version WHERE skill_id=? ORDER BY created_at DESC").use { ps ->
                ps.setString(1, skillId)
                ps.executeQuery().use { rs ->
                    val results = mutableListOf<SkillVersionRow>()
                    while (rs.next()) results.add(mapVersion(rs))
                    results
                }
            }
        }
    }

    /**
     * lifecycle goes through valueOf, which throws on a name the enum lacks. NULL JSON columns
     * fall back to defaults instead of failing.
     */
    private fun mapVersion(rs: ResultSet): SkillVersionRow {
        val id = rs.getString("id"); val skillId = rs.getString("skill_id")
        val version = rs.getString("version"); val revision = rs.getInt("revision")
        val lifecycle = SkillLifecycleDto.valueOf(rs.getString("lifecycle"))
        val instructions = rs.getString("instructions")
        val inputSchema = rs.getString("input_schema"); val outputSchema = rs.getString("output_schema")
        // A NULL column yields a default SkillModelRequirementsDto. Otherwise the stored object is
        // decoded with the shared Json instance.
        val requiredModelCapabilities = rs.getString("required_model_capabilities")
            ?.let { json.decodeFromString(SkillModelRequirementsDto.serializer(), it) }
            ?: SkillModelRequirementsDto()
        val requiredTools = decodeStringList(rs.getString("required_tools"))
        val requiredPermissions = decodeStringList(rs.getString("required_permissions"))
        val preconditions = decodeStringList(rs.getString("preconditions"))
        val guardrails = decodeStringList(rs.getString("guardrails"))
        val validationRules = decodeStringList(rs.getString("validation_rules"))
        val examples = decodeStringList(rs.getString("examples"))
        // A NULL column yields an empty scenario list.
        val evaluationScenarios = rs.getString("evaluation_scenarios")
            ?.let { json.decodeFromString(ListSerializer(EvaluationScenarioDto.serializer()), it) }
            ?: emptyList()
        val expectedEvidence = decodeStringList(rs.getString("expected_evidence"))
        val changelog = rs.getString("changelog"); val createdBy = rs.getString("created_by")
        val createdAt = Instant.parse(rs.getString("created_at"))
        val publishedAt = rs.getString("published_at")?.let { Instant.parse(it) }
        val supersedesVersionId = rs.getString("supersedes_version_id")
        val contentHash = rs.getString("content_hash")
        return SkillVersionRow(id, skillId, version, revision, lifecycle, instructions, inputSchema, outputSchema,
            requiredModelCapabilities, requiredTools, requiredPermissions, preconditions, guardrails,
            validationRules, examples, evaluationScenarios, expectedEvidence, changelog, createdBy,
            createdAt, publishedAt, supersedesVersionId, contentHash)
    }

    /**
     * Null or blank text yields an empty list, and anything else must be a JSON array of strings.
     * For example, "" gives [] and ["a","b"] gives a two-item list. Rollback rows use the same
     * helper.
     */
    private fun decodeStringList(s: String?): List<String> =
        if (s.isNullOrBlank()) emptyList()
        else json.decodeFromString(ListSerializer(String.serializer()), s)

    /**
     * Holds version data with JSON columns already decoded. contentHash stays null until
     * stampContentHash writes it, and publishedAt stays null until the version is published.
     */
    data class SkillVersionRow(
        val id: String, val skillId: String, val version: String, val revision: Int,
        val lifecycle: SkillLifecycleDto, val instructions: String,
        val inputSchema: String?, val outputSchema: String?,
        val requiredModelCapabilities: SkillModelRequirementsDto,
        val requiredTools: List<String>, val requiredPermissions: List<String>,
        val preconditions: List<String>, val guardrails: List<String>,
        val validationRules: List<String>, val examples: List<String>,
        val evaluationScenarios: List<EvaluationScenarioDto>, val expectedEvidence: List<String>,
        val changelog: String, val createdBy: String, val createdAt: Instant,
        val publishedAt: Instant?, val supersedesVersionId: String?,
        val contentHash: String?
    )

    // ---- Approvals ----

    fun recordApproval(skillId: String, versionId: String, approver: String, token: String): String {
        // The id combines the version id with System.nanoTime(). used_at starts empty, which marks
        // the approval as unused. Because of INSERT OR IGNORE, a constraint collision drops the
        // row without an error, yet the generated id is still returned.
        return db.withConnection { conn ->
            val id = "appr-$versionId-${System.nanoTime()}"
            val now = Clock.System.now().toString()
            conn.prepareStatement(
                "INSERT OR IGNORE INTO skill_approval(id, skill_id, version_id, approver, approval_token, used_at, created_at) VALUES(?,?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, skillId); ps.setString(3, versionId)
                // Passes null for used_at, so consumeApprovalToken's "used_at IS NULL" test sees
                // the approval as unconsumed.
                ps.setString(4, approver); ps.setString(5, token); ps.setString(6, null)
                ps.setString(7, now)
                ps.executeUpdate()
            }
            id
        }
    }

    /**
     * Single use: it returns the approval id the first time a token is consumed. It returns null
     * when the token is unknown or was already used.
     */
    fun consumeApprovalToken(token: String): String? {
        return db.withConnection { conn ->
            val approval = conn.prepareStatement("SELECT id, used_at FROM skill_approval WHERE approval_token=?")
                .use { ps ->
                    ps.setString(1, token)
                    ps.executeQuery().use { rs ->
                        if (rs.next()) rs.getString("id") to rs.getString("used_at") else null
                    }
                } ?: return@withConnection null
            // This early read only rejects tokens that are already used. The conditional update
            // below is what settles a race between two callers.
            if (approval.second != null) return@withConnection null // Already used

            val now = Clock.System.now().toString()
            // The used_at IS NULL guard lets exactly one of several concurrent callers change the
            // row. The others see zero rows and get null.
            val rows = conn.prepareStatement("UPDATE skill_approval SET used_at=? WHERE id=? AND used_at IS NULL")
                .use { ps ->
                    ps.setString(1, now); ps.setString(2, approval.first)
                    ps.executeUpdate()
                }
            if (rows > 0) approval.first else null
        }
    }

    // ---- Publication approvals ----

    fun recordPublicationApproval(skillId: String, versionId: String, approver: String, approvalRequestId: String): String =
        recordApproval(skillId, versionId, approver, approvalRequestId)

    /**
     * The approval request id serves as the token, so publication approvals follow the same
     * one-time rule as consumeApprovalToken.
     */
    fun consumePublicationApproval(approvalRequestId: String): String? =
        consumeApprovalToken(approvalRequestId)

    // ---- Rollbacks ----

    fun recordRollback(skillId: String, fromVersionId: String, toVersionId: String, reason: String, reassignedAgentIds: List<String>) {
        // The rollback id combines the skill id with System.nanoTime(). Reassigned agent ids are
        // stored as a JSON array, which rollbacksForSkill decodes.
        db.withConnection { conn ->
            val id = "rb-$skillId-${System.nanoTime()}"
            val now = Clock.System.now().toString()
            conn.prepareStatement(
                "INSERT INTO skill_rollback(id, skill_id, from_version_id, to_version_id, reason, reassigned_agent_ids, created_at) VALUES(?,?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, skillId); ps.setString(3, fromVersionId)
                ps.setString(4, toVersionId); ps.setString(5, reason)
                ps.setString(6, json.encodeToString(ListSerializer(String.serializer()), reassignedAgentIds))
                ps.setString(7, now)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Rows come back with the latest created_at text first. reassigned_agent_ids goes through
     * decodeStringList, so NULL or blank text becomes an empty list.
     */
    fun rollbacksForSkill(skillId: String): List<RollbackRow> {
        return db.withConnection { conn ->
            conn.prepareStatement("SELECT * FROM skill_rollback WHERE skill_id=? ORDER BY created_at DESC").use { ps ->
                ps.setString(1, skillId)
                ps.executeQuery().use { rs ->
                    val results = mutableListOf<RollbackRow>()
                    while (rs.next()) {
                        results.add(RollbackRow(
                            id = rs.getString("id"), skillId = rs.getString("skill_id"),
                            fromVersionId = rs.getString("from_version_id"),
                            toVersionId = rs.getString("to_version_id"),
                            reason = rs.getString("reason"),
                            reassignedAgentIds = decodeStringList(rs.getString("reassigned_agent_ids")),
                            createdAt = Instant.parse(rs.getString("created_at"))
                        ))
                    }
                    results
                }
            }
        }
    }

    /**
     * Holds one recorded rollback with its agent list already decoded from JSON.
     */
    data class RollbackRow(
        val id: String, val skillId: String, val fromVersionId: String, val toVersionId: String,
        val reason: String, val reassignedAgentIds: List<String>, val createdAt: Instant
    )

    // ---- Skill test runs ----

    fun recordTestRun(id: String, skillVersionId: String, agentId: String, modelId: String,
                      providerId: String, executionLocation: String, success: Boolean,
                      responsePreview: String, passedAssertions: List<String>,
                      failedAssertions: List<String>, safetyViolations: List<String>,
                      latencyMs: Long?, failureReason: String?) {
        /**
         * The success flag is stored as 1 or 0. A null latency is bound as a BIGINT NULL, and a
         * null failure reason is passed straight to setString. The three assertion and violation
         * lists are stored as JSON arrays.
         */
        db.withConnection { conn ->
            val now = Clock.System.now().toString()
            conn.prepareStatement(
                """INSERT INTO skill_test_run(id, skill_version_id, agent_id, model_id, provider_id,
                   execution_location, success, response_preview, passed_assertions, failed_assertions,
                   safety_violations, latency_ms, failure_reason, created_at)
                   VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, skillVersionId); ps.setString(3, agentId)
                ps.setString(4, modelId); ps.setString(5, providerId); ps.setString(6, executionLocation)
                ps.setInt(7, if (success) 1 else 0)
                // Only the first 1000 characters of the preview are kept. For example, a
                // 2500-character response is stored cut to 1000, and shorter text is stored whole.
                ps.setString(8, responsePreview.take(1000))
                ps.setString(9, json.encodeToString(ListSerializer(String.serializer()), passedAssertions))
                ps.setString(10, json.encodeToString(ListSerializer(String.serializer()), failedAssertions))
                ps.setString(11, json.encodeToString(ListSerializer(String.serializer()), safetyViolations))
                if (latencyMs != null) ps.setLong(12, latencyMs) else ps.setNull(12, java.sql.Types.BIGINT)
                ps.setString(13, failureReason)
                ps.setString(14, now)
                ps.executeUpdate()
            }
        }
    }

    // ---- Idempotency ----

    /**
     * Looks up the result recorded for an idempotency [key], or null if none was recorded.
     */
    fun idempotencyResult(key: String): String? {
        return db.withConnection { conn ->
            conn.prepareStatement("SELECT result FROM idempotency WHERE key=?").use { ps ->
                ps.setString(1, key)
                ps.executeQuery().use { rs ->
                    if (rs.next()) rs.getString("result") else null
                }
            }
        }
    }

    /**
     * With INSERT OR IGNORE, a result that a uniqueness constraint already protects is never
     * overwritten; the new one is silently dropped. replaceIdempotency is the way to change a
     * stored result.
     */
    fun recordIdempotency(key: String, result: String) {
        db.withConnection { conn ->
            conn.prepareStatement("INSERT OR IGNORE INTO idempotency(key, result, created_at) VALUES(?,?,?)")
                .use { ps -> ps.setString(1, key); ps.setString(2, result); ps.setString(3, Clock.System.now().toString()); ps.executeUpdate() }
        }
    }

    /**
     * Requires exactly one row for the key. check throws IllegalStateException when the update
     * changes any other number of rows, so a row must already exist, for example one written by
     * recordIdempotency.
     */
    fun replaceIdempotency(key: String, result: String) {
        db.withConnection { conn ->
            conn.prepareStatement("UPDATE idempotency SET result=? WHERE key=?").use { ps ->
                ps.setString(1, result); ps.setString(2, key)
                check(ps.executeUpdate() == 1) { "idempotency action is missing" }
            }
        }
    }

    // ---- Conversion helpers ----

    fun toSummary(row: SkillRow, assignedAgentIds: List<String>, usageCount: Int, successRate: Double?): SkillSummaryDto {
        // Converts stored strings with valueOf, which throws on unknown names. Each version
        // pointer costs one versionRow lookup, so a summary can issue up to two extra queries, and
        // a pointer to a missing version yields null. validationStatus is always UNKNOWN here, and
        // lastChangedAt is the row's updated_at.
        return SkillSummaryDto(
            id = row.id, name = row.name, purpose = row.purpose,
            category = SkillCategoryDto.valueOf(row.category),
            owner = row.owner, scope = SkillScopeDto.valueOf(row.scope),
            status = SkillStatusDto.valueOf(row.status),
            currentPublishedVersion = row.currentPublishedVersionId?.let { versionRow(it)?.version },
            draftVersion = row.draftVersionId?.let { versionRow(it)?.version },
            validationStatus = SkillValidationStatusDto.UNKNOWN,
            assignedAgentIds = assignedAgentIds, usageCount = usageCount,
            successRate = successRate,
            lastChangedAt = row.updatedAt
        )
    }

    /**
     * A field-for-field copy that touches no database. Decoded lists and the requirements object
     * are passed through as they are.
     */
    fun toVersionDto(row: SkillVersionRow): SkillVersionDto {
        return SkillVersionDto(
            id = row.id, skillId = row.skillId, version = row.version, revision = row.revision,
            lifecycle = row.lifecycle, instructions = row.instructions,
            inputSchema = row.inputSchema, outputSchema = row.outputSchema,
            requiredModelCapabilities = row.requiredModelCapabilities, requiredTools = row.requiredTools,
            requiredPermissions = row.requiredPermissions, preconditions = row.preconditions,
            guardrails = row.guardrails, validationRules = row.validationRules,
            examples = row.examples, evaluationScenarios = row.evaluationScenarios,
            expectedEvidence = row.expectedEvidence, changelog = row.changelog,
            createdBy = row.createdBy, createdAt = row.createdAt,
            publishedAt = row.publishedAt, supersedesVersionId = row.supersedesVersionId,
            contentHash = row.contentHash
        )
    }

    /**
     * Keeps only the identity, lifecycle, authorship, timestamps and changelog. Instructions,
     * schemas, lists and the hash are left out. No database access is made.
     */
    fun toVersionSummary(row: SkillVersionRow): SkillVersionSummaryDto {
        return SkillVersionSummaryDto(
            id = row.id, version = row.version, lifecycle = row.lifecycle,
            createdBy = row.createdBy, createdAt = row.createdAt,
            publishedAt = row.publishedAt, changelog = row.changelog
        )
    }
}
