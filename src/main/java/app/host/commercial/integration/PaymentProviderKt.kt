@file:JvmName("PaymentProviderKt")

package app.host.commercial.integration

import app.shared.domain.PaymentEvidence
import app.shared.domain.PaymentEvidenceKind
import kotlinx.datetime.Instant

/**
 * Builds the [PaymentEvidence] for a verified external payment: kind
 * [PaymentEvidenceKind.EXTERNAL_VERIFIED].
 */
fun externalPaymentEvidence(
    evidenceRef: String,
    providerId: String,
    verifiedAt: Instant,
    verificationAuthority: String,
): PaymentEvidence =
    PaymentEvidence(
        evidenceRef = evidenceRef,
        providerId = providerId,
        kind = PaymentEvidenceKind.EXTERNAL_VERIFIED,
        verifiedAt = verifiedAt,
        verificationAuthority = verificationAuthority,
    )
