/*
 * Holds one prompt's registry entry, keeping its authority status apart from its execution status,
 * with dependencies, approval data and supersession links held as ids. By default a new entry has
 * no approval, dependencies or outputs, has updatedAt equal to createdAt, is ACTIVE for retention
 * and has schemaVersion 1.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One versioned prompt of the prompt library; a changed prompt needs a new version and hash. */
@Serializable
data class PromptDefinition(
    val promptId: String,
    val promptNumber: Int,
    val canonicalTitle: String,
    val shortPurpose: String,
    val fullContentReference: String,
    val version: Int,
    val contentHash: String,
    val status: PromptAuthorityStatus,
    val executionStatus: PromptExecutionStatus,
    val category: Category,
    val relatedExecutive: String? = null,
    val runtimeProofRequired: Boolean = false,
    val dependencies: List<PromptDependency> = emptyList(),
    val completionCriteria: List<String> = emptyList(),
    val allowedOutputs: List<String> = emptyList(),
    val approvedBy: String? = null,
    val approvedAt: Instant? = null,
    val effectiveDate: Instant? = null,
    val supersedes: String? = null,
    val supersededBy: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant = createdAt,
    val reviewDate: Instant? = null,
    val retentionStatus: RetentionStatus = RetentionStatus.ACTIVE,
    val schemaVersion: Int = 1,
) {
    /**
     * Read-only alias of approvedAt; it has no backing field, so kotlinx serialization leaves it
     * out and only approvedAt is stored.
     */
    val approvalDate: Instant? get() = approvedAt

    /**
     * Groups prompts by kind of work; constants serialize by name, so renaming one changes the
     * stored form.
     */
    @Serializable
    enum class Category {
        DESIGN,
        GOVERNANCE,
        DISCOVERY,
        IMPLEMENTATION,
        RUNTIME_PROOF,
        OBJECTIVE_EXECUTION,
        FIRST_OBJECTIVE,
        REAL_OBJECTIVE,
        COMMERCIAL,
    }
}
