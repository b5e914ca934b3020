/*
 * Serializable snapshot of effective authority: two grant flags, a portfolio cap, channels,
 * jurisdictions, an optional denial, and the ids of the operator authorities and temporary
 * restrictions it was reconciled from. granted() is the only member that combines a grant flag
 * with the denial, and describe() reads only the alias getters.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The reconciled authority posture: operator grants minus firing restrictions and any legal/security denial. */
@Serializable
data class EffectiveAuthorityState(
    val commercialContactAllowed: Boolean,
    val customerDataAllowed: Boolean,
    val maxPortfolio: Int,
    val channels: List<String> = emptyList(),
    val jurisdictions: List<String> = emptyList(),
    val securityOverride: AuthorityDenial? = null,
    val supersededRestrictions: List<String> = emptyList(),
    val operatorAuthorityIds: List<String> = emptyList(),
    val temporaryRestrictionIds: List<String> = emptyList(),
    val reconciledAt: Instant,
    val correlationId: String,
) {
    /**
     * Alias getters with no backing fields; each returns the constructor field of the same
     * meaning, so only the constructor names are serialized and the two names never disagree.
     */
    val commercialProspectContactGranted: Boolean get() = commercialContactAllowed
    val customerDataProcessingGranted: Boolean get() = customerDataAllowed
    val effectiveMaxPortfolio: Int get() = maxPortfolio
    val effectiveChannels: List<String> get() = channels
    val effectiveJurisdictions: List<String> get() = jurisdictions
    val denial: AuthorityDenial? get() = securityOverride
    val activeTemporaryRestrictionIds: List<String> get() = temporaryRestrictionIds
    val supersededForAudit: List<String> get() = supersededRestrictions

    /** One-line summary; a denial is shown only as present or absent. */
    fun describe(): String =
        "prospect=$commercialProspectContactGranted data=$customerDataProcessingGranted " +
            "portfolio=$effectiveMaxPortfolio denial=${denial != null}"

    /** A denial withholds every grant. */
    fun granted(type: AuthorityType): Boolean = denial == null && when (type) {
        // Because the when is an exhaustive expression, these two branches cover every
        // AuthorityType. With no denial, COMMERCIAL_PROSPECT_CONTACT returns
        // commercialContactAllowed; with any denial set, the && short-circuits and both types
        // return false even when the flag is true.
        AuthorityType.COMMERCIAL_PROSPECT_CONTACT -> commercialContactAllowed
        AuthorityType.CUSTOMER_DATA_PROCESSING -> customerDataAllowed
    }
}
