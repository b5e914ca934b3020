/*
 * Serializable set of six outreach intent states, encoded by name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OutreachIntentStatus { PLANNED, READY, BLOCKED, SIMULATED, SENT_OPERATOR_CONTROLLED, WITHDRAWN }
