package app.host.proof

import app.host.commercial.CertificateVerification
import app.shared.domain.CertificateRejection

/**
 * A phase-1 attack vector: its name, the expected [CertificateRejection], and the step that
 * produces the [CertificateVerification] to check.
 */
internal data class Attack(
    val name: String,
    val expect: CertificateRejection,
    val run: () -> CertificateVerification,
)
