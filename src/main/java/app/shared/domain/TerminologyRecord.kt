package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A canonical brand term; replaced terms are superseded, never deleted. */
@Serializable
data class TerminologyRecord(
    val termId: String,
    val preferredTerm: String,
    val definition: String,
    val audience: String,
    val approvedSynonyms: List<String> = emptyList(),
    val prohibitedAlternatives: List<String> = emptyList(),
    val authorityStatus: AuthoritativeStatus,
    val effectiveDate: Instant,
    val reviewDate: Instant? = null,
    val version: Int = 1,
    val supersedes: String? = null,
    val supersededBy: String? = null,
    val createdAt: Instant,
)
