/*
 * Serializable posted cost for one service; unexpectedCharge defaults to false.
 */
package app.host.ops

import kotlinx.serialization.Serializable

@Serializable
data class HqAzureServiceCostDto(val serviceName: String, val postedCostAmount: Double, val currency: String, val unexpectedCharge: Boolean = false)
