/*
 * Serializable outcome of an authority check for one executive, giving its effective operating
 * level, whether the action was allowed, supervision needs and an explanation.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
data class OperatingLevelAuthorityDecision(
    val executiveId: String,
    val effectiveLevel: ExecutiveOperatingLevel,
    val allowed: Boolean,
    val requiresHumanSupervision: Boolean,
    val denialCode: String? = null,
    val plainEnglishExplanation: String,
)
