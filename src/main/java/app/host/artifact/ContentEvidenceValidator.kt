package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactSpecification
import app.shared.domain.ContentDefect
import java.util.UUID

/**
 * Checks every claim against its evidence: material claims need citations, citations must not be
 * known stale, claims must not be known contradicted, and the spec's required citations must appear.
 */
class ContentEvidenceValidator {
    /**
     * Collects every defect rather than stopping at the first; an empty list means none was found.
     */
    fun validate(
        spec: ArtifactSpecification,
        content: ArtifactContentModel,
        knownStaleEvidenceRefs: Set<String> = emptySet(),
        knownContradictedClaimIds: Set<String> = emptySet(),
    ): List<ContentDefect> {
        val defects = mutableListOf<ContentDefect>()
        for (claim in content.claims) {
            if (claim.material && claim.citations.isEmpty()) {
                // Claims that are not material may cite nothing.
                defects += defect(ContentDefect.Kind.MISSING_CITATION, claim.claimId, "material claim '${claim.claimId}' cites no evidence")
            }
            // One defect per stale reference, so a claim citing two stale refs gives two defects.
            claim.citations.filter { it in knownStaleEvidenceRefs }.forEach { ref ->
                defects += defect(ContentDefect.Kind.STALE_EVIDENCE, claim.claimId, "claim '${claim.claimId}' cites stale evidence $ref")
            }
            if (claim.claimId in knownContradictedClaimIds) {
                defects += defect(ContentDefect.Kind.CONTRADICTED_CLAIM, claim.claimId, "claim '${claim.claimId}' is contradicted by current evidence")
            }
        }
        // A required citation is met by a cited claim of that id, or by a claim citing that reference.
        for (required in spec.requiredCitationClaimIds) {
            // With duplicate claim ids, only the first claim of that id is checked for citations.
            val claim = content.claims.firstOrNull { it.claimId == required }
            // Searches the citations of every claim, not just the one with the required id.
            val citedAsEvidence = content.claims.any { required in it.citations }
            when {
                citedAsEvidence || (claim != null && claim.citations.isNotEmpty()) -> Unit
                claim != null -> defects += defect(ContentDefect.Kind.UNSUPPORTED_CLAIM, required, "required claim '$required' is present but cites no evidence")
                else -> defects += defect(ContentDefect.Kind.REQUIRED_CITATION_ABSENT, required, "required citation '$required' does not appear in the artifact")
            }
        }
        return defects
    }

    /**
     * Each defect gets a random id, so the same content validated twice gives different ids;
     * compare by kind and claimId.
     */
    private fun defect(kind: ContentDefect.Kind, claimId: String?, description: String) =
        ContentDefect(UUID.randomUUID().toString(), kind, claimId, description)
}
