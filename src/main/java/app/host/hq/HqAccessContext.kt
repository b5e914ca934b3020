/*
 * Holds a tenant id, an authenticated human and two optional authorization strings that default to
 * null.
 */
package app.host.hq

import app.shared.domain.AuthenticatedHuman

data class HqAccessContext(
    val tenantId: String,
    val human: AuthenticatedHuman,
    val callerAuthorization: String? = null,
    val staffCallerAuthorization: String? = null,
)
