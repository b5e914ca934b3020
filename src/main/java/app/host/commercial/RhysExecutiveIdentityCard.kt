/*
 * Serializable executive profile whose identity fields have defaults, while the objective,
 * responsibility, boundary and chain fields must be supplied.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoding fails when input lacks any field without a default, and absent fields that have
 * defaults take those defaults.
 */
@Serializable
data class RhysExecutiveIdentityCard(
    val executiveId: String = "rhys",
    val displayName: String = "RHYS",
    val title: String = "Chief Revenue Officer",
    val department: String = "revenue",
    val version: Int = 2,
    val primaryObjective: String,
    val ownedResponsibilities: List<String>,
    val nonOwnedBoundaries: Map<String, List<String>>,
    val commercialOperatingChain: List<String>,
)
