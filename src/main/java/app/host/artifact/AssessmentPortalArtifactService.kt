/*
 * Accepts tenant uploads and serves portal artifact listings and downloads. It combines a local
 * metadata row, content stored under its digest, and a record from the remote artifact authority
 * reached through the coordinator. An upload is validated, fingerprinted and tied to its
 * idempotency key as a PENDING row, registered with the authority, then written to storage, read
 * back and marked REGISTERED. Reads ask the authority first, then keep only rows that are
 * REGISTERED and match the authority's record. SQL and storage exceptions become StorageFailure
 * results and authority refusals become RemoteFailure, so these cases arrive as result values
 * rather than exceptions.
 */
package app.host.artifact

import app.host.account.AccountAuthCoordinator
import app.host.account.AssessmentPortalProxyMethod
import app.host.persistence.ArtifactRepository
import app.host.persistence.AssessmentPortalArtifact
import app.host.persistence.AssessmentPortalArtifactKind
import app.host.persistence.AssessmentPortalArtifactRegistrationStatus
import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.AssessmentPortalArtifactDto
import app.shared.domain.AuthenticatedHuman
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.sql.SQLException
import java.util.UUID

/**
 * Tenant portal artifacts: uploaded documents are kept in content-addressed Host storage and
 * registered with the Control Plane artifact authority, which decides what a tenant may list and
 * download. Bytes are served only when the Host row, its stored content and the authority agree.
 */
