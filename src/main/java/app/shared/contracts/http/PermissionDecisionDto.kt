/*
 * Three-way permission outcome: allowed outright, requiring approval, or denied.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class PermissionDecisionDto { ALLOWED, REQUIRES_APPROVAL, DENIED }
