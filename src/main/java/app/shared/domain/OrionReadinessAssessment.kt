/*
 * Serializable readiness assessment holding one boolean per check, plus condition and blocker
 * lists and a stored readinessState. That state is a plain field that nothing here derives from
 * the booleans, so the code building the record must keep them consistent.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class OrionReadinessAssessment(
    val readinessId: String,
    val assessmentDate: Instant,
    val approvedOrionDesignExists: Boolean,
    val executiveHarnessAvailable: Boolean,
    val knowledgeProtocolAvailable: Boolean,
    val promptGovernanceAvailable: Boolean,
    val companyUnderstandingCurrent: Boolean,
    val requiredRegistriesExist: Boolean,
    val cioDrivenV2Exists: Boolean,
    val conflictingCioImplementationExists: Boolean,
    val duplicationRiskUnderstood: Boolean,
    val ownershipClear: Boolean,
    val securityModelAdequate: Boolean,
    val implementationBoundaryClear: Boolean,
    val conditions: List<String>,
    val blockers: List<String>,
    val readinessState: OrionReadinessState,
)
