/*
 * Builds a shadow readiness attestation from process environment variables, stamped with the given
 * actor and a time that defaults to the current system clock. A missing variable or a value that
 * cannot be used throws IllegalArgumentException, so no partly filled attestation is returned.
 */
package app.host.shadow

import app.shared.domain.ShadowReadinessAttestation
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Arguments run in order, so the first bad variable aborts the build, and a non-integer contact
 * count throws NumberFormatException from toInt.
 */
fun shadowReadinessFromEnvironment(
    actor: String,
    now: Instant = Clock.System.now()
): ShadowReadinessAttestation = ShadowReadinessAttestation(
    observeGatePassed = passGate("COLTER_SHADOW_OBSERVE_GATE"),
    tenantProvenanceGatePassed = passGate("COLTER_SHADOW_TENANT_PROVENANCE_GATE"),
    proofIdentityGatePassed = passGate("COLTER_SHADOW_PROOF_IDENTITY_GATE"),
    companyBrainGatePassed = passGate("COLTER_SHADOW_COMPANY_BRAIN_GATE"),
    founderOperatingSurfaceGatePassed = passGate("COLTER_SHADOW_FOUNDER_HQ_GATE"),
    externalOutreachEnabled = yesNoEnv("COLTER_SHADOW_EXTERNAL_OUTREACH_ENABLED"),
    realExternalContactCount = requiredEnv("COLTER_SHADOW_REAL_EXTERNAL_CONTACT_COUNT").toInt(),
    nettstayMutationAllowed = yesNoEnv("COLTER_SHADOW_NETTSTAY_MUTATION_ALLOWED"),
    liveStripeElection = requiredEnv("COLTER_SHADOW_STRIPE_LIVE_STATUS"),
    observeEvidenceRef = requiredEnv("COLTER_SHADOW_OBSERVE_EVIDENCE_REF"),
    tenantProvenanceEvidenceRef = requiredEnv("COLTER_SHADOW_TENANT_PROVENANCE_EVIDENCE_REF"),
    proofIdentityEvidenceRef = requiredEnv("COLTER_SHADOW_PROOF_IDENTITY_EVIDENCE_REF"),
    companyBrainEvidenceRef = requiredEnv("COLTER_SHADOW_COMPANY_BRAIN_EVIDENCE_REF"),
    founderOperatingSurfaceEvidenceRef = requiredEnv("COLTER_SHADOW_FOUNDER_HQ_EVIDENCE_REF"),
    actor = actor,
    observedAt = now
)

private fun passGate(name: String): Boolean {
    // Only an unset variable throws here: " pass " trims and uppercases to PASS and gives true,
    // while blank or "FAIL" gives false.
    val raw = System.getenv(name)?.trim()?.uppercase()
        ?: throw IllegalArgumentException("$name is required")
    return raw == "PASS"
}

/**
 * Unset, empty or whitespace-only values all throw, and any other value is returned trimmed.
 */
private fun requiredEnv(name: String): String = System.getenv(name)?.trim()?.takeIf { it.isNotBlank() }
    ?: throw IllegalArgumentException("$name is required")

private fun yesNoEnv(name: String): Boolean {
    val raw = requiredEnv(name).uppercase()
    // The match ignores case, so "yes" gives true and "maybe" throws.
    return when (raw) {
        "YES" -> true
        "NO" -> false
        else -> throw IllegalArgumentException("$name must be YES or NO")
    }
}
