/*
 * Hands each evidence DTO and the map given at construction to
 * FounderSnapshotService.registerEvidence, and returns the string it yields.
 */
package app.host.hq

import app.shared.contracts.http.HqSnapshotEvidenceDto
import java.util.LinkedHashMap

internal class BrainDecisionsEvidenceRef(private val evidence: LinkedHashMap<String, HqSnapshotEvidenceDto>) : Function1<HqSnapshotEvidenceDto, String> {
    override fun invoke(dto: HqSnapshotEvidenceDto): String = FounderSnapshotService.registerEvidence(evidence, dto)
}
