/*
 * Serializable board pack section; a missing highlights field decodes as an empty list.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderBoardPackSectionDto(
    val sectionNumber: Int,
    val sectionKey: String,
    val title: String,
    val summary: String,
    val highlights: List<String> = emptyList(),
)
