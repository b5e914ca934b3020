/*
 * Skill deprecation request; reason decodes as null when omitted.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class DeprecateSkillRequest(
    val idempotencyKey: String,
    val reason: String? = null,
)
