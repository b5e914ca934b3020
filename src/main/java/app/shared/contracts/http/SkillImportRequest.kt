/*
 * Submits an export document for import; importAsNewSkill defaults to false when omitted.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SkillImportRequest(
    val document: SkillExportDocument,
    val idempotencyKey: String,
    val importAsNewSkill: Boolean = false,
)
