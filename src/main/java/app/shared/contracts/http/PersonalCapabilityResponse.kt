package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The control plane's decision on one capability for the signed-in personal account. */
@Serializable
data class PersonalCapabilityResponse(
    val capability: String,
    val allowed: Boolean,
    val reasonCode: String? = null,
)
