package app.host.commercial

import app.shared.domain.PaymentEvidence
import app.shared.domain.PaymentEvidenceKind
import app.shared.domain.TenantContext

/**
 * Environment policy for commercial payment evidence.
 *
 *  - [requireVerifiablePaymentEvidence] decides whether a [PaymentEvidence] is acceptable under a
 *    tenant's environment, throwing [PaymentEvidencePolicyException] when it is not.
 *
 *  - [isProofEnvironment] exposes the same RUNTIME_PROOF test for callers that need the
 *    environment verdict without the throwing check.
 *
 * Outside RUNTIME_PROOF, synthetic payment evidence is rejected outright, as is any payment
 * evidence reference carrying a synthetic/test marker.
 */
object CommercialEnvironmentPolicy {

    /** The single environment in which dry-run / development / test evidence is permitted. */
    const val RUNTIME_PROOF_ENVIRONMENT: String = "RUNTIME_PROOF"

    /**
     * Whether [environment] is the proof environment.
     *
     * Fails closed: any environment other than [RUNTIME_PROOF_ENVIRONMENT] is not a proof
     * environment.
     */
    fun isProofEnvironment(environment: String): Boolean =
        environment == RUNTIME_PROOF_ENVIRONMENT

    /**
     * Every reference prefix that marks a payment (or shadow deposit) as synthetic/test evidence
     * rather than a real, verifiable payment. Checked case-insensitively against the evidence
     * reference.
     */
    private val NON_REAL_PAYMENT_REF_PREFIXES: List<String> = listOf(
        "synthetic:",
        "fixture:",
        "simulated:",
        "shadow:",
        "shadow-pay-",
        "shadow-ops-",
        "test:",
        "sample:",
        "fabricated:",
        "customer-zero:",
        "self-compile:",
        "self-review:",
        "internal:",
        "unverified:",
        "unknown:",
        "contradicted:",
        "blocked:",
        "rights-blocked:",
        "stale:",
        "superseded:",
    )

    /**
     * Throws [PaymentEvidencePolicyException] unless [evidence] is acceptable for commercial
     * use under [ctx]'s environment.
     *
     * In the RUNTIME_PROOF environment the controlled-runtime, synthetic-kind and reference-marker
     * checks are skipped; the evidence reference and verification authority must still be present.
     */
    fun requireVerifiablePaymentEvidence(ctx: TenantContext, evidence: PaymentEvidence) {
        // The environment is compared exactly, so "runtime_proof" or " RUNTIME_PROOF" is treated
        // as a non-proof environment and gets every check below.
        val proofEnvironment = isProofEnvironment(ctx.environment)
        // Trimming and lowercasing make marker matching ignore case and leading whitespace; "
        // Synthetic:x" is caught as "synthetic:".
        val lowerRef = evidence.evidenceRef.trim().lowercase()

        // A controlled-runtime evidence reference is never a real payment, even if it is
        // mislabelled REAL.
        if (!proofEnvironment && lowerRef.startsWith("controlled-runtime:")) {
            // This check runs before the kind check, so a REAL-kind evidence whose reference
            // starts with "controlled-runtime:" is still refused.
            throw PaymentEvidencePolicyException(
                "controlled-runtime evidence is not a real payment (environment ${ctx.environment})",
            )
        }

        // Synthetic payments are accepted only in explicit RUNTIME_PROOF rows.
        if (evidence.kind == PaymentEvidenceKind.SYNTHETIC && !proofEnvironment) {
            // Rejection depends only on the kind here; the reference is not consulted, so a
            // SYNTHETIC evidence with an ordinary-looking reference still fails.
            throw PaymentEvidencePolicyException(
                "synthetic payment evidence is rejected outside RUNTIME_PROOF " +
                    "(environment ${ctx.environment})",
            )
        }

        if (!proofEnvironment) {
            // The first matching prefix in list order is reported; "shadow:" is listed before
            // "shadow-pay-", but the two cannot both match one reference.
            val marker = NON_REAL_PAYMENT_REF_PREFIXES.firstOrNull { lowerRef.startsWith(it) }
            if (marker != null) {
                throw PaymentEvidencePolicyException(
                    "payment evidence reference marked '$marker' is not a real payment " +
                        "(environment ${ctx.environment})",
                )
            }
        }

        // A payment must name its proof and its verifying authority regardless of environment.
        require(evidence.evidenceRef.isNotBlank()) { "payment evidence reference is required" }
        // These presence checks run last and throw IllegalArgumentException, not
        // PaymentEvidencePolicyException, so callers catching only the policy exception will see a
        // different type for a blank reference or authority.
        require(evidence.verificationAuthority.isNotBlank()) { "payment verification authority is required" }
    }
}
