package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, the six fields with defaults may be missing from the input and take their
 * defaults, but the five without defaults are required, so leaving one out throws a serialization
 * error.
 */
@Serializable
data class JunoExecutiveMandateDto(
    val executiveId: String = "juno",
    val name: String = "JUNO",
    val title: String = "Chief Community Officer",
    val status: String = "PRODUCTION_READY",
    val posture: String = "INBOUND_FIRST",
    val linkedinLiveCommunityIntegration: String = "WAITING_PROVIDER_APPROVAL",
    val owns: List<String>,
    val doesNotOwn: Map<String, List<String>>,
    val intendedOperatingChain: List<String>,
    val zeroCashPrinciple: String,
    val sharedLinkedinStackNote: String,
)
