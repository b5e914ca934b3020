package app.host.ops

import app.shared.domain.AuthenticatedHuman

/**
 * Pairs the signed-in human with the tenant an ops action applies to; private to this file.
 */
private data class OpsCtx(val human: AuthenticatedHuman, val tenantId: String)
