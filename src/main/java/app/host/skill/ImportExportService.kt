package app.host.skill

import app.host.persistence.SkillRepository
import app.shared.contracts.http.SkillCategoryDto
import app.shared.contracts.http.SkillDraftDto
import app.shared.contracts.http.SkillExportDocument
import app.shared.contracts.http.SkillExportSummary
import app.shared.contracts.http.SkillImportRequest
import app.shared.contracts.http.SkillImportResult
import app.shared.contracts.http.SkillScopeDto
import app.shared.contracts.http.SkillVersionDto
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Export/Import. Exports a skill with all its versions as a format-versioned document;
 * import validates the format and appends the versions as new drafts, reporting a
 * duplicate name as a conflict.
 */
class ImportExportService(
    private val skills: SkillRepository,
    private val workspaceId: () -> String,
) {
    private val completedImports = java.util.concurrent.ConcurrentHashMap<Pair<String, String>, SkillImportResult>()

    fun export(skillId: String): SkillExportDocument {
        // Fails with IllegalStateException when the skill row is missing; category and scope must
        // also parse as enum names or valueOf throws.
        val skill = skills.skillRow(skillId) ?: error("skill not found")
        val versions = skills.versionsForSkill(skillId).map { skills.toVersionDto(it) }
        // Exported versions carry no approver.
        val sanitized = versions.map { v: SkillVersionDto -> v.copy(approvedBy = null) }
        return SkillExportDocument(EXPORT_FORMAT_VERSION, Clock.System.now(),
            SkillExportSummary(skill.name, skill.purpose, SkillCategoryDto.valueOf(skill.category),
                skill.owner, SkillScopeDto.valueOf(skill.scope)), sanitized)
    }

    fun import_(req: SkillImportRequest): SkillImportResult {
        require(req.idempotencyKey.isNotBlank()) { "idempotencyKey is required" }
        val importKey = workspaceId() to req.idempotencyKey
        completedImports[importKey]?.let { return it }
        val doc = req.document
        // Only an exact match with EXPORT_FORMAT_VERSION is accepted, so a document with any other
        // format string is rejected before anything is written.
        require(doc.formatVersion == EXPORT_FORMAT_VERSION) {
            "unsupported export format version: ${doc.formatVersion} (expected $EXPORT_FORMAT_VERSION)"
        }
        require(doc.versions.isNotEmpty()) { "export document has no versions" }
        // Duplicate-name: report a conflict unless a new skill is requested.
        val conflicts = mutableListOf<String>()
        // Name conflicts are reported, not fatal: with importAsNewSkill false the versions are
        // still appended to the existing same-named skill.
        val existingByName = skills.nameExists(workspaceId(), doc.skill.name)
        if (existingByName && !req.importAsNewSkill) {
            conflicts += "a skill named '${doc.skill.name}' already exists in this workspace"
        }
        // Generated up front so both creation paths below share one id; it goes unused when an
        // existing skill is reused.
        val newSkillId = "skill-${UUID.randomUUID()}"
        // With importAsNewSkill true a second skill with the same name is created, and no conflict
        // is recorded.
        if (req.importAsNewSkill) {
            skills.createSkill(
                workspaceId(), newSkillId,
                doc.skill.name,
                doc.skill.purpose,
                doc.skill.category,
                doc.skill.owner,
                doc.skill.scope,
            )
        }
        // Looks up by exact name in the current workspace; the first match wins if several share
        // the name.
        val targetSkillId = if (req.importAsNewSkill) newSkillId else {
            // Reuse the skill with the same name, or create it if none exists.
            skills.listSkills(workspaceId()).firstOrNull { it.name == doc.skill.name }?.id
                ?: run { skills.createSkill(workspaceId(), newSkillId, doc.skill.name, doc.skill.purpose, doc.skill.category, doc.skill.owner, doc.skill.scope); newSkillId }
        }
        // Append versions as new drafts; the first one becomes the skill's draft version.
        val imported = mutableListOf<String>()
        // Versions are written in document order, each with a fresh id; a retry with an already
        // completed idempotencyKey returns the earlier result instead of writing them again.
        for (v in doc.versions) {
            val newVersionId = "skver-${UUID.randomUUID()}"
            val draft = SkillDraftDto(
                version = v.version,
                instructions = v.instructions,
                inputSchema = v.inputSchema,
                outputSchema = v.outputSchema,
                requiredModelCapabilities = v.requiredModelCapabilities,
                requiredTools = v.requiredTools,
                requiredPermissions = v.requiredPermissions,
                preconditions = v.preconditions,
                guardrails = v.guardrails,
                validationRules = v.validationRules,
                examples = v.examples,
                evaluationScenarios = v.evaluationScenarios,
                expectedEvidence = v.expectedEvidence,
                changelog = "Imported: ${v.changelog}",
            )
            // The exported owner becomes the author of every imported version.
            skills.createVersion(targetSkillId, newVersionId, draft, doc.skill.owner)
            imported += newVersionId
            // Only the first imported version becomes the draft; e.g. three versions give three
            // rows and the draft points at the first.
            if (imported.size == 1) skills.setDraftVersion(targetSkillId, newVersionId)
        }
        // compatible is always true here, since incompatible formats fail earlier with
        // IllegalArgumentException.
        val result = SkillImportResult(targetSkillId, imported, compatible = true, conflicts = conflicts)
        completedImports[importKey] = result
        return result
    }

    companion object {
        const val EXPORT_FORMAT_VERSION = "1"
    }
}
