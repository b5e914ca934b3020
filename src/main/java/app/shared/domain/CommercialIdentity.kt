/*
 * Models a sending identity for one organisation. It starts as DRAFT, with every boolean
 * capability flag false and every verified field null, so a newly built identity has no send or
 * receive capability. Status, verification fields and capability flags are separate properties,
 * each set on its own.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A sending identity for commercial outreach; verified ownership and domain authentication gate sends. */
@Serializable
data class CommercialIdentity(
    val commercialIdentityId: String,
    val orgId: String,
    val displayName: String,
    val legalEntity: String,
    val identityClass: IdentityClass,
    val purpose: String,
    val owningExecutive: String,
    val authorisedUse: String,
    val approvedJurisdictions: List<String>,
    val status: CommercialIdentityStatus = CommercialIdentityStatus.DRAFT,
    val verifiedEmail: String? = null,
    val verifiedDomain: String? = null,
    val mailboxProvider: String? = null,
    val domainAuthenticationStatus: String? = null,
    val verifiedOwner: Boolean = false,
    val addressOwned: Boolean = false,
    val domainAuthenticated: Boolean = false,
    val canReceive: Boolean = false,
    val canSend: Boolean = false,
    val activatedAt: Instant? = null,
    val revokedAt: Instant? = null,
    val createdAt: Instant,
    val auditTraceId: String,
) {
    // Names the gateway and the channel repository read.
    val identityId: String get() = commercialIdentityId
    /**
     * companyId is orgId under the name the gateway reads.
     */
    val companyId: String get() = orgId
    /**
     * Null until an email is verified, so readers must handle the missing case.
     */
    val emailAddress: String? get() = verifiedEmail
    /**
     * Null until a domain is verified.
     */
    val domain: String? get() = verifiedDomain
    val jurisdictions: List<String> get() = approvedJurisdictions
    /**
     * Follows canSend only, not status or domainAuthenticated.
     */
    val outboundEnabled: Boolean get() = canSend
}
