/*
 * Serializable set of five objective states, encoded by constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ObjectiveStatus { PROPOSED, ACTIVE, BLOCKED, COMPLETED, CANCELLED }
