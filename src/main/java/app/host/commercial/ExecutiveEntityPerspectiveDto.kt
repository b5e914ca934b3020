/*
 * Serializable record of one executive's owned domain, authoritative summary, owned facts and
 * source references.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveEntityPerspectiveDto(
    val executive: ExecutiveOsExecutiveId,
    val ownedDomain: String,
    val authoritativeSummary: String,
    val ownedFacts: List<String>,
    val sourceRefs: List<String>,
)
