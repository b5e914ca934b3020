/*
 * Dependency states: pending, satisfied, blocked, or waived.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DependencyStatus { PENDING, SATISFIED, BLOCKED, WAIVED }
