/*
 * Stores artifact studio records as JSON text next to the tenant and lookup columns, and reads
 * them back by tenant and id. Studio writes go through update, which binds every parameter as a
 * string, so timestamps and enum values land as text. Studio reads go through decodeOne, which
 * decodes the first column of the first matching row with the shared Json instance.
 * Assessment-portal rows are bound column by column, rebuilt by portalRow, and follow one
 * lifecycle: insertAssessmentPortalArtifactPending writes them as PENDING, then
 * markAssessmentPortalArtifactRegistered moves them to REGISTERED. Every call borrows a connection
 * through db.withConnection; only the registration step runs inside db.transaction.
 */
package app.host.persistence

import app.shared.domain.ArtifactFeedback
import app.shared.domain.ArtifactQualityScore
import app.shared.domain.ArtifactReleaseRecord
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ArtifactSpecification
import app.shared.domain.RenderedArtifact
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Artifact studio records (specifications, renders, reviews, scores, releases, feedback), kept as
 * JSON next to their tenant and lookup columns, and assessment-portal artifact metadata. Every
 * read is scoped by tenant, so another tenant's id reads as absent.
 */
class ArtifactRepository(private val db: Database) {
    /**
     * ignoreUnknownKeys lets stored JSON carrying fields the current classes lack still decode.
     * encodeDefaults writes default-valued properties too, so each stored blob holds the whole
     * record.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * The lookup columns of one specification row, read without decoding specification_json.
     */
    data class SpecificationReferenceMetadata(
        val specificationId: String,
        val tenantId: String,
        val artifactClass: String,
        val audience: String,
        val createdAt: Instant,
    )

    /**
     * The lookup columns of one rendered-artifact row, read without decoding rendered_json.
     */
    data class RenderedArtifactReferenceMetadata(
        val renderedArtifactId: String,
        val tenantId: String,
        val specificationId: String,
        val rendererId: String,
        val contentHash: String,
        val renderedAt: Instant,
    )

    // ── Artifact studio ─────────────────────────────────────────────────────

    fun insertSpecification(spec: ArtifactSpecification): Int = update(
        "INSERT INTO artifact_specification(specification_id, tenant_id, artifact_class, audience, created_at, specification_json) VALUES(?,?,?,?,?,?)",
        spec.specificationId, spec.tenantId, spec.artifactClass.toString(), spec.audience.toString(),
        spec.createdAtEpochMillis.toString(), json.encodeToString(ArtifactSpecification.serializer(), spec),
    )

    /**
     * Returns null both when the id is unknown and when it belongs to another tenant, because both
     * columns are in the WHERE clause.
     */
    fun loadSpecification(tenantId: String, specificationId: String): ArtifactSpecification? = decodeOne(
        "SELECT specification_json FROM artifact_specification WHERE tenant_id = ? AND specification_id = ?",
        ArtifactSpecification.serializer(), tenantId, specificationId,
    )

