/*
 * Serializable status of a capability-gap signal; new signals default to CANDIDATE.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CapabilityGapStatus { CANDIDATE, ACCEPTED, REJECTED, RESOLVED }
