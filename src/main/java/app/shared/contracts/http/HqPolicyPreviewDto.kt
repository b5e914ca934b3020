/*
 * Previews one executive's current mode and, for each affected action, whether it is allowed, plus
 * an explanation and the generation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqPolicyPreviewDto(
    val executiveId: String,
    val executiveName: String,
    val currentMode: String,
    val modeIsActual: Boolean,
    val affectedActions: List<HqPolicyPreviewEntryDto>,
    val modeExplanation: String,
    val generatedAt: Instant,
)
