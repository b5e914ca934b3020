package app.shared.domain

import kotlinx.serialization.Serializable

/** Why an executive certificate failed verification (first failing check wins). */
@Serializable
enum class CertificateRejection {
    /**
     * Serialized by constant name; renaming one breaks decoding of earlier rejections.
     */
    WRONG_TENANT,
    WRONG_ENVIRONMENT,
    REVOKED,
    SUSPENDED,
    EXPIRED,
    AUTHORITY_MISMATCH,
    MANDATE_MISMATCH,
    BAD_SIGNATURE,
}
