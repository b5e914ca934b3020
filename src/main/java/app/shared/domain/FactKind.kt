/*
 * Serializable enum separating facts from inferences, hypotheses and recommendations.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class FactKind { FACT, INFERENCE, HYPOTHESIS, RECOMMENDATION }
