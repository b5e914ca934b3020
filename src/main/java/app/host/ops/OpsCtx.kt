package app.host.ops

import app.shared.domain.AuthenticatedHuman

/**
 * Pairs the signed-in human with the tenant an ops action applies to; shared by the ops route files.
 */
internal data class OpsCtx(val human: AuthenticatedHuman, val tenantId: String)
