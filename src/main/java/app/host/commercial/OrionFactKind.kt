/*
 * Serializable labels separating facts from inferences, hypotheses and recommendations.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class OrionFactKind {
    FACT,
    INFERENCE,
    HYPOTHESIS,
    RECOMMENDATION
}
