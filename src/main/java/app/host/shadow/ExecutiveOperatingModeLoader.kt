/*
 * Adapts the operating mode repository into a two-argument function from tenant id and executive
 * id to a policy, returning whatever the repository loads, including null.
 */
package app.host.shadow

import app.host.persistence.ExecutiveOperatingModeRepository
import app.shared.domain.ExecutiveOperatingModePolicy

private class ExecutiveOperatingModeLoader(
    private val repository: ExecutiveOperatingModeRepository
) : (String, String) -> ExecutiveOperatingModePolicy? {
    override fun invoke(
        tenantId: String,
        executiveId: String
    ): ExecutiveOperatingModePolicy? = repository.load(
        tenantId = tenantId,
        executiveId = executiveId
    )
}
