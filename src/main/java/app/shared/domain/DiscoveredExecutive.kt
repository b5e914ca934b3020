/*
 * Serializable pairing of a discovered executive's id, name, title and department with the
 * canonical id and title it was compared against, plus its sources, drift classification and
 * reason.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class DiscoveredExecutive(
    val canonicalId: String,
    val canonicalTitle: String,
    val discoveredId: String,
    val discoveredName: String,
    val discoveredTitle: String,
    val discoveredDepartment: String,
    val sources: List<String>,
    val classification: DriftClassification,
    val reason: String,
)
