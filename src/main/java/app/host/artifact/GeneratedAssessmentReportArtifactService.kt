/*
 * Computes a fingerprint of the render request, looks up existing HTML and PDF rows under keys
 * derived from the idempotency key, and renders only when either part is missing. Each missing
 * part has its bytes stored first and then gets a PENDING row; a part already present is reused
 * after its kind and fingerprint are checked. Key mismatches come back as Conflict, and renderer,
 * storage, SQL and read errors come back as PartialFailure. loadGenerated reads a part back
 * through the SHA-256 recorded on its row.
 */
package app.host.artifact

import app.host.persistence.ArtifactRepository
import app.host.persistence.AssessmentPortalArtifact
import app.host.persistence.AssessmentPortalArtifactKind
import app.host.persistence.AssessmentPortalArtifactRegistrationStatus
import org.apache.pdfbox.pdmodel.PDDocument
import org.slf4j.LoggerFactory
import java.io.IOException
import java.sql.SQLException
import java.util.UUID

/**
 * Renders an assessment report package (HTML and PDF) from the Control Plane's canonical input and
 * keeps both in content-addressed Host storage. A row is written only after its bytes are stored,
 * so a retry with the same idempotency key completes a partial package instead of duplicating it.
 */
class GeneratedAssessmentReportArtifactService(
    private val repository: ArtifactRepository,
    portalArtifactDir: String,
    private val renderer: AssessmentMaturityReportRenderer = AssessmentMaturityReportRenderer(),
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Content-addressed store rooted at portalArtifactDir and given MAX_BYTES.
    private val storage = HostContentAddressedArtifactStore(portalArtifactDir, MAX_BYTES)

    fun renderAndStore(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        attemptId: String,
        idempotencyKey: String,
        canonicalInputJson: String,
        packageStage: GeneratedAssessmentReportPackageStage = GeneratedAssessmentReportPackageStage.PREVIEW,
        auditActor: AssessmentReportRendererRequestContext? = null,
        correlationId: String? = null,
    ): GeneratedAssessmentReportPackageResult {
        // Binds the key to the report, attempt, stage and exact input; the unit separator keeps fields apart.
        val fingerprint = HostContentAddressedArtifactStore.digestOf(
            listOf(tenantId, assessmentId, reportId, attemptId, packageStage.name,
                HostContentAddressedArtifactStore.digestOf(canonicalInputJson.toByteArray(Charsets.UTF_8)))
                .joinToString("\u001f").toByteArray(Charsets.UTF_8),
        )
        // Each part has its own key, so a retry can find the stored HTML even when the PDF row was
        // never written.
        val htmlKey = "$idempotencyKey:html"
        val pdfKey = "$idempotencyKey:pdf"
        return try {
            // existing throws KeyConflict when the row under a key has another kind or
            // fingerprint, which ends in Conflict below.
            var html = existing(tenantId, htmlKey, packageStage.htmlKind, fingerprint)
            var pdf = existing(tenantId, pdfKey, packageStage.pdfKind, fingerprint)
            var pageCount: Int? = null
            // Renders only when a part is missing; the renderer produces both parts together, but
            // only the missing ones are stored.
            if (html == null || pdf == null) {
                val rendered = try {
                    renderer.render(canonicalInputJson)
                } catch (failure: IllegalArgumentException) {
                    // The early return leaves the outer try, so a renderer argument error becomes
                    // PartialFailure before anything is stored.
                    return GeneratedAssessmentReportPackageResult.PartialFailure("report input could not be rendered: ${failure.message}")
                }
                pageCount = rendered.pageCount
                html = html ?: store(tenantId, assessmentId, reportId, attemptId, htmlKey, fingerprint, packageStage.htmlKind,
                    "ai-maturity-governance-assessment.html", "text/html; charset=utf-8", rendered.htmlBytes)
                pdf = pdf ?: store(tenantId, assessmentId, reportId, attemptId, pdfKey, fingerprint, packageStage.pdfKind,
                    "ai-maturity-governance-assessment.pdf", "application/pdf", rendered.pdfBytes)
            }
            // pageCount is set only after a render; when both rows already existed, it is read
            // from the stored PDF, and use closes the document.
            val pages = pageCount ?: PDDocument.load(storage.loadStored(pdf.sha256)).use { it.numberOfPages }
            log.info(
                "report package stored tenant={} assessment={} report={} attempt={} stage={} actor={} correlation={}",
                tenantId, assessmentId, reportId, attemptId, packageStage, auditActor?.human?.userId ?: "account-session", correlationId,
            )
            GeneratedAssessmentReportPackageResult.Ready(
                GeneratedAssessmentReportPackage(
                    packageId = "report-package-${fingerprint.take(32)}",
                    rendererId = renderer.rendererId,
                    rendererVersion = renderer.rendererVersion,
                    renderProfileDigest = renderer.renderProfileDigest,
                    html = GeneratedAssessmentReportPackage.StoredPart(html.artifactId, html.sha256),
                    pdf = GeneratedAssessmentReportPackage.StoredPart(pdf.artifactId, pdf.sha256),
                    pageCount = pages,
                ),
            )
        } catch (conflict: KeyConflict) {
            GeneratedAssessmentReportPackageResult.Conflict("Idempotency-Key was already used for a different report render")
        } catch (failure: HostArtifactStorageException) {
            GeneratedAssessmentReportPackageResult.PartialFailure(failure.message ?: "report storage is unavailable")
        } catch (failure: SQLException) {
            GeneratedAssessmentReportPackageResult.PartialFailure("report metadata could not be stored")
        } catch (failure: IOException) {
            GeneratedAssessmentReportPackageResult.PartialFailure("stored report could not be read")
        }
    }

    /** The stored bytes the resolution names, or null when the row or its verified content is absent. */
    fun loadGenerated(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        attemptId: String,
        artifactId: String,
        kind: AssessmentPortalArtifactKind,
    ): ByteArray? {
        // The row must match every id and the kind, so an artifact id from another report or
        // attempt yields null.
        val row = repository.generatedReportArtifact(tenantId, assessmentId, reportId, attemptId, artifactId, kind) ?: return null
        return try {
            storage.loadStored(row.sha256)
        } catch (_: HostArtifactStorageException) {
            // A storage failure on read is reported the same way as a missing row.
            null
        }
    }

    private fun existing(tenantId: String, key: String, kind: AssessmentPortalArtifactKind, fingerprint: String): AssessmentPortalArtifact? =
        repository.artifactByIdempotency(tenantId, key)?.also {
            // A key reused for a different part kind or a different request fingerprint is a
            // conflict, not a reuse.
            if (it.artifactKind != kind || it.requestFingerprint != fingerprint) throw KeyConflict()
        }

    private fun store(
        tenantId: String, assessmentId: String, reportId: String, attemptId: String, key: String, fingerprint: String,
        kind: AssessmentPortalArtifactKind, fileName: String, mimeType: String, bytes: ByteArray,
    ): AssessmentPortalArtifact {
        val digest = HostContentAddressedArtifactStore.digestOf(bytes)
        // Bytes go to storage before the row is inserted, so a row is only written after its
        // content is stored.
        storage.ensureStored(bytes, digest)
        // Artifact ids are random, so they differ between renders even when the content digest is
        // the same.
        val artifactId = "host-report-${UUID.randomUUID()}"
        // The assessment is stored as investigationId, the attempt as taskId and the report as
        // fileId, and the row starts as PENDING.
        val row = AssessmentPortalArtifact(
            artifactId = artifactId, tenantId = tenantId, investigationId = assessmentId, serviceOrderId = null,
            taskId = attemptId, fileId = reportId, idempotencyKey = key, requestFingerprint = fingerprint,
            fileName = fileName, mimeType = mimeType, sizeBytes = bytes.size, sha256 = digest, confidentiality = "CONFIDENTIAL",
            storageReference = "host-artifact://report/$artifactId", artifactKind = kind,
            registrationStatus = AssessmentPortalArtifactRegistrationStatus.PENDING, createdAtMillis = clockMillis(),
        )
        // If the insert fails but a row under the same key, kind and fingerprint now exists, that
        // row is returned; otherwise the SQLException propagates to renderAndStore.
        return try {
            repository.insertAssessmentPortalArtifactPending(row)
            row
        } catch (failure: SQLException) {
            // A concurrent render with the same key inserted first; it stands if it is the same render.
            existing(tenantId, key, kind, fingerprint) ?: throw failure
        }
    }

    private class KeyConflict : RuntimeException()

    private companion object {
        /**
         * 26,214,400 bytes is 25 MiB (25 × 1024 × 1024).
         */
        const val MAX_BYTES = 26_214_400L
        val log = LoggerFactory.getLogger(GeneratedAssessmentReportArtifactService::class.java)
    }
}
