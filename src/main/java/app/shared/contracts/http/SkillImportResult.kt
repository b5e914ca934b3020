/*
 * Outcome of an import: resulting skill id, imported version ids, a compatibility flag and a
 * conflicts list.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SkillImportResult(
    val skillId: String,
    val importedVersionIds: List<String>,
    val compatible: Boolean,
    val conflicts: List<String> = emptyList(),
)
