/*
 * Serializable acceptance outcomes: pass, fail, blocked externally or by a human, or not
 * applicable.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
enum class AcceptanceDisposition {
    PASS,
    FAIL,
    BLOCKED_EXTERNAL,
    BLOCKED_HUMAN,
    NOT_APPLICABLE,
}
