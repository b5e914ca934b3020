/*
 * Holds the connector's settings and rejects, at construction, any combination outside the fixed
 * origin, the SYNTHETIC label, the credential and token bindings, or the numeric ranges.
 */
package app.host.observe

import app.shared.domain.ObserveEvidenceLabel

data class NettstayConnectorConfig(
    val credential: NettstayCredential?,
    val expectedAuthenticatedTenantId: String? = null,
    val credentialEvidenceLabel: ObserveEvidenceLabel = ObserveEvidenceLabel.SYNTHETIC,
    val observationToken: NettstayObservationToken? = null,
    val companyObservationEvidenceRef: String? = null,
    val baseUrl: String = CANONICAL_NETTSTAY_ORIGIN,
    val safeReadRetries: Int = 1,
    val maxResponseBytes: Long = 512L * 1024L,
    val requestTimeoutMillis: Long = 30_000L,
    val authenticationTimeoutMillis: Long = 45_000L,
    val cycleTimeoutMillis: Long = 180_000L
) {
    init {
        // Any other baseUrl throws, so this parameter only ever holds the canonical origin.
        require(baseUrl == CANONICAL_NETTSTAY_ORIGIN) {
            "Nettstay Observe is pinned to the canonical production origin"
        }
        require(credentialEvidenceLabel == ObserveEvidenceLabel.SYNTHETIC) {
            "authenticated proof-account evidence is authoritatively SYNTHETIC"
        }
        // collectWithinDeadline compares AUTH_ME's tenantId with this value, so a credential
        // without it is refused.
        require(credential == null || !expectedAuthenticatedTenantId.isNullOrBlank()) {
            "authenticated Nettstay Observe requires an expected tenant binding"
        }
        require(observationToken == null || !companyObservationEvidenceRef.isNullOrBlank()) {
            "company observation token requires an approved evidence reference"
        }
        // 0..2 retries allows at most three GET attempts per endpoint; the default of 1 allows
        // two.
        require(safeReadRetries in 0..2) { "safe read retries must be between 0 and 2" }
        require(maxResponseBytes in 1L..(1024 * 1024).toLong()) { "response limit must be between 1 byte and 1 MiB" }
        require(requestTimeoutMillis in 1_000L..60_000L) { "request timeout must be between 1 and 60 seconds" }
        // The lower bound tracks requestTimeoutMillis: with the default 30_000, 30_000..60_000 is
        // accepted, so the default 45_000 passes.
        require(authenticationTimeoutMillis in requestTimeoutMillis..60_000L) {
            "authentication timeout must be at least the read timeout and no more than 60 seconds"
        }
        require(cycleTimeoutMillis in 1_000L..300_000L) { "cycle timeout must be between 1 second and 5 minutes" }
    }
}
