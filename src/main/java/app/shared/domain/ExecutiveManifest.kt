/*
 * Serializable manifest record: required skill bindings plus memory, model, tool, approval and
 * budget policies, alongside optional skills, capabilities and schedules that default to empty;
 * version and both timestamps are required.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Machine-readable definition of one executive: identity, contracts, skills, scopes and budget. */
@Serializable
data class ExecutiveManifest(
    val executiveId: String,
    val name: String,
    val title: String,
    val department: String,
    val classification: ExecutiveClassification,
    val charterPath: String,
    val authorityPolicyPath: String,
    val skillBindings: List<SkillBinding>,
    val optionalSkills: List<SkillBinding> = emptyList(),
    val requiredCapabilities: List<String> = emptyList(),
    val memoryScope: MemoryScope,
    val modelPolicy: ModelPolicy,
    val toolPermissions: ToolPermissions,
    val approvalRules: ApprovalRules,
    val budget: ExecutiveBudget,
    val schedules: List<Schedule> = emptyList(),
    val obsidianRoot: String,
    val version: Int,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    /**
     * Alias of executiveId; none of these four aliases has a backing field, so serialization
     * writes only the original names.
     */
    val id: String get() = executiveId
    /**
     * charterPath is read as charterRef, the name ExecutiveCharter's comment uses.
     */
    val charterRef: String get() = charterPath
    val authorityPolicyRef: String get() = authorityPolicyPath
    val obsidianRootPath: String get() = obsidianRoot
}