    /**
     * Reads only the plain columns, so callers get class, audience and time without paying for a
     * JSON decode. Returns null when no row matches the tenant and id pair.
     */
    fun specificationReferenceMetadata(tenantId: String, specificationId: String): SpecificationReferenceMetadata? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT specification_id, tenant_id, artifact_class, audience, created_at FROM artifact_specification WHERE tenant_id = ? AND specification_id = ?",
        ).use { ps ->
            ps.setString(1, tenantId); ps.setString(2, specificationId)
            // Only the first row is used; the tenant and id pair is treated as naming one
            // specification.
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else SpecificationReferenceMetadata(
                    rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), Instant.parse(rs.getString(5)),
                )
            }
        }
    }

    /**
     * update binds everything as text, so created_at holds the epoch milliseconds as a decimal
     * string; for example, 1700000000000 is stored as "1700000000000".
     */
    fun insertRenderedArtifact(rendered: RenderedArtifact): Int = update(
        "INSERT INTO rendered_artifact(rendered_artifact_id, specification_id, tenant_id, renderer_id, content_hash, created_at, rendered_json) VALUES(?,?,?,?,?,?,?)",
        rendered.renderedArtifactId, rendered.specificationId, rendered.tenantId, rendered.rendererId, rendered.contentHash,
        rendered.createdAtEpochMillis.toString(), json.encodeToString(RenderedArtifact.serializer(), rendered),
    )

    /**
     * As with specifications, a rendered artifact under another tenant reads as null.
     */
    fun loadRenderedArtifact(tenantId: String, renderedArtifactId: String): RenderedArtifact? = decodeOne(
        "SELECT rendered_json FROM rendered_artifact WHERE tenant_id = ? AND rendered_artifact_id = ?",
        RenderedArtifact.serializer(), tenantId, renderedArtifactId,
    )

    /**
     * Reads the lookup columns in the same order as the SELECT list: id, tenant, specification,
     * renderer, hash, then time at position 6.
     */
    fun renderedArtifactReferenceMetadata(tenantId: String, renderedArtifactId: String): RenderedArtifactReferenceMetadata? =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT rendered_artifact_id, tenant_id, specification_id, renderer_id, content_hash, created_at FROM rendered_artifact " +
                    "WHERE tenant_id = ? AND rendered_artifact_id = ?",
            ).use { ps ->
                ps.setString(1, tenantId); ps.setString(2, renderedArtifactId)
                // A missing row yields null rather than throwing.
                ps.executeQuery().use { rs ->
                    if (!rs.next()) null
                    else RenderedArtifactReferenceMetadata(
                        rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), Instant.parse(rs.getString(6)),
                    )
                }
            }
        }

    /**
     * recorded_at is the host clock at insert time, as ISO-8601 text from now(), not a time taken
     * from the review itself. The review's own reviewId is the row key.
     */
    fun insertReview(review: ArtifactReviewReport): Int = update(
        "INSERT INTO artifact_review(review_id, rendered_artifact_id, tenant_id, recorded_at, review_json) VALUES(?,?,?,?,?)",
        review.reviewId, review.renderedArtifactId, review.tenantId, now(), json.encodeToString(ArtifactReviewReport.serializer(), review),
    )

    /**
     * score_row_id is a fresh random UUID. Inserting an identical score twice therefore adds two
     * rows rather than colliding.
     */
    fun insertQualityScore(score: ArtifactQualityScore): Int = update(
        "INSERT INTO artifact_quality_score(score_row_id, rendered_artifact_id, tenant_id, recorded_at, score_json) VALUES(?,?,?,?,?)",
        UUID.randomUUID().toString(), score.renderedArtifactId, score.tenantId, now(), json.encodeToString(ArtifactQualityScore.serializer(), score),
    )

    /**
     * decision is copied out of the JSON into its own column as its toString text, so rows can be
     * filtered by decision without decoding release_json. The row id is again a random UUID.
     */
    fun insertRelease(release: ArtifactReleaseRecord): Int = update(
        "INSERT INTO artifact_release(release_row_id, rendered_artifact_id, tenant_id, decision, recorded_at, release_json) VALUES(?,?,?,?,?,?)",
        UUID.randomUUID().toString(), release.renderedArtifactId, release.tenantId, release.decision.toString(), now(),
        json.encodeToString(ArtifactReleaseRecord.serializer(), release),
    )

    /**
     * feedback_id comes from the record, unlike score and release rows, so the record's own id is
     * the row key.
     */
    fun insertFeedback(feedback: ArtifactFeedback): Int = update(
        "INSERT INTO artifact_feedback(feedback_id, rendered_artifact_id, tenant_id, recorded_at, feedback_json) VALUES(?,?,?,?,?)",
        feedback.feedbackId, feedback.renderedArtifactId, feedback.tenantId, now(), json.encodeToString(ArtifactFeedback.serializer(), feedback),
    )

    // ── Assessment portal artifacts ─────────────────────────────────────────

    /** A second row with the same tenant and idempotency key violates the unique key and throws. */
    fun insertAssessmentPortalArtifactPending(artifact: AssessmentPortalArtifact): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO assessment_portal_artifact(artifact_id, tenant_id, investigation_id, service_order_id, task_id, file_id, " +
                "idempotency_key, request_fingerprint, file_name, mime_type, size_bytes, sha256, confidentiality, storage_reference, " +
                "artifact_kind, registration_status, created_at_millis) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, artifact.artifactId); ps.setString(2, artifact.tenantId); ps.setString(3, artifact.investigationId)
            // The investigation, order, task and file ids may be null. Passing null to setString
            // binds SQL NULL for those columns.
            ps.setString(4, artifact.serviceOrderId); ps.setString(5, artifact.taskId); ps.setString(6, artifact.fileId)
            ps.setString(7, artifact.idempotencyKey); ps.setString(8, artifact.requestFingerprint); ps.setString(9, artifact.fileName)
            ps.setString(10, artifact.mimeType); ps.setInt(11, artifact.sizeBytes); ps.setString(12, artifact.sha256)
            ps.setString(13, artifact.confidentiality); ps.setString(14, artifact.storageReference)
            // The status is bound as PENDING whatever artifact.registrationStatus holds.
            // authority_version and registered_at_millis are left out of the column list;
            // markAssessmentPortalArtifactRegistered sets them later.
            ps.setString(15, artifact.artifactKind.name); ps.setString(16, AssessmentPortalArtifactRegistrationStatus.PENDING.name)
            ps.setLong(17, artifact.createdAtMillis)
            // Returns the number of rows inserted, which is 1 when the insert succeeds.
            ps.executeUpdate()
        }
    }

    /**
     * Looks up the row a tenant stored under one idempotency key. The unique key on tenant and key
     * keeps this to at most one row.
     */
    fun artifactByIdempotency(tenantId: String, idempotencyKey: String): AssessmentPortalArtifact? =
        portalArtifact("SELECT * FROM assessment_portal_artifact WHERE tenant_id = ? AND idempotency_key = ?", tenantId, idempotencyKey)

    /**
     * Also matches artifact_kind. An artifact id of another kind under the same order and tenant
     * reads as null.
     */
    fun sorenServiceDeliverable(tenantId: String, orderId: String, artifactId: String): AssessmentPortalArtifact? = portalArtifact(
        "SELECT * FROM assessment_portal_artifact WHERE tenant_id = ? AND service_order_id = ? AND artifact_id = ? AND artifact_kind = ?",
        tenantId, orderId, artifactId, AssessmentPortalArtifactKind.SOREN_SERVICE_DELIVERABLE.name,
    )

    /**
     * Matches any kind, so a generated report and a portal upload are both found by id alone.
     */
    fun assessmentPortalArtifact(tenantId: String, artifactId: String): AssessmentPortalArtifact? =
        portalArtifact("SELECT * FROM assessment_portal_artifact WHERE tenant_id = ? AND artifact_id = ?", tenantId, artifactId)

    /** A generated report artifact: investigation, task and file ids hold the assessment, attempt and report ids. */
    fun generatedReportArtifact(
        tenantId: String, assessmentId: String, reportId: String, attemptId: String, artifactId: String, kind: AssessmentPortalArtifactKind,
    ): AssessmentPortalArtifact? = portalArtifact(
        "SELECT * FROM assessment_portal_artifact WHERE tenant_id = ? AND investigation_id = ? AND file_id = ? AND task_id = ? " +
            "AND artifact_id = ? AND artifact_kind = ?",
        tenantId, assessmentId, reportId, attemptId, artifactId, kind.name,
    )

    /** Marks a pending row registered with the authority's version; returns the row as stored. */
    fun markAssessmentPortalArtifactRegistered(artifactId: String, authorityVersion: Long, registeredAtMillis: Long): AssessmentPortalArtifact =
        db.transaction { c ->
            c.prepareStatement(
                "UPDATE assessment_portal_artifact SET registration_status = ?, authority_version = ?, registered_at_millis = ? " +
                    "WHERE artifact_id = ? AND registration_status = ?",
            ).use { ps ->
                ps.setString(1, AssessmentPortalArtifactRegistrationStatus.REGISTERED.name); ps.setLong(2, authorityVersion)
                // The update is keyed by artifact id only, with no tenant in the WHERE clause, so
                // the caller must already know the row.
                ps.setLong(3, registeredAtMillis); ps.setString(4, artifactId)
                // The status guard makes the update apply once. For example, registering with
                // version 7 and then again with 9 leaves 7 stored, because the second update finds
                // no PENDING row.
                ps.setString(5, AssessmentPortalArtifactRegistrationStatus.PENDING.name)
                // The update count is not checked. When the row is already REGISTERED, nothing
                // changes and the read below returns the row as it stands.
                ps.executeUpdate()
            }
            // When no row has this id, checkNotNull throws IllegalStateException with this
            // message, and the transaction does not complete normally.
            checkNotNull(portalArtifact("SELECT * FROM assessment_portal_artifact WHERE artifact_id = ?", artifactId)) {
                "assessment portal artifact $artifactId is not stored"
            }
        }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun now() = Clock.System.now().toString()

    /**
     * Binds each vararg to its 1-based position in order, all as strings; a null binds SQL NULL.
     * Returns the number of rows affected.
     */
    private fun update(sql: String, vararg params: String?): Int = db.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setString(i + 1, v) }
            ps.executeUpdate()
        }
    }

    /**
     * Decodes only column 1 of the first row; any further rows are ignored. With no row it returns
     * null, without decoding anything.
     */
    private fun <T> decodeOne(sql: String, serializer: KSerializer<T>, vararg params: String): T? = db.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setString(i + 1, v) }
            // A malformed or incompatible JSON blob makes decodeFromString throw instead of
            // returning null.
            ps.executeQuery().use { rs -> if (rs.next()) json.decodeFromString(serializer, rs.getString(1)) else null }
        }
    }

    /**
     * The caller's SQL must select every column portalRow reads by name, which is why each caller
     * uses SELECT *.
     */
    private fun portalArtifact(sql: String, vararg params: String): AssessmentPortalArtifact? = db.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, v -> ps.setString(i + 1, v) }
            // Only the first matching row is mapped.
            ps.executeQuery().use { rs -> if (rs.next()) portalRow(rs) else null }
        }
    }

    /**
     * valueOf throws IllegalArgumentException when the kind or status text matches no enum
     * constant. getLong returns 0 for SQL NULL, so wasNull is checked right after each nullable
     * read: an unregistered row gives authorityVersion null rather than 0.
     */
    private fun portalRow(rs: ResultSet) = AssessmentPortalArtifact(
        artifactId = rs.getString("artifact_id"),
        tenantId = rs.getString("tenant_id"),
        investigationId = rs.getString("investigation_id"),
        serviceOrderId = rs.getString("service_order_id"),
        taskId = rs.getString("task_id"),
        fileId = rs.getString("file_id"),
        idempotencyKey = rs.getString("idempotency_key"),
        requestFingerprint = rs.getString("request_fingerprint"),
        fileName = rs.getString("file_name"),
        mimeType = rs.getString("mime_type"),
        sizeBytes = rs.getInt("size_bytes"),
        sha256 = rs.getString("sha256"),
        confidentiality = rs.getString("confidentiality"),
        storageReference = rs.getString("storage_reference"),
        artifactKind = AssessmentPortalArtifactKind.valueOf(rs.getString("artifact_kind")),
        registrationStatus = AssessmentPortalArtifactRegistrationStatus.valueOf(rs.getString("registration_status")),
        createdAtMillis = rs.getLong("created_at_millis"),
        authorityVersion = rs.getLong("authority_version").takeIf { !rs.wasNull() },
        registeredAtMillis = rs.getLong("registered_at_millis").takeIf { !rs.wasNull() },
    )
}
