package app.shared.contracts.http

import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyKeyResult
import kotlinx.serialization.Serializable

/** A founder's edit of an objective; [expectedRevision] must be the revision last read. */
@Serializable
data class CompanyObjectiveUpdateRequest(
    val dataMode: CompanyDataMode,
    val expectedRevision: Long,
    val title: String,
    val description: String,
    val businessOutcome: String,
    val leadExecutive: String,
    val contributingExecutives: Set<String> = emptySet(),
    val priority: Int? = null,
    val reviewDate: String? = null,
    val keyResults: List<CompanyKeyResult> = emptyList(),
    val evidenceRefs: List<String>,
    val archived: Boolean = false,
)
