package app.host.account

import kotlinx.serialization.Serializable

/** A workspace (personal or business) the account belongs to, with the account's role in it. */
@Serializable
data class AccountTenant(
    val tenantId: String,
    val tenantType: String,
    val name: String,
    val status: String,
    val role: String? = null,
)
