/*
 * Preview for one agent and instruction: the selected skill versions, the excluded skill ids and a
 * prompt string.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SkillResolutionPreviewDto(
    val agentId: String,
    val instruction: String,
    val selected: List<SelectedSkillVersionDto> = emptyList(),
    val excludedSkillIds: List<String> = emptyList(),
    val prompt: String = "",
)
