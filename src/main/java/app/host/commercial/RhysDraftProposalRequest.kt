/*
 * Serializable payload where only opportunityId is required; omitted fields default to null, a
 * zero discount or a thirty-day expiry.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysDraftProposalRequest(
    val opportunityId: String,
    val title: String? = null,
    val offerKey: String? = null,
    val subtotalMinor: Long? = null,
    val discountPct: Double = 0.0,
    val scopeSummary: String? = null,
    val commercialTerms: String? = null,
    val expiresInDays: Int = 30,
)
