package app.host.commercial

import app.shared.domain.CertificateRejection

/** Outcome of verifying a certificate against the bindings an execution demands of it. */
sealed interface CertificateVerification {
    data object Verified : CertificateVerification

    /**
     * Holds only the first failing check.
     */
    data class Rejected(val rejection: CertificateRejection) : CertificateVerification
}
