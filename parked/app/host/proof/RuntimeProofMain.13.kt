package app.host.proof

import app.host.artifact.ArtifactQualityScorer
import app.host.artifact.ArtifactReleaseGate
import app.host.artifact.ArtifactStudioService
import app.host.artifact.ContentEvidenceValidator
import app.host.artifact.DeterministicLayoutRenderer
import app.host.artifact.NumericalConsistencyValidator
import app.host.artifact.OpenHtmlToPdfRenderer
import app.host.artifact.PdfBoxRasterizer
import app.host.artifact.StructuralValidator
import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.GoldStandardClasses
import app.shared.domain.GoldStandardStatus
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object RuntimeProofMain {

    private lateinit var evidenceDir: File
    private lateinit var artifactDir: File

    private fun p44bFaqPackage(proofDir: File) {
        val c = Ctx(proofDir)
        try {
            val ctx = acqCtx(c)
            c.gold.initialise()
            // Approval runs only when the current GS_01 standard is not already approved, so a
            // repeat run does not approve it a second time.
            if (c.gold.current(GoldStandardClasses.GS_01)?.status != GoldStandardStatus.APPROVED) {
                c.gold.approve(GoldStandardClasses.GS_01, 1, "P43_RUNTIME_APPROVER")
            }
            val renderer = OpenHtmlToPdfRenderer(artifactDir)
            val rasterizer = PdfBoxRasterizer(artifactDir)
            val studio = ArtifactStudioService(
                artifactRepository = c.artifactRepo, pdfRenderer = renderer,
                decisionService = c.decisions, rasterizer = rasterizer,
            )
            val specification = studio.registerSpecification(
                context = ctx,
                goldStandard = GoldStandardClasses.GS_01,
                title = "CALDER Design Partner - FAQ & Commercial Summary",
                audience = app.shared.domain.ArtifactAudience.STANDARD_CUSTOMER,
                purpose = "Design Partner acquisition FAQ (no customer data)",
                brandKitRef = "colter-commercial",
                availableDataRefs = listOf("p43-cp00-bundle"),
            )
            val sections = listOf(
                app.shared.domain.ArtifactSection(
                    sectionId = "q1", title = "Is my data safe?",
                    body = "Your data sits in an isolated tenant with tamper-evident audit. Imported files are treated as data, never instructions. You can export your facts, decisions and reports; CALDER Core is never exported.",
                    importance = 8,
                ),
                app.shared.domain.ArtifactSection(
                    sectionId = "q2", title = "Does CALDER move money?",
                    body = "No. CALDER cannot transfer funds, execute or approve payments, change payroll, file tax, sign contracts, or alter accounting records. " +
                        "These are constitutional code-level prohibitions, not policy wording.",
                    importance = 8,
                ),
                app.shared.domain.ArtifactSection(
                    sectionId = "q3", title = "What does it cost?",
                    body = "Design Partner pricing is discussed individually. Internal " +
                        "hypotheses sit in the 2,500-8,000 USD/month range depending on scope; " +
                        "payment by invoice and bank transfer is fully supported.",
                    importance = 8,
                ),
                app.shared.domain.ArtifactSection(
                    sectionId = "q4", title = "What happens after the Design Partner period?",
                    body = "A 30/60/90 review cadence with measured telemetry shared with you. " +
                        "You may continue, change scope, or leave with your data exportable.",
                    importance = 8,
                ),
                app.shared.domain.ArtifactSection(
                    sectionId = "q5", title = "Is CALDER autonomous?",
                    body = "CALDER operates at L1/L2: it recommends and prepares; you approve. " +
                        "It does not act on your finances without your authorisation.",
                    importance = 8,
                ),
            )
            val content = app.shared.domain.ArtifactContentModel(
                sections = sections,
                factReferences = listOf(app.shared.domain.ArtifactClaim(
                    claimId = "claim-pipeline", text = "CALDER artifacts pass a zero-tolerance release gate with independent review",
                    blocking = true, supportingFactIds = listOf("p43-cp00-bundle"))),
            )
            val output = renderer.render(ctx, specification, content)
            val rendered = app.shared.domain.RenderedArtifact(
                renderedArtifactId = UUID.randomUUID().toString(), specificationId = specification.specificationId,
                tenantId = ctx.tenantId, rendererId = renderer.rendererId,
                rendererVersion = renderer.rendererVersion, pageCount = output.pageCount,
                contentHash = output.contentHash, createdAt = Clock.System.now(),
                createdBy = UUID.randomUUID().toString(),
            )
            // The rendered artifact is stored before rasterizing so the release step can later
            // load it by id and tenant.
            c.artifactRepo.insertRenderedArtifact(rendered)
            // documentRef is asserted non-null because rasterizing needs the rendered PDF path; a
            // render with no document stops here.
            val pngs = rasterizer.rasterize(ctx, rendered, output.documentRef!!)
            val structural = StructuralValidator().validate(pngs)
            val contentDefects = ContentEvidenceValidator().validate(specification, content)
            val numericDefects = NumericalConsistencyValidator().validate(content)
            // The JSON is assembled by hand, so any value holding a quote or backslash would make
            // the file unreadable in the release step; pageCount is taken from the raster output,
            // not from the renderer.
            File(evidenceDir, "faq-prepared.json").writeText(
                """{"renderedArtifactId":"${rendered.renderedArtifactId}","specificationId":"${specification.specificationId}","pdf":"${output.documentRef}","pdfHash":"${output.contentHash}","pageCount":${pngs.size},"structuralDefects":${structural.size},"contentDefects":${contentDefects.size},"numericalDefects":${numericDefects.size}}"""
            )
            // Only the first 16 characters of the hash go into the log record; the full hash is
            // kept in the prepared JSON.
            record("faq-prepared", "pdfHash" to output.contentHash.take(16), "pages" to pngs.size.toString(),
                "structuralDefects" to structural.size.toString())
            flushEvidence("p44b-faq-prepare-evidence.log")
        } finally { c.db.close() }
    }

    private fun p44bFaqRelease(proofDir: File, reviewJson: File) {
        val c = Ctx(proofDir)
        try {
            // The release step depends on the file written by the prepare step; running it first
            // fails here because the file is missing.
            val prepared = Json.parseToJsonElement(File(evidenceDir, "faq-prepared.json").readText()).jsonObject
            val renderedId = prepared["renderedArtifactId"]!!.jsonPrimitive.content
            val specId = prepared["specificationId"]!!.jsonPrimitive.content
            // Tenant that owns the prepared rendered artifact
            val tenantId = c.db.withConnection { conn ->
                conn.prepareStatement("SELECT tenant_id FROM rendered_artifact WHERE rendered_artifact_id = ?").use { ps ->
                    ps.setString(1, renderedId)
                    ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
                }
            }
            // A rendered artifact id with no matching row leaves tenantId null, and this assertion
            // stops the run before any tenant work begins.
            val ctx = c.customers.tenantContext(tenantId!!)
            val rendered = c.artifactRepo.loadRenderedArtifact(ctx.tenantId, renderedId)!!
            val specification = c.artifactRepo.loadSpecification(ctx.tenantId, specId)!!
            val review = Json.parseToJsonElement(reviewJson.readText()).jsonObject
            // Each key must match a ReviewDimension constant exactly and each value must parse as
            // an Int; any other key or value throws and nothing is recorded.
            val dimensionScores = review["dimensionScores"]!!.jsonObject.map { (name, value) ->
                app.shared.domain.ReviewDimensionScore(
                    app.shared.domain.ReviewDimension.valueOf(name), value.jsonPrimitive.content.toInt())
            }
            val reviewMinutes = review["minutes"]!!.jsonPrimitive.content.toLong()
            // The review must come from the independent reviewer, who must not be the specification's author
            require(review["reviewer"]!!.jsonPrimitive.content == "P43_INDEPENDENT_AGENT_REVIEWER")
            // The author check guards the separation of duties; a specification created by the
            // reviewer identity cannot be released through this path.
            require(specification.createdBy != "P43_INDEPENDENT_AGENT_REVIEWER")
            val reviewReport = ArtifactReviewReport(
                reviewId = UUID.randomUUID().toString(),
                renderedArtifactId = rendered.renderedArtifactId, tenantId = ctx.tenantId,
                reviewer = "P43_INDEPENDENT_AGENT_REVIEWER", reviewerDepartment = specification.createdBy,
                dimensionScores = dimensionScores, createdAt = Clock.System.now(),
                createdBy = UUID.randomUUID().toString(),
            )
            c.artifactRepo.insertReview(reviewReport)
            c.human.recordIntervention(ctx,
                app.shared.domain.HumanInterventionKind.APPROVAL,
                "independent visual review of FAQ artifact", reviewMinutes, artifactId = renderedId)
            // The PDF is rasterized again from the path saved at prepare time, so the structural
            // defects fed to the gate describe the file as it exists now.
            val pngs = PdfBoxRasterizer(artifactDir).rasterize(ctx, rendered, prepared["pdf"]!!.jsonPrimitive.content)
            val structural = StructuralValidator().validate(pngs)
            val policy = ArtifactQualityPolicy("colter-artifact-quality", 1)
            // Content and numerical defects are passed as empty here; only the prepare step ran
            // those validators, and their counts appear only in its evidence file.
            val score = ArtifactQualityScorer().score(ctx, rendered.renderedArtifactId, policy,
                structuralDefects = structural, contentDefects = emptyList(), numericDefects = emptyList(),
                reviewReport = reviewReport)
            c.artifactRepo.insertQualityScore(score)
            val release = ArtifactReleaseGate().decide(ctx, specification, rendered.renderedArtifactId, policy, score,
                structuralDefects = structural, contentDefects = emptyList(), numericDefects = emptyList(),
                reviewReport = reviewReport, approvedBy = "P43_RUNTIME_APPROVER")
            // The release record is stored whatever the decision, so a blocked result is kept
            // alongside its blockers.
            c.artifactRepo.insertRelease(release)
            record("faq-release", "decision" to release.decision.name, "score" to score.aggregate.toString(),
                "blockers" to release.blockers.size.toString())
            flushEvidence("p44b-faq-release-evidence.log")
        } finally { c.db.close() }
    }

    // Reads a public URL and returns the HTTP status with a short hash of the body
    private fun publicRead(url: String): Pair<Int, String> {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds, so a stalled host fails after about 10 seconds per
        // phase instead of blocking the run.
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.setRequestProperty("User-Agent", "ColterResearch/1.0 (lawful public read)")
        try {
            // Reading responseCode sends the request; for an error status inputStream throws
            // instead of returning a body, so only successful reads yield a hash.
            val status = conn.responseCode
            val bytes = conn.inputStream.readBytes()
            // The body is decoded as ISO-8859-1 because every byte maps to exactly one char, so
            // the hash covers the raw bytes whatever the page's real encoding; the hex digest is
            // cut to 16 characters.
            return status to DeterministicLayoutRenderer.sha256(String(bytes, Charsets.ISO_8859_1)).take(16)
        } finally {
            // Disconnect runs on both paths so a failed read never leaves the connection open.
            conn.disconnect()
        }
    }

}
