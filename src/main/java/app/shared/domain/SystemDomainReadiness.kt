/*
 * Holds one domain's evidence under three readiness classes and returns a column by
 * ReadinessClass, which SystemOperationalReadinessMatrix.percent reads for every domain.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** One operational domain's evidence in each readiness class. */
@Serializable
data class SystemDomainReadiness(
    val domain: SystemReadinessDomain,
    val controlledRuntime: DomainReadinessEvidence,
    val productionOrExternal: DomainReadinessEvidence,
    val externalEvidence: DomainReadinessEvidence,
) {
    /**
     * Aliases without backing fields, so only the three constructor properties are serialized.
     */
    val systemOperational: DomainReadinessEvidence get() = controlledRuntime
    val productionInfrastructure: DomainReadinessEvidence get() = productionOrExternal
    val externalCommercialProof: DomainReadinessEvidence get() = externalEvidence

    /**
     * The when has no else branch, so a new ReadinessClass constant fails compilation here until
     * it is mapped.
     */
    fun evidenceFor(readinessClass: ReadinessClass): DomainReadinessEvidence = when (readinessClass) {
        ReadinessClass.SYSTEM_OPERATIONAL -> controlledRuntime
        ReadinessClass.PRODUCTION_INFRASTRUCTURE -> productionOrExternal
        ReadinessClass.EXTERNAL_COMMERCIAL_PROOF -> externalEvidence
    }
}
