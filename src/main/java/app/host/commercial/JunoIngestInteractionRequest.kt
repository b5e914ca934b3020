/*
 * Carries one interaction to ingest: sender, channel and raw message, with optional context.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, only personName, platformChannel and rawMessage are required; omitted fields take
 * their defaults, so verifiedIdentityEvidence becomes false.
 */
@Serializable
data class JunoIngestInteractionRequest(
    val personName: String,
    val externalHandleOrEmail: String? = null,
    val platformChannel: String,
    val organisationName: String? = null,
    val contentContextId: String? = null,
    val rawMessage: String,
    val topic: String? = null,
    val verifiedIdentityEvidence: Boolean = false,
    val provenanceSource: String = "founder_hq_manual_ingest",
)
