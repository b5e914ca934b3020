package app.shared.domain

import kotlinx.serialization.Serializable

/** A measurable key result of a company objective; COMPLETED needs evidence. */
@Serializable
data class CompanyKeyResult(
    val keyResultId: String,
    val title: String,
    val status: CompanyKeyResultStatus = CompanyKeyResultStatus.NOT_STARTED,
    val evidenceRefs: List<String> = emptyList(),
)
