package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A CONFLICTED claim names the active claim that blocked it. */
@Serializable
data class CreateScopeClaimResponse(
    val claimId: String,
    val status: ScopeClaimStatusDto,
    val conflictingClaimId: String? = null,
)
