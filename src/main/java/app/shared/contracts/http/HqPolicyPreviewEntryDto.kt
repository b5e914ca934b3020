/*
 * One previewed action with its class and scope, whether it is allowed, a nullable blocked reason
 * and the consequence.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqPolicyPreviewEntryDto(
    val action: String,
    val actionClass: String,
    val scope: String,
    val allowed: Boolean,
    val blockedReason: String?,
    val consequence: String,
)
