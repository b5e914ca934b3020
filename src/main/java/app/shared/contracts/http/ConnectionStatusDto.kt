/*
 * Serializable connection statuses, including connecting, degraded, auth expired, error and
 * revoked.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionStatusDto { CONNECTED, DEGRADED, CONNECTING, AUTH_EXPIRED, ERROR, REVOKED, NOT_CONNECTED }