class AssessmentPortalArtifactService(
    private val repository: ArtifactRepository,
    portalArtifactDir: String,
    private val coordinator: AccountAuthCoordinator,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
) {
    // 25 MiB
    val maxBytes: Long = 26_214_400L
    // The store uses the same 25 MiB limit that upload validation applies.
    private val storage = HostContentAddressedArtifactStore(portalArtifactDir, maxBytes)

    suspend fun upload(
        upload: AssessmentPortalArtifactUpload,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman? = null,
    ): AssessmentPortalArtifactUploadResult {
        // Validation failures return before any database or authority call is made.
        val mimeType = acceptedMimeType(upload)
            ?: return AssessmentPortalArtifactUploadResult.Rejected(
                "VALIDATION_ERROR", "A PDF, PNG, JPEG, CSV or text document with a valid name and confidentiality is required",
            )
        val digest = HostContentAddressedArtifactStore.digestOf(upload.bytes)
        // The fingerprint joins tenant, name, confidentiality, size and content digest with a
        // unit-separator character, so text cannot slide from one field into the next. A retried
        // identical request therefore gives the same fingerprint.
        val fingerprint = HostContentAddressedArtifactStore.digestOf(
            listOf(upload.tenantId, upload.fileName, upload.confidentiality, upload.bytes.size.toString(), digest)
                .joinToString("\u001f").toByteArray(Charsets.UTF_8),
        )
        // Resolves the pending row for this idempotency key. An existing row must carry the same
        // fingerprint or the request is a Conflict; with no row, a new one is inserted.
        val pending = try {
            repository.artifactByIdempotency(upload.tenantId, upload.idempotencyKey)
                ?.also { if (!sameUpload(it, fingerprint)) return keyConflict() }
                ?: createPending(upload, mimeType, digest, fingerprint)
                ?: return keyConflict()
        } catch (failure: SQLException) {
            // This also catches the insert failure that createPending rethrows when no row could
            // be read back.
            return AssessmentPortalArtifactUploadResult.StorageFailure("portal artifact metadata is unavailable")
        }
        // The authority is called before any bytes are written, and it receives the upload's
        // idempotency key, so a retry resends the same key for the same row.
        val authority = when (val result = register(pending, upload, callerAuthorization, hostedPrincipal)) {
            is AssessmentPortalArtifactGatewayResult.Success -> result.value
            // A 404 from the authority reaches the caller as a remote 404 with a fixed JSON body,
            // not as NotFound.
            AssessmentPortalArtifactGatewayResult.NotFound -> return AssessmentPortalArtifactUploadResult.RemoteFailure(
                404, """{"code":"NOT_FOUND","message":"Portal artifact authority is unavailable"}""", "application/json",
            )
            is AssessmentPortalArtifactGatewayResult.Rejected ->
                return AssessmentPortalArtifactUploadResult.RemoteFailure(result.status, result.body, result.contentType)
        }
        // The authority's answer must name this row's id, reference, digest and confidentiality,
        // or nothing is stored.
        if (!matchesAuthority(pending, authority)) {
            return AssessmentPortalArtifactUploadResult.StorageFailure("The Control Plane artifact authority does not match Host metadata")
        }
        return try {
            // Stored only once the authority accepted it, then read back in full before it counts as registered.
            storage.ensureStored(upload.bytes, pending.sha256)
            // Reads the stored copy back and compares every byte against the upload.
            if (!storage.loadStored(pending.sha256).contentEquals(upload.bytes)) {
                return AssessmentPortalArtifactUploadResult.StorageFailure("The portal artifact bytes did not survive storage")
            }
            // A retry of an upload that already completed finds the row REGISTERED and skips the
            // update; otherwise the row is marked with the authority's version. If storage fails
            // above, the row stays PENDING, and a retry with the same key and content repeats
            // registration and storage.
            val registered = if (pending.registrationStatus == AssessmentPortalArtifactRegistrationStatus.REGISTERED) pending
            else repository.markAssessmentPortalArtifactRegistered(pending.artifactId, authority.version, clockMillis())
            AssessmentPortalArtifactUploadResult.Registered(registered.toDto(authority))
        } catch (failure: HostArtifactStorageException) {
            AssessmentPortalArtifactUploadResult.StorageFailure(failure.message ?: "portal artifact storage is unavailable")
        } catch (failure: SQLException) {
            AssessmentPortalArtifactUploadResult.StorageFailure("portal artifact metadata is unavailable")
        }
    }

    /** The tenant's artifacts the authority lists and the Host holds, registered and matching. */
    suspend fun list(
        tenantId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
        human: AuthenticatedHuman? = null,
    ): AssessmentPortalArtifactReadResult<List<AssessmentPortalArtifactDto>> =
        when (val result = coordinator.forwardPortalAuthority(
            AssessmentPortalProxyMethod.GET, "/tenants/$tenantId/assessments/artifacts", null, correlationId, null, callerAuthorization, human,
        ).decodePortalAuthority(ListSerializer(AssessmentPortalArtifactAuthorityDto.serializer()))) {
            is AssessmentPortalArtifactGatewayResult.Success -> try {
                // Entries the authority lists but the Host lacks, holds as PENDING, or holds with
                // different metadata are dropped silently rather than failing the list. A single
                // SQL error, however, fails the whole list.
                AssessmentPortalArtifactReadResult.Found(
                    result.value.mapNotNull { authority ->
                        repository.assessmentPortalArtifact(tenantId, authority.artifactId)
                            ?.takeIf { it.registrationStatus == AssessmentPortalArtifactRegistrationStatus.REGISTERED && matchesAuthority(it, authority) }
                            ?.toDto(authority)
                    },
                )
            } catch (failure: SQLException) {
                AssessmentPortalArtifactReadResult.StorageFailure("portal artifact metadata is unavailable")
            }
            AssessmentPortalArtifactGatewayResult.NotFound -> AssessmentPortalArtifactReadResult.NotFound
            is AssessmentPortalArtifactGatewayResult.Rejected ->
                AssessmentPortalArtifactReadResult.RemoteFailure(result.status, result.body, result.contentType)
        }

    // Shares read with purchaseOrderBytes; only the authority path differs.
    suspend fun bytes(
        tenantId: String,
        artifactId: String,
        correlationId: String?,
        bearer: String? = null,
        human: AuthenticatedHuman? = null,
    ): AssessmentPortalArtifactReadResult<AssessmentPortalArtifactBytes> =
        read(tenantId, "/tenants/$tenantId/assessments/artifacts/$artifactId", correlationId, bearer, human)

    /** The purchase-order document the authority names for a service order. */
    suspend fun purchaseOrderBytes(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
        human: AuthenticatedHuman? = null,
    ): AssessmentPortalArtifactReadResult<AssessmentPortalArtifactBytes> =
        read(tenantId, "/tenants/$tenantId/soren-service-orders/$orderId/purchase-order-artifact", correlationId, callerAuthorization, human)

    private suspend fun read(
        tenantId: String,
        authorityPath: String,
        correlationId: String?,
        callerAuthorization: String?,
        human: AuthenticatedHuman?,
    ): AssessmentPortalArtifactReadResult<AssessmentPortalArtifactBytes> =
        when (val result = coordinator.forwardPortalAuthority(
            AssessmentPortalProxyMethod.GET, authorityPath, null, correlationId, null, callerAuthorization, human,
        ).decodePortalAuthority(AssessmentPortalArtifactAuthorityDto.serializer())) {
            is AssessmentPortalArtifactGatewayResult.Success -> {
                // The Host row is looked up by the artifact id the authority returns, not by a
                // path parameter. This matters for the purchase-order path, which names an order
                // instead of an artifact.
                val authority = result.value
                try {
                    // An artifact the authority knows but the Host does not hold reads as
                    // NotFound.
                    val artifact = repository.assessmentPortalArtifact(tenantId, authority.artifactId)
                        ?: return AssessmentPortalArtifactReadResult.NotFound
                    // A PENDING row or any mismatch with the authority is a StorageFailure, not
                    // NotFound.
                    if (artifact.registrationStatus != AssessmentPortalArtifactRegistrationStatus.REGISTERED || !matchesAuthority(artifact, authority)) {
                        AssessmentPortalArtifactReadResult.StorageFailure("The portal artifact authority does not match Host metadata")
                    } else {
                        // Bytes are loaded by the row's digest, so identical content under several
                        // rows resolves to the same stored entry.
                        AssessmentPortalArtifactReadResult.Found(AssessmentPortalArtifactBytes(artifact.toDto(authority), storage.loadStored(artifact.sha256)))
                    }
                } catch (failure: HostArtifactStorageException) {
                    AssessmentPortalArtifactReadResult.StorageFailure(failure.message ?: "portal artifact storage is unavailable")
                } catch (failure: SQLException) {
                    AssessmentPortalArtifactReadResult.StorageFailure("portal artifact metadata is unavailable")
                }
            }
            AssessmentPortalArtifactGatewayResult.NotFound -> AssessmentPortalArtifactReadResult.NotFound
            is AssessmentPortalArtifactGatewayResult.Rejected ->
                AssessmentPortalArtifactReadResult.RemoteFailure(result.status, result.body, result.contentType)
        }

    private suspend fun register(
        pending: AssessmentPortalArtifact,
        upload: AssessmentPortalArtifactUpload,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> {
        // Sends the Host's own id, storage reference and digest, which matchesAuthority later
        // expects to find in the authority's answer.
        val body = buildJsonObject {
            put("artifactId", pending.artifactId)
            put("storageReference", pending.storageReference)
            put("integrityDigest", pending.sha256)
            put("fileName", pending.fileName)
            put("mimeType", pending.mimeType)
            put("sizeBytes", pending.sizeBytes)
            put("confidentiality", pending.confidentiality)
        }.toString()
        // The idempotency key travels with the POST, and the correlation id ties the call to the
        // upload request.
        return coordinator.forwardPortalAuthority(
            AssessmentPortalProxyMethod.POST, "/tenants/${pending.tenantId}/assessments/artifacts", body,
            upload.correlationId, upload.idempotencyKey, callerAuthorization, hostedPrincipal,
        ).decodePortalAuthority(AssessmentPortalArtifactAuthorityDto.serializer())
    }

    /** A new pending row, or the row a concurrent request inserted with the same key; null if that row differs. */
    private fun createPending(upload: AssessmentPortalArtifactUpload, mimeType: String, digest: String, fingerprint: String): AssessmentPortalArtifact? {
        // The random id is also embedded in the storage reference, so reference and id stay
        // paired.
        val artifactId = "host-portal-artifact-${UUID.randomUUID()}"
        val created = AssessmentPortalArtifact(
            artifactId = artifactId, tenantId = upload.tenantId, investigationId = null, serviceOrderId = null, taskId = null,
            fileId = null, idempotencyKey = upload.idempotencyKey, requestFingerprint = fingerprint, fileName = upload.fileName,
            mimeType = mimeType, sizeBytes = upload.bytes.size, sha256 = digest, confidentiality = upload.confidentiality,
            storageReference = "host-artifact://portal/$artifactId", artifactKind = AssessmentPortalArtifactKind.PORTAL_UPLOAD,
            registrationStatus = AssessmentPortalArtifactRegistrationStatus.PENDING, createdAtMillis = clockMillis(),
        )
        // If the insert throws, the row for this key is read back. A concurrent request with the
        // same content yields its row, different content yields null (Conflict), and no row
        // rethrows the original failure.
        return try {
            repository.insertAssessmentPortalArtifactPending(created)
            created
        } catch (failure: SQLException) {
            val existing = repository.artifactByIdempotency(upload.tenantId, upload.idempotencyKey) ?: throw failure
            existing.takeIf { sameUpload(it, fingerprint) }
        }
    }

    // Both kind and fingerprint must match, so a row of another kind under the same key is a
    // conflict.
    private fun sameUpload(existing: AssessmentPortalArtifact, fingerprint: String) =
        existing.artifactKind == AssessmentPortalArtifactKind.PORTAL_UPLOAD && existing.requestFingerprint == fingerprint

    private fun keyConflict() = AssessmentPortalArtifactUploadResult.Conflict("Idempotency-Key was already used for different artifact content")

    /** The stored MIME type when name, key, confidentiality, declared type and content all agree; else null. */
    private fun acceptedMimeType(upload: AssessmentPortalArtifactUpload): String? {
        // The tenant id must be 1 to 255 characters and the idempotency key 8 to 200
        // non-whitespace characters. Confidentiality must be CONFIDENTIAL or INTERNAL, and the
        // file name must not contain "..". Content must be non-empty and at most maxBytes, so
        // exactly 26,214,400 bytes passes.
        if (!IDENTIFIER.matches(upload.tenantId) || upload.idempotencyKey.length !in 8..200 ||
            upload.idempotencyKey.any(Char::isWhitespace) || upload.confidentiality !in CONFIDENTIALITY ||
            !FILE_NAME.matches(upload.fileName) || upload.fileName.contains("..") || upload.bytes.isEmpty() ||
            upload.bytes.size.toLong() > maxBytes
        ) return null
        // For "Q3 Report.PDF" the extension is "pdf".
        val extension = upload.fileName.substringAfterLast('.').lowercase()
        // Parameters are dropped, so "Text/Plain; charset=utf-8" becomes "text/plain".
        val declared = upload.declaredMimeType.substringBefore(';').trim().lowercase()
        // The declared type must be exactly the one mapped from the extension, so "image/jpg" for
        // a .jpg name fails.
        val mimeType = EXTENSIONS[extension]?.takeIf { it == declared } ?: return null
        val b = upload.bytes
        // Content must begin with the format's fixed leading bytes; csv and txt share the text
        // branch.
        val contentMatches = when (mimeType) {
            "application/pdf" -> b.size >= 5 && b.copyOfRange(0, 5).decodeToString() == "%PDF-"
            "image/png" -> b.size >= 8 && b.copyOfRange(0, 8).contentEquals(PNG_MAGIC)
            "image/jpeg" -> b.size >= 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte()
            // Text documents must be valid UTF-8 with no NUL bytes.
            else -> b.none { it == 0.toByte() } && runCatching {
                // A fresh decoder reports malformed input by throwing, which runCatching turns
                // into a failed match.
                Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(b))
            }.isSuccess
        }
        return mimeType.takeIf { contentMatches }
    }

    // Only an ACTIVE record with a positive version that names this row's reference, digest and confidentiality passes.
    private fun matchesAuthority(artifact: AssessmentPortalArtifact, authority: AssessmentPortalArtifactAuthorityDto): Boolean =
        authority.artifactId == artifact.artifactId &&
            authority.storageReference == artifact.storageReference &&
            authority.integrityDigest.equals(artifact.sha256, ignoreCase = true) &&
            authority.confidentiality == artifact.confidentiality &&
            authority.status == "ACTIVE" &&
            authority.version > 0L

    // Content fields come from the Host row; status, creator, creation time and version come from
    // the authority.
    private fun AssessmentPortalArtifact.toDto(authority: AssessmentPortalArtifactAuthorityDto) = AssessmentPortalArtifactDto(
        artifactId = artifactId, tenantId = tenantId, fileName = fileName, mimeType = mimeType, sizeBytes = sizeBytes,
        sha256 = sha256, confidentiality = confidentiality, status = authority.status, createdBy = authority.createdBy,
        createdAtMillis = authority.createdAtMillis, version = authority.version,
    )

    private companion object {
        // 1 to 255 characters, starting with a letter or digit.
        val IDENTIFIER = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,254}")
        // A letter or digit, up to 170 more name characters, then a dot and a 1 to 8 character
        // extension, for at most 180 characters.
        val FILE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9 _.-]{0,170}\\.[A-Za-z0-9]{1,8}")
        val CONFIDENTIALITY = setOf("CONFIDENTIAL", "INTERNAL")
        val EXTENSIONS = mapOf(
            "pdf" to "application/pdf", "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
            "csv" to "text/csv", "txt" to "text/plain",
        )
        // Compared against the first 8 bytes of a PNG upload.
        val PNG_MAGIC = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    }
}
