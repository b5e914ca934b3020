package app.host.account

import kotlinx.serialization.Serializable

/** The account's active workspace with its enterprise role and licence state. */
@Serializable
data class AccountWorkspace(
    val tenantId: String,
    val tenantType: String,
    val name: String,
    val status: String,
    val role: String,
    val canonicalEnterpriseRole: String,
    val enterpriseRoleDisplayName: String,
    val membershipId: String? = null,
    val licenceStatus: String? = null,
    val licenceProductKey: String? = null,
    val seatRequestedAtMillis: Long? = null,
    val accountClassification: String,
)
