/*
 * Holds the input for creating an account stakeholder, read and written through kotlinx
 * serialization.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only accountId, fullName and title lack defaults, so input missing any of them fails to decode;
 * omitted fields take their defaults.
 */
@Serializable
data class RhysCreateStakeholderRequest(
    val accountId: String,
    val fullName: String,
    val title: String,
    val email: String? = null,
    val stakeholderRole: RhysStakeholderRole = RhysStakeholderRole.CHAMPION,
    val influenceLevel: String = "HIGH",
    val engagementStatus: String = "ACTIVE",
    val lastContactedAt: String? = null,
    val notes: String = "",
    val dataClassification: RhysDataClassification? = null
)
