/*
 * Lists the grant modes a capability can be given, each serialized by name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class GrantModeDto { READ, EXECUTE, APPROVAL_REQUIRED, AUTONOMOUS, DENIED }
