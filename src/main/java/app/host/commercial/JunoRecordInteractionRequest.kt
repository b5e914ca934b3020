/*
 * Holds one interaction to record as a kotlinx.serialization data class; only personName, channel
 * and contentSummary are required.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Missing fields take their defaults: direction is "INBOUND", verifiedIdentityEvidence is false
 * and dataMode is LIVE.
 */
@Serializable
data class JunoRecordInteractionRequest(
    val personName: String,
    val personEmail: String? = null,
    val externalHandle: String? = null,
    val roleTitle: String? = null,
    val organisationName: String? = null,
    val commercialAccountId: String? = null,
    val opportunityId: String? = null,
    val channel: String,
    val sourceRef: String? = null,
    val direction: String = "INBOUND",
    val contentSummary: String,
    val verifiedIdentityEvidence: Boolean = false,
    val dataMode: JunoDataMode = JunoDataMode.LIVE
)
