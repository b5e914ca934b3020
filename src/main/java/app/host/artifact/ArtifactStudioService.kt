package app.host.artifact

import app.host.commercial.CommercialDecisionService
import app.host.persistence.ArtifactRepository
import app.shared.domain.ArtifactAudience
import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactFeedback
import app.shared.domain.ArtifactFeedbackSource
import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ArtifactSpecification
import app.shared.domain.CapabilityGapSource
import app.shared.domain.ReleaseDecision
import app.shared.domain.RenderedArtifact
import app.shared.domain.StructuralDefect
import app.shared.domain.TenantContext
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Orchestration layer that runs an [ArtifactRenderer] -> independent validation ->
 * review -> quality scoring -> [ArtifactReleaseGate], persisting every step.
 *
 * A denied release or customer / structural-defect feedback is raised as a gap
 * signal through [CommercialDecisionService.raiseGapSignal] when a decision service
 * is configured.
 */
class ArtifactStudioService(
    private val repo: ArtifactRepository,
    private val renderer: ArtifactRenderer,
    private val structuralValidator: StructuralValidator = StructuralValidator(),
    private val contentValidator: ContentEvidenceValidator = ContentEvidenceValidator(),
    private val numericalValidator: NumericalConsistencyValidator = NumericalConsistencyValidator(),
    private val scorer: ArtifactQualityScorer = ArtifactQualityScorer(),
    private val releaseGate: ArtifactReleaseGate = ArtifactReleaseGate(),
    private val decisionService: CommercialDecisionService? = null,
    /**
     * Optional rasteriser: required only when [renderer] returns a
     * [RenderOutput.documentRef] instead of preparing pages itself. A renderer that
     * produces only a `documentRef` with no rasteriser injected here is a
     * configuration error, failed loudly at [runPipeline] time rather than letting
     * `StructuralValidator` pass on an empty page list.
     */
    private val rasterizer: ArtifactRasterizer? = null,
    /**
     * Optional structural inspectors that work on the [RenderOutput.documentRef]
     * rather than on rasterised pages: each receives the context and the
     * `documentRef`, which is null when the renderer produced its own pages.
     */
    private val documentInspectors: List<(TenantContext, String?) -> List<StructuralDefect>> = emptyList(),
) {

    /** Register the spec a renderer must satisfy, before any render runs. */
    fun registerSpecification(
        ctx: TenantContext,
        artifactClass: String,
        title: String,
        audience: ArtifactAudience,
        purpose: String,
        createdBy: String,
        goldStandardRef: String? = null,
        requiredCitations: List<String> = emptyList(),
        executiveInstanceId: String? = null,
        traceId: String = newId(),
    ): ArtifactSpecification {
        // The specification gets a fresh id on every call, so registering the same title twice
        // creates two separate specs.
        val spec = ArtifactSpecification(
            specificationId = newId(), tenantId = ctx.tenantId,
            executiveInstanceId = executiveInstanceId, artifactClass = artifactClass,
            title = title, audience = audience, purpose = purpose,
            goldStandardRef = goldStandardRef, requiredCitationClaimIds = requiredCitations,
            createdBy = createdBy, createdAtEpochMillis = Clock.System.now(), traceId = traceId,
        )
        repo.insertSpecification(spec)
        return spec
    }

    /**
     * Render, structurally validate, independently review, quality-score, and
     * release-gate [content] against [spec]. [reviewer] must be an identity distinct
     * from `spec.createdBy` (separation of duties) - enforced here before any scoring
     * runs, not left to the caller's judgement.
     */
    fun runPipeline(
        ctx: TenantContext,
        spec: ArtifactSpecification,
        content: ArtifactContentModel,
        reviewerId: String,
        reviewer: ArtifactQualityReviewer,
        policy: ArtifactQualityPolicy,
        decidedBy: String,
        knownStaleEvidenceRefs: Set<String> = emptySet(),
        knownContradictedClaimIds: Set<String> = emptySet(),
        traceId: String = newId(),
    ): ArtifactPipelineResult {
        // Checked before the renderer runs, so a rejected reviewer leaves nothing persisted for
        // this run. The comparison is exact string equality, so the same identity written
        // differently passes.
        require(reviewerId != spec.createdBy) {
            "separation of duties: artifact creator '${spec.createdBy}' cannot review their own artifact"
        }

        val output = renderer.render(ctx, spec, content)
        val rendered = RenderedArtifact(
            renderedArtifactId = newId(), specificationId = spec.specificationId,
            tenantId = ctx.tenantId, rendererId = renderer.rendererId,
            rendererVersion = renderer.rendererVersion, pageCount = output.pageCount,
            contentHash = output.contentHash, createdAtEpochMillis = Clock.System.now(),
            traceId = traceId,
        )
        // The rendered artifact is persisted before rasterising and validation, so if either step
        // throws, the row stays without any review, score or release.
        repo.insertRenderedArtifact(rendered)

        // A renderer that returns a `documentRef` instead of pages has it rasterised
        // here, so `StructuralValidator` below always reads real page evidence.
        val pages = output.pages ?: run {
            val documentRef = output.documentRef
                ?: error("renderer ${renderer.rendererId} produced neither pages nor a document reference")
            val rasterizer = rasterizer
                ?: error("renderer ${renderer.rendererId} requires an ArtifactRasterizer; none configured")
            // Rasterising receives the persisted `rendered` record, so its id and page count come
            // from the renderer's output.
            rasterizer.rasterize(ctx, rendered, documentRef)
        }

        // Document inspectors run even when the renderer supplied its own pages, and then receive
        // a null `documentRef`. Their defects are appended after the page-based defects, and the
        // reviewer, review record, scorer and release gate all see the same combined list.
        val structuralDefects = structuralValidator.validate(pages) +
            documentInspectors.flatMap { inspect -> inspect(ctx, output.documentRef) }
        val scores = reviewer.review(rendered, pages, spec, structuralDefects)
        val review = ArtifactReviewReport(
            reviewId = newId(), renderedArtifactId = rendered.renderedArtifactId,
            tenantId = ctx.tenantId, reviewerId = reviewerId, creatorId = spec.createdBy,
            dimensionScores = scores, structuralDefects = structuralDefects,
            createdAtEpochMillis = Clock.System.now(), traceId = traceId,
        )
        repo.insertReview(review)

        // Content and numerical checks run only after the review has been persisted, so the
        // reviewer never sees content or numerical defects. Only the scorer and the release gate
        // see them.
        val contentDefects = contentValidator.validate(spec, content, knownStaleEvidenceRefs, knownContradictedClaimIds)
        val numericalDefects = numericalValidator.validate(content)
        val score = scorer.score(ctx, rendered.renderedArtifactId, policy, structuralDefects, contentDefects, numericalDefects, review, traceId)
        repo.insertQualityScore(score)

        val release = releaseGate.decide(
            ctx, spec, rendered.renderedArtifactId, policy, score,
            structuralDefects, contentDefects, numericalDefects, review, decidedBy, traceId,
        )
        repo.insertRelease(release)

        // A denied release is raised as a gap signal, not just a silently blocked output.
        if (release.decision == ReleaseDecision.RELEASE_DENIED && decisionService != null) {
            decisionService.raiseGapSignal(
                ctx, CapabilityGapSource.ARTIFACT_DEFECT, rendered.renderedArtifactId,
                "artifact '${spec.title}' release denied: ${release.reason}",
            )
        }

        return ArtifactPipelineResult(spec, rendered, pages, structuralDefects, review, contentDefects, numericalDefects, score, release)
    }

    /**
     * Persist feedback on a rendered artifact; customer and structural-defect
     * feedback is also raised as a gap signal.
     */
    fun recordFeedback(
        ctx: TenantContext,
        renderedArtifactId: String,
        source: ArtifactFeedbackSource,
        summary: String,
        defectRefs: List<String> = emptyList(),
        repairIteration: Int = 0,
        traceId: String = newId(),
    ): ArtifactFeedback {
        // The lookup is scoped by tenant, so an id belonging to another tenant is rejected like an
        // unknown one, and nothing is stored.
        repo.loadRenderedArtifact(ctx.tenantId, renderedArtifactId)
            ?: throw UnknownArtifactException(renderedArtifactId)

        val feedback = ArtifactFeedback(
            feedbackId = newId(), tenantId = ctx.tenantId,
            renderedArtifactId = renderedArtifactId, source = source,
            summary = summary, defectRefs = defectRefs, repairIteration = repairIteration,
            createdAtEpochMillis = Clock.System.now(), traceId = traceId,
        )
        repo.insertFeedback(feedback)

        if (source == ArtifactFeedbackSource.CUSTOMER || source == ArtifactFeedbackSource.STRUCTURAL_DEFECT) {
            // Structural-defect feedback is also raised under the CUSTOMER_FEEDBACK gap source, so
            // the two cannot be told apart by source downstream. Any other feedback source is
            // stored without a signal.
            decisionService?.raiseGapSignal(
                ctx, CapabilityGapSource.CUSTOMER_FEEDBACK, feedback.feedbackId, summary,
            )
        }
        return feedback
    }

    /**
     * Random UUIDs are used for every record id and for the default trace id, so ids never encode
     * order or tenant.
     */
    private fun newId(): String = UUID.randomUUID().toString()
}
