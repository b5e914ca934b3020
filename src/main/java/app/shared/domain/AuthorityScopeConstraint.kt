package app.shared.domain

import kotlinx.serialization.Serializable

/** What a temporary restriction still allows while it fires. */
@Serializable
data class AuthorityScopeConstraint(
    val allowRealProspectContact: Boolean = false,
    val allowInboundResponse: Boolean = false,
    val description: String,
)
