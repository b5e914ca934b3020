/*
 * Run lifecycle states, serialized by constant name, so a rename changes the wire value.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class AgentRunStatusDto { QUEUED, STARTING, STREAMING, STOPPING, BLOCKED, COMPLETED, FAILED, CANCELLED, INTERRUPTED }
