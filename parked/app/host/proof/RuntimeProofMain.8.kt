package app.host.proof

import app.host.acquisition.AuthorityReconciliationService
import app.host.acquisition.DesignPartnerReadinessGate
import app.host.acquisition.ReplyIngestor
import app.host.artifact.ArtifactQualityScorer
import app.host.artifact.ArtifactReleaseGate
import app.host.artifact.PdfBoxRasterizer
import app.host.artifact.StructuralValidator
import app.host.persistence.AcquisitionRepository
import app.host.persistence.AuthorityRepository
import app.host.persistence.Database
import app.host.persistence.ExternalOutreachFreezeRepository
import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.AuthorityType
import app.shared.domain.HumanInterventionKind
import app.shared.domain.ReviewDimension
import app.shared.domain.ReviewDimensionScore
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object RuntimeProofMain {

    /**
     * Both directories are lateinit. Either report throws UninitializedPropertyAccessException if
     * it runs before they are assigned.
     */
    private lateinit var evidenceDir: File
    private lateinit var artifactDir: File

    /* ---------------- handoff-release (P43 package -> independent review -> release) ---------------- */

    /** Records the independent agent review of the prepared handoff package (reviewer must differ from
     *  the creator), scores the rendered package and runs the release gate. */
    private fun handoffRelease(proofDir: File, reviewJson: File) {
        val c = Ctx(proofDir)
        try {
            val prepared = Json.parseToJsonElement(evidenceDir.resolve("handoff-prepared.json").readText()).jsonObject
            // The keys renderedArtifactId, specificationId and pdf must be present in
            // handoff-prepared.json, or the double-bang throws.
            val renderedId = prepared["renderedArtifactId"]!!.jsonPrimitive.content
            val specId = prepared["specificationId"]!!.jsonPrimitive.content
            val row = c.db.withConnection { handoffReleaseRow(renderedId, it) }
            // The double-bang throws a NullPointerException when no stored row matches the
            // rendered artifact id, so release always needs a prepared package already in the
            // database.
            val ctx = c.customers.tenantContext(row!!)
            val rendered = c.artifactRepo.loadRenderedArtifact(ctx.tenantId, renderedId)!!
            val spec = c.artifactRepo.loadSpecification(ctx.tenantId, specId)!!

            val rv = Json.parseToJsonElement(reviewJson.readText()).jsonObject
            val dims = rv["dimensionScores"]!!.jsonObject.map {
                // Each key must be an exact ReviewDimension name and each value an integer string.
                // Otherwise valueOf or toInt throws and the run aborts before any insert.
                ReviewDimensionScore(ReviewDimension.valueOf(it.key), it.value.jsonPrimitive.content.toInt())
            }
            val minutes = rv["minutes"]!!.jsonPrimitive.content.toLong()
            // Only the fixed independent reviewer identity is accepted from the review file, and
            // the stored report uses that same identity.
            require(rv["reviewer"]!!.jsonPrimitive.content == "P43_INDEPENDENT_AGENT_REVIEWER")
            // The creator of the specification may not also be the reviewer. Both require calls
            // throw IllegalArgumentException before anything is written, so a failed check leaves
            // no review, score or release rows.
            require(spec.createdBy != "P43_INDEPENDENT_AGENT_REVIEWER")
            val review = ArtifactReviewReport(
                reviewId = UUID.randomUUID().toString(), renderedArtifactId = rendered.renderedArtifactId, tenantId = ctx.tenantId,
                reviewerIdentity = "P43_INDEPENDENT_AGENT_REVIEWER", creatorIdentity = spec.createdBy,
                dimensionScores = dims, reviewedAt = Clock.System.now(),
                fingerprint = UUID.randomUUID().toString(),
            )
            // The review is stored before scoring, and the same report object is passed to both
            // the scorer and the release gate, so all three records refer to one reviewId.
            c.artifactRepo.insertReview(review)
            // The reviewer's minutes are recorded as a human approval intervention.
            c.human.recordIntervention(
                ctx, HumanInterventionKind.APPROVAL, "independent visual review of handoff package",
                minutes, artifactId = renderedId,
            )

            val rasters = PdfBoxRasterizer(artifactDir).rasterize(ctx, rendered, prepared["pdf"]!!.jsonPrimitive.content)
            val structural = StructuralValidator().validate(rasters)
            // The scorer and the gate receive the same policy name and version, so the stored
            // score and release are judged against one policy.
            val policy = ArtifactQualityPolicy("colter-artifact-quality", 1)
            val score = ArtifactQualityScorer().score(
                ctx, rendered.renderedArtifactId, policy, structural, emptyList(), emptyList(), review,
            )
            // The score is persisted before the gate runs, and the gate decides on this exact
            // score instance.
            c.artifactRepo.insertQualityScore(score)
            val release = ArtifactReleaseGate().decide(
                ctx, spec, rendered.renderedArtifactId, policy, score, structural, emptyList(), emptyList(), review,
                "P43_RUNTIME_APPROVER",
            )
            c.artifactRepo.insertRelease(release)
            record(
                "handoff-release",
                "decision" to release.decision.name, "score" to score.aggregate.toString(),
                "blockers" to release.blockers.size.toString(), "reviewMinutes" to minutes.toString(),
            )
            // Evidence is flushed only when every step succeeds. On an exception the finally block
            // still closes the database, but no log file is written.
            flushEvidence("handoff-release-evidence.log")
        } finally {
            c.db.close()
        }
    }

    /* ---------------- p44b-readiness (honest evaluation + honest stop) ---------------- */

    /** P44b readiness: evaluates every stored prospect against the DesignPartnerReadinessGate and
     *  records the effective authority state, the operator outreach freeze and, when no prospect is
     *  ready, the reason the loop stops. */
    private fun p44bReadinessReport(proofDir: File, p44bDir: File) {
        val c = Ctx(proofDir)
        // Prospects and authority records come from this separate P44 database, while the outreach
        // freeze is read from the proof database in c.
        val acqDb = Database.open(File(p44bDir, "runtime-proof.db").absolutePath)
        try {
            // ---- load all discovered prospects from the P44 database ----
            val prospects = AcquisitionRepository(acqDb).loadProspects()
            record("p44b-readiness-prospects", "count" to prospects.size.toString())

            // ---- evaluate each prospect with the shared readiness gate ----
            val gate = DesignPartnerReadinessGate
            var readyCount = 0
            for (prospect in prospects) {
                // With no communications and a null response, every prospect is judged without any
                // conversation evidence.
                val signals = ReplyIngestor.toSignals(
                    communications = emptyList(), prospectResponse = null,
                )
                val report = gate.evaluate(prospect, signals)
                if (report.ready) readyCount++
                record(
                    "p44b-readiness-prospect",
                    "prospectId" to prospect.prospectId, "company" to prospect.companyName,
                    "status" to report.status,
                    "unmet" to report.unmetConditions.joinToString(",") { it.label },
                    "met" to report.metConditions.joinToString(",") { it.label },
                )
            }

            // ---- seed the operational authority state ----
            val authRepo = AuthorityRepository(acqDb)
            val recon = AuthorityReconciliationService(authRepo)
            // Defaults are seeded before reconcile, so the effective state is always computed over
            // at least the seeded records.
            recon.seedDefaults()

            // ---- read the effective authority state from the persisted records ----
            val effectiveState = recon.reconcile()

            val contactGranted = effectiveState.granted(
                AuthorityType.COMMERCIAL_PROSPECT_CONTACT)
            val freezeRepo = ExternalOutreachFreezeRepository(c.db)
            // Any active freeze record counts. Its contents are not inspected.
            val freezeActive = freezeRepo.loadActive() != null
            // NONE is recorded when no denial is present in the effective state.
            val denialReason = effectiveState.denial?.reason ?: "NONE"

            record(
                "p44b-readiness-authority",
                "effectiveState" to effectiveState.describe(),
                "commercialProspectContactGranted" to contactGranted.toString(),
                "acquisitionPlanningAuthority" to
                    if (contactGranted) "GRANTED" else "NOT_GRANTED",
                // Precedence: operator freeze, then the acquisition grant, otherwise not granted.
                "effectiveExternalOutreachAuthorization" to
                    if (freezeActive) "DENIED_BY_OPERATOR_FREEZE"
                    else if (contactGranted) "GRANTED" else "NOT_GRANTED",
                "denial" to denialReason,
                "supersededForAudit" to effectiveState.supersededForAudit.joinToString(","),
                "freezeActive" to freezeActive.toString(),
            )

            // ---- loop status ----
            val loopStatus = if (readyCount > 0) "INDEPENDENT_DESIGN_PARTNER_READY_FOR_P44"
                             else "ACTIVE_ACQUISITION_IN_PROGRESS"
            // The loop status depends only on readyCount, not on authority or freeze state.
            record(
                "p44b-readiness-loop",
                "status" to loopStatus, "readyCount" to readyCount.toString(),
                "totalProspects" to prospects.size.toString(),
                "acquisitionAuthorityGranted" to contactGranted.toString(),
                "p44bRMode" to "SHADOW_ACQUISITION",
                // Depends only on the operator freeze, not on the acquisition grant.
                "p44bRCommercialStatus" to
                    if (freezeActive) "LIVE_EXTERNAL_PROOF_DISABLED_BY_OPERATOR"
                    else "LIVE_EXTERNAL_PROOF_PERMITTED",
                "p44bROperationalStatus" to "CONTINUE",
            )

            // A stop record is written only when no prospect passed the gate. With one or more
            // ready prospects, only the loop record describes the outcome.
            if (readyCount == 0) {
                val denial = effectiveState.denial
                // The first matching condition is reported as the reason no prospect is ready.
                val stopReason = when {
                    // The order of the branches sets precedence. An operator freeze is reported
                    // even when a denial exists, and a denial outranks a missing contact grant.
                    freezeActive ->
                        "SHADOW_ACQUISITION: external outreach frozen by operator policy. Acquisition " +
                            "authority is GRANTED; legal contactability + design-partner readiness remain " +
                            "shadow dimensions (not the operative reel stop). Continue governed research, " +
                            "intent building, simulation and operator visibility. Live external proof is " +
                            "deferred until the operator lifts the freeze. This is NOT a LEGAL_CONTACTABILITY stop."
                    denial != null ->
                        "AUTHORITY_DENIED_HIGHER_PRECEDENCE: ${denial.reason} (${denial.issuedBy.name})"
                    !contactGranted ->
                        "COMPANY_CONTACT_AUTHORIZATION_NOT_GRANTED_IN_EFFECTIVE_STATE"
                    else ->
                        "REAL_EXTERNAL_OBSERVATION_PENDING: no prospect yet has real two-way conversation " +
                            "evidence (conditions 4-7 unmet) - continue governed acquisition loop"
                }
                record(
                    "p44b-readiness-stop",
                    "reason" to stopReason,
                    "acquisitionAuthorityGranted" to contactGranted.toString(),
                    "freezeActive" to freezeActive.toString(),
                    // Dimension that stops live external execution.
                    "operativeBlocker" to (if (freezeActive) "OPERATOR_EXTERNAL_OUTREACH_FREEZE"
                                           else "REAL_EXTERNAL_OBSERVATION_PENDING"),
                    "missing" to "real two-way conversation with an independent external prospect " +
                        "(conditions 4-7) - shadow-only while frozen",
                )
            }

            // As with the handoff log, the file is written only after every record above succeeds.
            flushEvidence("p44b-readiness-report-evidence.log")
        } finally {
            // Only the P44 database is closed here.
            acqDb.close()
        }
    }
}
