/*
 * Reports per tenant whether the financial development context is prepared, with its last message
 * sequence.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class FinancialDevelopmentContextStatus(
    val tenantId: String,
    val prepared: Boolean,
    val lastMessageSeq: Long,
    val customerId: String? = null,
    val datasetHash: String? = null,
)
