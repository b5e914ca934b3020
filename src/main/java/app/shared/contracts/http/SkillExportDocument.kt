/*
 * Portable export of one skill: a format version string, an export Instant, the summary and its
 * full versions.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SkillExportDocument(
    val formatVersion: String,
    val exportedAt: Instant,
    val skill: SkillExportSummary,
    val versions: List<SkillVersionDto>,
)
