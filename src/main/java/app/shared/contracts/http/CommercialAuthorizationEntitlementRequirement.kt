package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The entitlement a request needs, e.g. module key "trello" of kind "MODULE". */
@Serializable
data class CommercialAuthorizationEntitlementRequirement(
    val entitlementKey: String,
    val entitlementKind: String,
)
