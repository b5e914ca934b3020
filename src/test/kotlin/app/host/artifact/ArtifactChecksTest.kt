/*
 * Checks the artifact release gate and the content-addressed store. The release helper runs the
 * content and numeric validators on a content model. It hands their defects, together with scores
 * of 95 on every review dimension, to ArtifactReleaseGate.decide, and returns the decision with
 * its blockers. Each failing case changes one input and expects exactly one blocker: a total that
 * does not add up, a mixed currency, a missing citation, or a reviewer who is also the author. The
 * store test writes bytes under their digest, then expects failures for other bytes under that
 * digest and for a file altered on disk.
 */
package app.host.artifact

import app.shared.domain.ArtifactAudience
import app.shared.domain.ArtifactClaim
import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactMetric
import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.ArtifactQualityScore
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ArtifactSection
import app.shared.domain.ArtifactSpecification
import app.shared.domain.ReleaseBlocker
import app.shared.domain.ReleaseDecision
import app.shared.domain.ReviewDimension
import app.shared.domain.ReviewDimensionScore
import app.shared.domain.TenantContext
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.datetime.Clock
import org.junit.jupiter.api.io.TempDir

class ArtifactChecksTest {
    private val now = Clock.System.now()
    /**
     * The spec requires a citation for claim c-revenue and is created by "author", the name the
     * self-review case later reuses as reviewer.
     */
    private val spec = ArtifactSpecification(
        "spec-1", "t1", artifactClass = "assessment", title = "Report", audience = ArtifactAudience.STANDARD_CUSTOMER,
        purpose = "p", requiredCitationClaimIds = listOf("c-revenue"), createdBy = "author", createdAtEpochMillis = now, traceId = "tr",
    )
    /**
     * total names a and b as its inputs, and 100.0 + 50.25 = 150.25, so the default metrics are
     * consistent.
     */
    private val metrics = listOf(
        ArtifactMetric("a", "A", 100.0, "NZD", currency = "NZD"),
        ArtifactMetric("b", "B", 50.25, "NZD", currency = "NZD"),
        ArtifactMetric("total", "Total", 150.25, "NZD", currency = "NZD", inputs = listOf("a", "b")),
    )
    private val claims = listOf(ArtifactClaim("c-revenue", "Revenue grew", material = true, citations = listOf("evidence:ledger-1")))

    /**
     * Everything except the content and the reviewer is fixed, with no structural defects and
     * every dimension scored 95. Any blocker therefore comes from content evidence, numbers or
     * review independence.
     */
    private fun release(content: ArtifactContentModel, reviewer: String = "reviewer"): Pair<ReleaseDecision, List<ReleaseBlocker>> {
        val scores = ReviewDimension.entries.map { ReviewDimensionScore(it, 95) }
        val record = ArtifactReleaseGate().decide(
            TenantContext("t1", "cust", "test"), spec, "render-1", ArtifactQualityPolicy("policy", 1),
            ArtifactQualityScore("s", "t1", "render-1", "policy", 1, 95, scores, now, "tr"),
            structuralDefects = emptyList(),
            contentDefects = ContentEvidenceValidator().validate(spec, content),
            numericDefects = NumericalConsistencyValidator().validate(content),
            reviewReport = ArtifactReviewReport("r", "render-1", "t1", reviewer, "author", scores, createdAtEpochMillis = now, traceId = "tr"),
            approvedBy = "gate",
        )
        return record.decision to record.blockers
    }

    private fun content(metrics: List<ArtifactMetric> = this.metrics, claims: List<ArtifactClaim> = this.claims) =
        ArtifactContentModel(listOf(ArtifactSection("s1", "Summary", "text")), claims, metrics)

    @Test
    fun `a consistent, cited, independently reviewed report is released`() {
        assertEquals(ReleaseDecision.RELEASED to emptyList(), release(content()))
    }

    @Test
    fun `inconsistent numbers, uncited claims and self-review each block release`() {
        // 160.0 no longer equals the inputs' sum of 150.25, so the numeric validator reports the
        // total.
        val wrongTotal = metrics.map { if (it.metricId == "total") it.copy(value = 160.0) else it }
        assertEquals(ReleaseDecision.RELEASE_DENIED to listOf(ReleaseBlocker.INCONSISTENT_NUMBERS), release(content(metrics = wrongTotal)))
        // Moving b to USD leaves the values adding up but mixes currencies under the NZD total,
        // which is also reported as inconsistent numbers.
        val mixed = metrics.map { if (it.metricId == "b") it.copy(currency = "USD") else it }
        assertEquals(listOf(ReleaseBlocker.INCONSISTENT_NUMBERS), release(content(metrics = mixed)).second)
        // The material claim keeps its id but has no citations, though the spec requires one.
        val uncited = listOf(ArtifactClaim("c-revenue", "Revenue grew", material = true))
        assertEquals(listOf(ReleaseBlocker.MISSING_CITATION), release(content(claims = uncited)).second)
        // Dropping the claim altogether also yields MISSING_CITATION, since the spec still
        // requires c-revenue.
        assertEquals(listOf(ReleaseBlocker.MISSING_CITATION), release(content(claims = emptyList())).second)
        // With the reviewer equal to the report's author, review is treated as incomplete even
        // though every score is 95.
        assertEquals(listOf(ReleaseBlocker.REVIEW_INCOMPLETE), release(content(), reviewer = "author").second)
    }

    @Test
    fun `the content-addressed store refuses a tampered file on read`(@TempDir dir: Path) {
        // The 1,000-byte limit is far above the six-byte payload.
        val store = HostContentAddressedArtifactStore(dir.toString(), maxBytes = 1_000)
        val bytes = "report".encodeToByteArray()
        val digest = HostContentAddressedArtifactStore.digestOf(bytes)
        store.ensureStored(bytes, digest)
        assertContentEquals(bytes, store.loadStored(digest))
        // Storing different bytes under a digest that is already stored fails rather than
        // overwriting it.
        assertFailsWith<HostArtifactStorageException> { store.ensureStored("other".encodeToByteArray(), digest) }

        // The file sits in a subdirectory named by the digest's first two characters, under the
        // full digest. Overwriting it makes the contents disagree with the digest, so the read is
        // refused.
        File(File(dir.toFile(), digest.take(2)), digest).writeText("altered")
        assertFailsWith<HostArtifactStorageException> { store.loadStored(digest) }
    }
}
