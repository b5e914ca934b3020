package app.host.executive

import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.RecommendationEvidenceDto
import kotlinx.datetime.Instant

/** What a recommendation is validated against: its issuer, scope, model and the retrieved evidence. */
data class ExecutiveRecommendationContext(
    val issuerExecutiveId: String,
    val tenantId: String,
    val companyId: String,
    val model: ExecutiveModelIdentity? = null,
    val modelUseRisk: String? = null,
    val now: Instant,
    val evidence: List<RecommendationEvidenceDto>,
)
