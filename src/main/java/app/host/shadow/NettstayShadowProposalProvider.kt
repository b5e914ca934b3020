/*
 * Turns one executive's Observe output and the objective into a Shadow proposal draft.
 */
package app.host.shadow

import app.shared.domain.ExecutiveObserveOutput

interface NettstayShadowProposalProvider {
    fun propose(
        output: ExecutiveObserveOutput,
        objective: String
    ): ShadowProposalDraft
}
