/*
 * Handling state of a violation: open, acknowledged, or resolved.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ViolationResolutionStatus { OPEN, ACKNOWLEDGED, RESOLVED }
