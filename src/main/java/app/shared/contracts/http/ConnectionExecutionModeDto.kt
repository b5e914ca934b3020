/*
 * Serializable connection execution modes: local managed, cloud managed, or hybrid.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionExecutionModeDto { LOCAL_MANAGED, CLOUD_MANAGED, HYBRID }
