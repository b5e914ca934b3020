package app.host.commercial

import app.shared.domain.CertificateRejection
import app.shared.domain.CertificateStatus
import app.shared.domain.ExecutiveCertificate
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.datetime.Instant

/**
 * Signs and verifies [ExecutiveCertificate] structures.
 *
 * The signature is `HMAC-SHA-256` over the certificate's canonical payload (see
 * [ExecutiveCertificate.canonicalPayload]), made with the key returned by
 * [CertificateKeyProvider]. A MAC, not a digital signature.
 */
class CertificateAuthority(private val keyProvider: CertificateKeyProvider, private val issuer: String = "colter") {
    /** Sign an unsigned certificate, producing the issued, signed form. */
    fun sign(unsigned: ExecutiveCertificate): ExecutiveCertificate =
        unsigned.copy(signature = hmac(unsigned.canonicalPayload()), status = CertificateStatus.ACTIVE)

    /**
     * Verify [certificate] against what is being asked of it.
     *
     * Checks run in a fixed order: tenant, environment, status, expiry,
     * authority hash, mandate hash, then the signature.
     */
    fun verify(
        certificate: ExecutiveCertificate,
        expectedTenantId: String,
        expectedEnvironment: String,
        expectedAuthorityHash: String,
        expectedMandateHash: String,
        at: Instant,
    ): CertificateVerification {
        // Only the first failing check is reported, so a certificate wrong in several ways yields
        // the earliest rejection in this order. The signature is checked last.
        return when {
            certificate.tenantId != expectedTenantId -> CertificateVerification.Rejected(CertificateRejection.WRONG_TENANT)
            certificate.environment != expectedEnvironment -> CertificateVerification.Rejected(CertificateRejection.WRONG_ENVIRONMENT)
            certificate.status == CertificateStatus.REVOKED -> CertificateVerification.Rejected(CertificateRejection.REVOKED)
            certificate.status == CertificateStatus.SUSPENDED -> CertificateVerification.Rejected(CertificateRejection.SUSPENDED)
            certificate.status == CertificateStatus.EXPIRED -> CertificateVerification.Rejected(CertificateRejection.EXPIRED)
            // Expiry is exclusive: a check at exactly expiresAt is rejected.
            at >= certificate.expiresAt -> CertificateVerification.Rejected(CertificateRejection.EXPIRED)
            certificate.authorityHash != expectedAuthorityHash -> CertificateVerification.Rejected(CertificateRejection.AUTHORITY_MISMATCH)
            certificate.mandateHash != expectedMandateHash -> CertificateVerification.Rejected(CertificateRejection.MANDATE_MISMATCH)
            // The MAC is recomputed from the presented certificate, so any change to the signed
            // fields fails here.
            !constantTimeEquals(hmac(certificate.canonicalPayload()), certificate.signature) ->
                CertificateVerification.Rejected(CertificateRejection.BAD_SIGNATURE)
            else -> CertificateVerification.Verified
        }
    }

    /**
     * The key is read on every call, so a certificate signed under an earlier key fails
     * verification as BAD_SIGNATURE.
     */
    private fun hmac(payload: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyProvider.issuerKey(), "HmacSHA256"))
        // Lowercase hex with two digits per byte; a negative byte prints as two digits, so -1
        // becomes "ff". 32 bytes give 64 characters.
        return mac.doFinal(payload.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
}
