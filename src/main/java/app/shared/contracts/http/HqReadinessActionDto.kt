/*
 * One readiness step to show: title, body text, link target, kind and whether it is optional.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqReadinessActionDto(
    val actionId: String,
    val title: String,
    val body: String,
    val href: String,
    val kind: String,
    val optional: Boolean,
)
