/*
 * Two-way outcome of payment verification: evidence when verified, a readable reason otherwise.
 */
package app.host.commercial.integration

import app.shared.domain.PaymentEvidence

sealed interface PaymentVerificationResult {
    data class Verified(val evidence: PaymentEvidence) : PaymentVerificationResult

    data class NotVerified(val reason: String) : PaymentVerificationResult
}
