package app.host.executive

import app.shared.domain.AuthorityPolicy
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveManifest

/** One canonical executive as the runtime registers it: manifest plus its two governance contracts. */
data class CanonicalExecutiveRuntimeDefinition(
    val manifest: ExecutiveManifest,
    val charter: ExecutiveCharter,
    val authorityPolicy: AuthorityPolicy,
)
