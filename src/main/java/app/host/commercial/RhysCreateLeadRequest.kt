/*
 * A serializable data class of lead details in which only companyName, contactName and
 * intentSignal have no default value.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing field that has a default takes that default, and a missing field
 * without one makes decoding fail.
 */
@Serializable
data class RhysCreateLeadRequest(
    val accountId: String? = null,
    val companyName: String,
    val contactName: String,
    val contactEmail: String? = null,
    val sourceChannel: String = "DIRECT_FOUNDER_REFERRAL",
    val intentSignal: String,
    val recommendedOfferKey: String = "exec-calder",
    val qualificationScore: Int = 75,
    val dataClassification: RhysDataClassification? = null,
)
