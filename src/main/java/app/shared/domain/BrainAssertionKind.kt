/*
 * Serializable kind of a brain assertion, from fact to recommendation.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class BrainAssertionKind { FACT, INFERENCE, ASSUMPTION, DECISION, RECOMMENDATION }
