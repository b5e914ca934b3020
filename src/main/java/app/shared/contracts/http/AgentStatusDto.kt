/*
 * Agent status values reported in AgentAvailabilityDto, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class AgentStatusDto { AVAILABLE, RUNNING, OFFLINE, DISABLED }
