/*
 * Serializable set of four follow-up states, encoded by constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OutcomeFollowUpStatus { PENDING, DUE, OBSERVED, CANCELLED }
