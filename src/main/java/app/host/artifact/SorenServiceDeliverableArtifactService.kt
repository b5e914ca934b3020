/*
 * Accepts a confidential PDF deliverable for a service order and ties a local Host record to a
 * remote authority reached through the gateway. An upload runs in a fixed order: validate, derive
 * a content digest and request fingerprint, reuse or create a PENDING row keyed by tenant and
 * idempotency key, register with the authority or look it up, check that the authority's answer
 * matches the local row, write the bytes by digest, mark the row REGISTERED, and send a signed
 * storage confirmation. A read asks the gateway which artifact is ready and serves local bytes
 * only when the local row agrees with that answer. matchesAuthority is the shared agreement check
 * at each of these points.
 */
package app.host.artifact

import app.host.persistence.ArtifactRepository
import app.host.persistence.AssessmentPortalArtifact
import app.host.persistence.AssessmentPortalArtifactKind.SOREN_SERVICE_DELIVERABLE
import app.host.persistence.AssessmentPortalArtifactRegistrationStatus.PENDING
import app.host.persistence.AssessmentPortalArtifactRegistrationStatus.REGISTERED
import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.AssessmentPortalArtifactDto
import app.shared.contracts.http.ConfirmSorenServiceDeliverableStorageRequest
import app.shared.contracts.http.RegisterSorenServiceDeliverableRequest
import app.shared.contracts.http.SorenServiceDeliverableStoredProof
import app.shared.domain.AuthenticatedHuman
import io.ktor.http.ContentType
import java.security.MessageDigest
import java.sql.SQLException
import java.util.UUID

/**
 * Stores Soren service-order deliverable PDFs in content-addressed Host storage
 * and registers them with the Control Plane service deliverable authority.
 */
