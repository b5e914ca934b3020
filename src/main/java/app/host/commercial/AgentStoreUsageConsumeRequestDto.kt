/*
 * Serializable usage-consume request whose computed properties prefer the direct field over its
 * delta or alternate, with defaults when both are absent.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class AgentStoreUsageConsumeRequestDto(
    val turns: Int? = null,
    val tokens: Int? = null,
    val spendMinor: Long = 0L,
    val toolId: String? = null,
    val canonicalAgentId: String? = null,
    val requestedToolId: String? = null,
    val turnsDelta: Int? = null,
    val tokensDelta: Long? = null,
    val invocationKey: String? = null,
    val generalWorkspaceSeatActive: Boolean = true,
    val requestUnlimitedInference: Boolean = false
) {
    /**
     * With both null, this resolves to 1.
     */
    val effectiveTurns: Int
        get() = turns ?: turnsDelta ?: 1

    /**
     * Widened to Long so it can fall back on tokensDelta; with both null, this resolves to 0.
     */
    val effectiveTokens: Long
        get() = tokens?.toLong() ?: tokensDelta ?: 0L

    /**
     * toolId wins over requestedToolId, and a blank result becomes null.
     */
    val effectiveToolId: String?
        get() = (toolId ?: requestedToolId)?.trim()?.takeIf { it.isNotBlank() }
}
