/*
 * Serializable decision item whose fields, urgency included, are all plain strings, so no fixed
 * value set is enforced.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
public data class OperatingViewFounderDecisionItemDto(
    val decisionId: String,
    val executiveId: String,
    val title: String,
    val reasonRequired: String,
    val recommendedOption: String,
    val urgency: String,
)
