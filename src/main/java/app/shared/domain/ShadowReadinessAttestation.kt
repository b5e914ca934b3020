/*
 * Holds an operator attestation of five gate flags, each paired with an evidence reference, along
 * with outreach, contact-count, mutation and Stripe-election values; ShadowReadinessRecord stores
 * it next to an attestationHash and binds it to one cycle and snapshot.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Operator attestation that every gate before Nettstay Shadow has passed, with its evidence. */
@Serializable
data class ShadowReadinessAttestation(
    val observeGatePassed: Boolean,
    val tenantProvenanceGatePassed: Boolean,
    val proofIdentityGatePassed: Boolean,
    val companyBrainGatePassed: Boolean,
    val founderOperatingSurfaceGatePassed: Boolean,
    val externalOutreachEnabled: Boolean,
    val realExternalContactCount: Int,
    val nettstayMutationAllowed: Boolean,
    val liveStripeElection: String,
    val observeEvidenceRef: String,
    val tenantProvenanceEvidenceRef: String,
    val proofIdentityEvidenceRef: String,
    val companyBrainEvidenceRef: String,
    val founderOperatingSurfaceEvidenceRef: String,
    val actor: String,
    val observedAt: Instant,
) {
    /**
     * attestedBy, attestedAt and stripeLiveStatus are getter aliases without backing fields, so
     * serialized JSON holds only actor, observedAt and liveStripeElection.
     */
    val attestedBy: String get() = actor
    val attestedAt: Instant get() = observedAt
    val stripeLiveStatus: String get() = liveStripeElection

    /**
     * Builds a new five-element list in the order the gate flags are declared; it includes every
     * reference whether or not the matching gate passed.
     */
    fun evidenceReferences(): List<String> = listOf(
        observeEvidenceRef,
        tenantProvenanceEvidenceRef,
        proofIdentityEvidenceRef,
        companyBrainEvidenceRef,
        founderOperatingSurfaceEvidenceRef,
    )
}
