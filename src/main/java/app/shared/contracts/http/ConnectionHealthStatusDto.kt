/*
 * Serializable connection health statuses, from unknown and healthy to rate-limited or
 * unreachable.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionHealthStatusDto { UNKNOWN, NOT_CONNECTED, HEALTHY, DEGRADED, RATE_LIMITED, AUTH_EXPIRED, UNREACHABLE }
