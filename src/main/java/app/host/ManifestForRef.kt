/*
 * Fetches the executive manifest for an agent id from the host runtime.
 */
package app.host

import app.shared.domain.ExecutiveManifest

internal class ManifestForRef(private val runtime: HostRuntime) : (String) -> ExecutiveManifest {
    override fun invoke(agentId: String): ExecutiveManifest = runtime.manifestFor(agentId)
}
