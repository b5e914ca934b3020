package app.host.account

import kotlinx.serialization.Serializable

/** The signed-in account as the control plane reports it. */
@Serializable
data class AccountProfile(
    val accountId: String,
    val email: String,
    val displayName: String,
    val status: String,
    val emailVerified: Boolean,
    val personalWorkspaceId: String? = null,
)
