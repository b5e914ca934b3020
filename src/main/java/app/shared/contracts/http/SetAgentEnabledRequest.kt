/*
 * Has no enabled field of its own; both fields carry defaults, so {} decodes.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SetAgentEnabledRequest(
    val idempotencyKey: String = "",
    val expectedRevision: Long? = null,
)
