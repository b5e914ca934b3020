package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One executive's answer to a company question, in its own tenant and data mode. */
@Serializable
data class CompanyExecutiveInput(
    val executiveId: String,
    val tenantId: String,
    val dataMode: CompanyDataMode,
    val facts: List<String> = emptyList(),
    val assessments: List<String> = emptyList(),
    val risks: List<String> = emptyList(),
    val recommendations: List<String> = emptyList(),
    val evidenceRefs: List<String> = emptyList(),
    val producedAt: Instant,
    /** An external gate the executive is waiting on, if any. */
    val gate: String? = null,
    val contributionKind: CompanyContributionKind = CompanyContributionKind.NATIVE_CONSULTATION,
)