class SorenServiceDeliverableArtifactService internal constructor(
    private val repository: ArtifactRepository,
    portalArtifactDir: String,
    private val authorityGateway: SorenServiceDeliverableAuthorityGateway,
    private val storedProof: SorenServiceDeliverableStoredProof?,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
) {
    // 25 MiB
    val maxBytes: Long = 26_214_400L
    // Property initializers run in declaration order, so maxBytes must stay declared above this
    // line or the store would be built with 0.
    private val storage = HostContentAddressedArtifactStore(portalArtifactDir, maxBytes)

    // Expected outcomes are returned as result variants; the only exceptions caught here are the
    // idempotency conflict raised by createPending and HostArtifactStorageException around the
    // storage step.
    suspend fun upload(
        orderId: String,
        upload: AssessmentPortalArtifactUpload,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman? = null,
    ): AssessmentPortalArtifactUploadResult {
        if (!validUpload(orderId, upload)) {
            return AssessmentPortalArtifactUploadResult.Rejected(
                "VALIDATION_ERROR",
                "A confidential PDF report for a valid service order is required",
            )
        }
        // Checked before any repository write, so a missing proof leaves no PENDING row behind.
        val proof = storedProof
            ?: return AssessmentPortalArtifactUploadResult.RemoteFailure(
                503,
                """{"code":"ARTIFACT_STORAGE_PROOF_NOT_CONFIGURED","message":"Service deliverable storage proof is unavailable"}""",
                ContentType.Application.Json.toString(),
            )
        val digest = sha256(upload.bytes)
        // Fields are joined with the unit separator, which neither IDENTIFIER nor PDF_FILE_NAME
        // admits, so adjacent values cannot run together into an identical string. The idempotency
        // key is left out because it is the lookup key that the fingerprint is compared under.
        val fingerprint = sha256(
            listOf(
                upload.tenantId,
                orderId,
                upload.fileName,
                upload.bytes.size.toString(),
                digest,
            ).joinToString("\u001f").toByteArray(Charsets.UTF_8),
        )
        val pending = try {
            // A retry with the same key and identical content reuses the stored row and resumes
            // from its registration status; any difference in kind, order or fingerprint is a
            // conflict.
            repository.artifactByIdempotency(upload.tenantId, upload.idempotencyKey)
                ?.let { existing ->
                    if (
                        existing.artifactKind != SOREN_SERVICE_DELIVERABLE ||
                        existing.serviceOrderId != orderId ||
                        existing.requestFingerprint != fingerprint
                    ) {
                        // let is inline, so this return leaves upload itself, not just the lambda.
                        return AssessmentPortalArtifactUploadResult.Conflict(
                            "Idempotency-Key was already used for different artifact content",
                        )
                    }
                    existing
                }
                ?: createPending(orderId, upload, digest, fingerprint)
        } catch (_: SorenServiceDeliverableIdempotencyConflictException) {
            return AssessmentPortalArtifactUploadResult.Conflict(
                "Idempotency-Key was already used for different artifact content",
            )
        }
        // A REGISTERED row means registration already succeeded on an earlier attempt, so only the
        // current authority is fetched; otherwise the row's id, storage reference and digest are
        // registered, forwarding the idempotency key.
        val authority = when (
            val result = if (pending.registrationStatus == REGISTERED) {
                authorityGateway.registered(
                    pending.tenantId, orderId, pending.artifactId,
                    upload.correlationId, callerAuthorization, hostedPrincipal,
                )
            } else {
                authorityGateway.register(
                    pending.tenantId,
                    orderId,
                    RegisterSorenServiceDeliverableRequest(
                        pending.artifactId,
                        pending.storageReference,
                        pending.sha256,
                    ),
                    upload.correlationId,
                    upload.idempotencyKey,
                    callerAuthorization,
                    hostedPrincipal,
                )
            }) {
            is AssessmentPortalArtifactGatewayResult.Success -> result.value
            AssessmentPortalArtifactGatewayResult.NotFound ->
                return AssessmentPortalArtifactUploadResult.RemoteFailure(
                    404,
                    """{"code":"NOT_FOUND","message":"Service deliverable authority is unavailable"}""",
                    ContentType.Application.Json.toString(),
                )
            is AssessmentPortalArtifactGatewayResult.Rejected ->
                return AssessmentPortalArtifactUploadResult.RemoteFailure(
                    result.status,
                    result.body,
                    result.contentType,
                )
        }
        // Runs before any bytes are written, so a mismatched authority leaves storage untouched.
        if (!matchesAuthority(pending, authority, orderId)) {
            return AssessmentPortalArtifactUploadResult.StorageFailure(
                "The Control Plane service deliverable authority does not match Host metadata",
            )
        }
        val registered = try {
            // Storage is addressed by the row's digest, which equals this upload's digest because
            // the fingerprint check covered it. The bytes are re-read and compared in full before
            // the row is marked.
            storage.ensureStored(upload.bytes, pending.sha256)
            val stored = storage.loadStored(pending.sha256)
            if (!stored.contentEquals(upload.bytes)) {
                return AssessmentPortalArtifactUploadResult.StorageFailure(
                    "The service deliverable bytes did not survive content-addressed storage",
                )
            }
            // Already registered rows are not updated again; otherwise the authority's version and
            // the current clock are recorded and the returned row is used for the final DTO.
            if (pending.registrationStatus == REGISTERED) {
                pending
            } else {
                repository.markAssessmentPortalArtifactRegistered(
                    pending.artifactId,
                    authority.version,
                    clockMillis(),
                )
            }
        } catch (failure: HostArtifactStorageException) {
            return AssessmentPortalArtifactUploadResult.StorageFailure(
                failure.message ?: "service deliverable storage is unavailable",
            )
        }
        // The proof signs tenant, order, artifact id and digest, binding the confirmation to this
        // exact content.
        val confirmation = ConfirmSorenServiceDeliverableStorageRequest(
            pending.sha256,
            proof.sign(
                pending.tenantId,
                orderId,
                pending.artifactId,
                pending.sha256,
            ),
        )
        // The local val named storage shadows the storage field inside this when.
        return when (
            val storage = authorityGateway.confirmStored(
                pending.tenantId,
                orderId,
                pending.artifactId,
                confirmation,
                upload.correlationId,
                callerAuthorization,
                hostedPrincipal,
            )
        ) {
            is AssessmentPortalArtifactGatewayResult.Success -> {
                // The confirmation response is checked against the registered row with the same
                // rules as the earlier authority answer.
                if (!matchesAuthority(registered, storage.value, orderId)) {
                    AssessmentPortalArtifactUploadResult.StorageFailure(
                        "The Control Plane storage confirmation does not match Host metadata",
                    )
                } else {
                    AssessmentPortalArtifactUploadResult.Registered(
                        registered.toDto(storage.value),
                    )
                }
            }
            AssessmentPortalArtifactGatewayResult.NotFound ->
                AssessmentPortalArtifactUploadResult.RemoteFailure(
                    404,
                    """{"code":"NOT_FOUND","message":"Service deliverable storage confirmation is unavailable"}""",
                    ContentType.Application.Json.toString(),
                )
            is AssessmentPortalArtifactGatewayResult.Rejected ->
                AssessmentPortalArtifactUploadResult.RemoteFailure(
                    storage.status,
                    storage.body,
                    storage.contentType,
                )
        }
    }

    // The gateway decides which artifact is ready; its artifactId selects the local row, so a
    // local row with no ready authority is never served.
    suspend fun bytes(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman? = null,
    ): AssessmentPortalArtifactReadResult<AssessmentPortalArtifactBytes> =
        when (
            val ready = authorityGateway.ready(
                tenantId, orderId, correlationId, callerAuthorization, hostedPrincipal,
            )
        ) {
            is AssessmentPortalArtifactGatewayResult.Success -> {
                val authority = ready.value
                // An authority answer without a matching local row reads as NotFound.
                val artifact = repository.sorenServiceDeliverable(
                    tenantId, orderId, authority.artifactId,
                ) ?: return AssessmentPortalArtifactReadResult.NotFound
                // A PENDING row is refused even when its metadata matches, so bytes are served
                // only after upload marked it REGISTERED.
                if (
                    artifact.registrationStatus != REGISTERED ||
                    !matchesAuthority(artifact, authority, orderId)
                ) {
                    AssessmentPortalArtifactReadResult.StorageFailure(
                        "The service deliverable authority does not match Host metadata",
                    )
                } else {
                    try {
                        AssessmentPortalArtifactReadResult.Found(
                            AssessmentPortalArtifactBytes(
                                artifact.toDto(authority),
                                storage.loadStored(artifact.sha256),
                            ),
                        )
                    } catch (failure: HostArtifactStorageException) {
                        AssessmentPortalArtifactReadResult.StorageFailure(
                            failure.message ?: "service deliverable storage is unavailable",
                        )
                    }
                }
            }
            AssessmentPortalArtifactGatewayResult.NotFound ->
                AssessmentPortalArtifactReadResult.NotFound
            is AssessmentPortalArtifactGatewayResult.Rejected ->
                AssessmentPortalArtifactReadResult.RemoteFailure(
                    ready.status,
                    ready.body,
                    ready.contentType,
                )
        }

    private fun createPending(
        orderId: String,
        upload: AssessmentPortalArtifactUpload,
        digest: String,
        fingerprint: String,
    ): AssessmentPortalArtifact {
        // The storage reference below is derived from this random id, and matchesAuthority later
        // requires the authority to report exactly that reference.
        val artifactId = "host-soren-report-${UUID.randomUUID()}"
        val created = AssessmentPortalArtifact(
            artifactId = artifactId,
            tenantId = upload.tenantId,
            investigationId = null,
            serviceOrderId = orderId,
            taskId = null,
            fileId = null,
            idempotencyKey = upload.idempotencyKey,
            requestFingerprint = fingerprint,
            fileName = upload.fileName,
            mimeType = "application/pdf",
            sizeBytes = upload.bytes.size,
            sha256 = digest,
            confidentiality = "CONFIDENTIAL",
            storageReference = "host-artifact://service/$artifactId",
            artifactKind = SOREN_SERVICE_DELIVERABLE,
            registrationStatus = PENDING,
            createdAtMillis = clockMillis(),
        )
        // On a unique-key race the insert fails; the winner is then looked up by the same tenant
        // and key, and the original SQLException is rethrown if no such row exists.
        try {
            repository.insertAssessmentPortalArtifactPending(created)
            return created
        } catch (failure: SQLException) {
            // A concurrent request may have inserted the same idempotency key first.
            val existing = repository.artifactByIdempotency(
                upload.tenantId, upload.idempotencyKey,
            ) ?: throw failure
            // Same three checks as the lookup in upload, so a racing request with different
            // content gets a conflict rather than the other request's row.
            if (
                existing.artifactKind != SOREN_SERVICE_DELIVERABLE ||
                existing.serviceOrderId != orderId ||
                existing.requestFingerprint != fingerprint
            ) {
                throw SorenServiceDeliverableIdempotencyConflictException()
            }
            return existing
        }
    }

    // Rules: identifiers match IDENTIFIER, the key has 8 to 200 non-whitespace characters, the
    // name matches PDF_FILE_NAME without "..", the MIME type ignores parameters (so
    // "application/PDF; x=y" passes), and the size is 5 bytes up to maxBytes. Because &&
    // short-circuits, the size check runs first and guarantees copyOfRange(0, 5) is in range
    // before the "%PDF-" header test.
    private fun validUpload(
        orderId: String,
        upload: AssessmentPortalArtifactUpload,
    ): Boolean =
        orderId.matches(IDENTIFIER) &&
            upload.tenantId.matches(IDENTIFIER) &&
            upload.idempotencyKey.length in 8..200 &&
            upload.idempotencyKey.none(Char::isWhitespace) &&
            upload.confidentiality == "CONFIDENTIAL" &&
            upload.fileName.matches(PDF_FILE_NAME) &&
            !upload.fileName.contains("..") &&
            upload.declaredMimeType
                .substringBefore(';')
                .trim()
                .equals("application/pdf", ignoreCase = true) &&
            upload.bytes.size.toLong() in 5..maxBytes &&
            upload.bytes.copyOfRange(0, 5).decodeToString() == "%PDF-"

    // Digest comparison ignores case, so upper-case hex from the authority still matches the
    // lower-case local digest; the authority must also be ACTIVE, at contentVersion exactly 1 and
    // with a positive version.
    private fun matchesAuthority(
        artifact: AssessmentPortalArtifact,
        authority: AssessmentPortalArtifactAuthorityDto,
        orderId: String,
    ): Boolean =
        artifact.artifactKind == SOREN_SERVICE_DELIVERABLE &&
            artifact.serviceOrderId == orderId &&
            authority.artifactId == artifact.artifactId &&
            authority.storageReference == artifact.storageReference &&
            authority.integrityDigest.equals(artifact.sha256, ignoreCase = true) &&
            artifact.confidentiality == "CONFIDENTIAL" &&
            authority.confidentiality == "CONFIDENTIAL" &&
            authority.status == "ACTIVE" &&
            authority.contentVersion == 1L &&
            authority.version > 0L

    // File facts come from the Host row; status, creator, creation time and version come from the
    // authority.
    private fun AssessmentPortalArtifact.toDto(
        authority: AssessmentPortalArtifactAuthorityDto,
    ): AssessmentPortalArtifactDto =
        AssessmentPortalArtifactDto(
            artifactId = artifactId,
            tenantId = tenantId,
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = sizeBytes,
            sha256 = sha256,
            confidentiality = confidentiality,
            status = authority.status,
            createdBy = authority.createdBy,
            createdAtMillis = authority.createdAtMillis,
            version = authority.version,
        )

    // Each byte is masked to 0..255 and printed as two lower-case hex digits, giving 64
    // characters; for example the byte -1 becomes "ff".
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private companion object {
        /**
         * One leading letter or digit plus up to 254 more characters: 1 to 255 characters in all,
         * matched against the whole string.
         */
        val IDENTIFIER = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,254}")
        /**
         * The lower-case ".pdf" suffix is case sensitive, and the stem before it is 1 to 171
         * characters, so whole names run from 5 to 175 characters.
         */
        val PDF_FILE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9 _.-]{0,170}\\.pdf")
    }
}
