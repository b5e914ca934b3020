/*
 * Serializable certificate record whose canonicalPayload renders fifteen fields as key=value lines
 * joined by newlines in a fixed order, with instants in their ISO-8601 toString form. Because the
 * text is built field by field in that order, reordering, renaming or adding a line changes it and
 * so any signature over it. contentHash sits outside the payload too, alongside status and
 * signature, so none of the three affects the signed text.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Binds an executive instance to its tenant, environment, contracts and entitlement; MAC-signed. */
@Serializable
data class ExecutiveCertificate(
    val certificateId: String,
    val executiveId: String,
    val canonicalRole: String,
    val executiveCoreVersion: Int,
    val instanceId: String,
    val tenantId: String,
    val environment: String,
    val manifestHash: String,
    val skillSetHash: String,
    val authorityHash: String,
    val mandateHash: String,
    val entitlementId: String,
    val issuedAt: Instant,
    val expiresAt: Instant,
    val issuingAuthority: String,
    val contentHash: String = "",
    val status: CertificateStatus,
    val signature: String = "",
) {
    /**
     * Alias of instanceId with no backing field, so it is not serialized.
     */
    val executiveInstanceId: String get() = instanceId

    /** The signed fields, one per line; status and signature are not signed. */
    fun canonicalPayload(): String = listOf(
        "certificateId=$certificateId",
        "executiveId=$executiveId",
        "canonicalRole=$canonicalRole",
        "executiveCoreVersion=$executiveCoreVersion",
        "instanceId=$instanceId",
        "tenantId=$tenantId",
        "environment=$environment",
        "manifestHash=$manifestHash",
        "skillSetHash=$skillSetHash",
        "authorityHash=$authorityHash",
        "mandateHash=$mandateHash",
        "entitlementId=$entitlementId",
        "issuedAt=$issuedAt",
        "expiresAt=$expiresAt",
        "issuingAuthority=$issuingAuthority",
    ).joinToString("\n")
}
