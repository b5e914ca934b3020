/*
 * Lightweight version entry for history lists: no instructions or schemas, but changelog stays
 * required.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SkillVersionSummaryDto(
    val id: String,
    val version: String,
    val lifecycle: SkillLifecycleDto,
    val createdBy: String,
    val createdAt: Instant,
    val publishedAt: Instant? = null,
    val changelog: String,
)
