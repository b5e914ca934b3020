/*
 * Wraps a repository lookup as a plain function value of an executive id and an action id, passing
 * the repository's nullable policy result straight through.
 */
package app.host.observe

import app.host.persistence.ExecutiveOperatingModeRepository
import app.shared.domain.ExecutiveOperatingModePolicy

/**
 * Exposes [ExecutiveOperatingModeRepository.load] as a two-argument function.
 */
private class GovernedActionModeLoader(
    private val repository: ExecutiveOperatingModeRepository,
) : (String, String) -> ExecutiveOperatingModePolicy? {
    override fun invoke(executiveId: String, actionId: String): ExecutiveOperatingModePolicy? =
        repository.load(executiveId, actionId)
}
