/*
 * Serializable request for changing a seat, with defaults for action and licence role, and derived
 * getters that normalize the action and choose which account id to use.
 */
package app.host.commercial

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class AgentStoreSeatMutationRequestDto(
    val action: String = "ASSIGN",
    val memberAccountId: String? = null,
    val targetAccountId: String? = null,
    val licenceRole: String = "AGENT_ASSIGNED_USER",
    val purchaseId: String? = null
) {
    /**
     * Recomputed on each read; " assign " becomes "ASSIGN", and Locale.ROOT keeps the uppercasing
     * independent of the device locale.
     */
    val normalizedAction: String
        get() = action.trim().uppercase(Locale.ROOT)

    /**
     * Prefers memberAccountId, falls back to targetAccountId, and yields an empty string when both
     * are null.
     */
    val effectiveMemberAccountId: String
        get() = (memberAccountId ?: targetAccountId ?: "").trim()
}
