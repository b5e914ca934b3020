package app.host.commercial

import app.shared.domain.AuthenticatedHuman

/** The verified human caller together with the authorization header it presented. */
data class HostedStoreCaller(
    val principal: AuthenticatedHuman,
    val authorizationHeader: String,
)
