/*
 * Carries one claim submission as a serializable record with its statement, supporting source IDs,
 * excerpt, and optional contradiction and classification fields.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, omitted fields take their defaults (FACT, false, LIVE, null); omitting domain,
 * title, claimStatement, supportingSourceIds or excerptOrObservation makes kotlinx.serialization
 * fail.
 */
@Serializable
public data class OrionRecordClaimRequest(
    val canonicalCode: String? = null,
    val domain: String,
    val entityId: String? = null,
    val title: String,
    val claimStatement: String,
    val factKind: OrionFactKind = OrionFactKind.FACT,
    val isSelfObserved: Boolean = false,
    val supportingSourceIds: List<String>,
    val excerptOrObservation: String,
    val contradictingObservation: String? = null,
    val dataMode: OrionDataMode = OrionDataMode.LIVE,
)
