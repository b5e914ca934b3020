package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A classified, sourced company (finance) fact; superseded and contradicted facts are kept, never deleted. */
@Serializable
data class CompanyFact(
    val factId: String,
    val tenantId: String,
    val domain: FinanceDomain,
    val claim: String,
    val classification: FactClassification,
    val source: String,
    val sourceType: FactSourceType,
    val sourceAuthority: String,
    val evidenceReference: String? = null,
    val confidence: Int = 0,
    val freshness: FactFreshness = FactFreshness.CURRENT,
    val observedAt: Instant,
    val verifiedAt: Instant? = null,
    val verifiedBy: String? = null,
    val reviewDue: Instant? = null,
    val contradictoryEvidence: List<String> = emptyList(),
    val supersededBy: String? = null,
    val traceId: String,
)
