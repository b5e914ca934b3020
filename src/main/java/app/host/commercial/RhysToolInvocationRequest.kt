/*
 * Holds one named tool call and its optional business context as a value that kotlinx
 * serialization can encode and decode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only toolName is required when decoding; any missing field takes its default below, so dataMode
 * falls back to LIVE.
 */
@Serializable
data class RhysToolInvocationRequest(
    val toolName: String,
    val accountId: String? = null,
    val opportunityId: String? = null,
    val offerKey: String? = null,
    val discountPct: Double? = null,
    val dataMode: RhysDataMode = RhysDataMode.LIVE,
    val parameters: Map<String, String> = emptyMap(),
)
