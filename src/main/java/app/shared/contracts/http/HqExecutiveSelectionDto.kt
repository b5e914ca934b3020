/*
 * Records one executive's selection score for a domain, with the reasons behind it.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqExecutiveSelectionDto(
    val executiveId: String,
    val executiveName: String,
    val domain: String,
    val role: String,
    val score: Int,
    val reasons: List<String>,
)
