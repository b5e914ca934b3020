/*
 * Serializable three-state merge decision; its stored form is the constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class MergeDecision { PENDING, ACCEPTED, REJECTED }
