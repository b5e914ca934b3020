/*
 * Serves executive lookups from maps and a list fixed at construction; each id lookup is a single
 * map read, so an unknown id yields null, not an error.
 */
package app.host.hq

import app.shared.domain.AuthorityPolicy
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveManifest

class DefaultExecutiveManifestRegistry(
    private val manifests: Map<String, ExecutiveManifest>,
    private val charters: Map<String, ExecutiveCharter>,
    private val authorityPolicies: Map<String, AuthorityPolicy>,
    private val entries: List<CanonicalExecutiveEntry>,
) : ExecutiveManifestRegistry {
    override fun manifest(executiveId: String): ExecutiveManifest? = manifests[executiveId]

    override fun charter(executiveId: String): ExecutiveCharter? = charters[executiveId]

    override fun authorityPolicy(executiveId: String): AuthorityPolicy? = authorityPolicies[executiveId]

    /**
     * Returns the constructor's list itself, in the order the caller supplied.
     */
    override fun roster(): List<CanonicalExecutiveEntry> = entries
}
