/*
 * Gives an executive's optional spend limit, allocation unit and throughput limit, with an
 * explanation.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class HqExecutiveSpendDto(
    val spendLimitMicroUsd: Long?,
    val costAllocationUnit: String?,
    val throughputLimit: Long?,
    val explanation: String,
)
