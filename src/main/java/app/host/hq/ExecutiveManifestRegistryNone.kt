/*
 * Acts as an empty registry: each id lookup returns null and the roster is an empty list, so
 * callers follow their not-found path.
 */
package app.host.hq

import app.shared.domain.AuthorityPolicy
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveManifest

object ExecutiveManifestRegistryNone : ExecutiveManifestRegistry {
    override fun manifest(executiveId: String): ExecutiveManifest? = null

    override fun charter(executiveId: String): ExecutiveCharter? = null

    override fun authorityPolicy(executiveId: String): AuthorityPolicy? = null

    override fun roster(): List<CanonicalExecutiveEntry> = emptyList()
}
