/*
 * Checks only the reference prefix, with no lookup, so each result depends on the string and the
 * system clock alone.
 */
package app.host.commercial.integration

import app.shared.domain.PaymentEvidence
import app.shared.domain.PaymentEvidenceKind
import app.shared.domain.TenantContext
import kotlinx.datetime.Clock

/**
 * A shadow provider for tests: returns SYNTHETIC evidence on any reference that
 * starts with "shadow-pay-", otherwise NotVerified.
 */
class ShadowPaymentProvider : PaymentProvider {
    override val providerId: String = "shadow-test"

    override fun verifyPayment(ctx: TenantContext, paymentReference: String): PaymentVerificationResult {
        // The prefix check is case-sensitive: "shadow-pay-42" passes, while "Shadow-pay-42" or
        // "pay-42" gets NotVerified.
        if (!paymentReference.startsWith("shadow-pay-")) {
            return PaymentVerificationResult.NotVerified("shadow provider refuses non-shadow reference: $paymentReference")
        }
        // The reference itself becomes evidenceRef, and kind SYNTHETIC keeps this evidence apart
        // from EXTERNAL_VERIFIED evidence.
        val evidence = PaymentEvidence(
            evidenceRef = paymentReference,
            providerId = providerId,
            kind = PaymentEvidenceKind.SYNTHETIC,
            verifiedAt = Clock.System.now(),
            verificationAuthority = "shadow-test-fixture (SYNTHETIC; never CP02)",
        )
        return PaymentVerificationResult.Verified(evidence)
    }
}
