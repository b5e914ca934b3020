/*
 * Declares per-executive lookups by id, where null means no entry, plus a roster list that is
 * never null.
 */
package app.host.hq

import app.shared.domain.AuthorityPolicy
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveManifest

interface ExecutiveManifestRegistry {
    fun manifest(executiveId: String): ExecutiveManifest?

    fun charter(executiveId: String): ExecutiveCharter?

    fun authorityPolicy(executiveId: String): AuthorityPolicy?

    fun roster(): List<CanonicalExecutiveEntry>
}
