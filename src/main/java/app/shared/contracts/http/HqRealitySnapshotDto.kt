/*
 * Snapshot for one tenant and subject. It groups HqRealityNoteRefDto entries into authoritative
 * notes, unknowns and assumptions, and lists contradictions, governing decisions and evidence
 * summaries as plain strings. It also carries recent corrections, an HqRealityFreshnessDto tally
 * and the generation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqRealitySnapshotDto(
    val tenantId: String,
    val subject: String,
    val authoritativeNotes: List<HqRealityNoteRefDto>,
    val unknowns: List<HqRealityNoteRefDto>,
    val assumptions: List<HqRealityNoteRefDto>,
    val contradictions: List<String>,
    val recentCorrections: List<HqRealityCorrectionDto>,
    val governingDecisions: List<String>,
    val freshnessSummary: HqRealityFreshnessDto,
    val evidenceSummary: List<String>,
    val generatedAt: Instant,
)
