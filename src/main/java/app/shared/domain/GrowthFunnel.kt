/*
 * Serializable growth funnel for one audience; traceId defaults to funnelId.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class GrowthFunnel(
    val funnelId: String,
    val audience: String,
    val version: Int = 1,
    val traceId: String = funnelId,
)
