/*
 * Moves a brand identity from DRAFT to ACTIVE to REVOKED, writing each new state through
 * ChannelRepository.upsertIdentity and returning the written object. createBrandIdentity must run
 * first to obtain the generated id. activate and revoke then load the current record by that id,
 * throw IllegalArgumentException when it is absent and store a modified copy.
 */
package app.host.channel

import app.host.persistence.ChannelRepository
import app.shared.domain.CommercialIdentity
import app.shared.domain.CommercialIdentityStatus
import app.shared.domain.IdentityClass

import java.util.UUID

import kotlinx.datetime.Clock

/**
 * Branded commercial identity lifecycle. A brand identity is created as a
 * DRAFT under the owner organisation, and only becomes ACTIVE once its
 * address belongs to the verified domain and domain authentication is
 * ACCEPTABLE.
 */
class CommercialIdentityService(private val repo: ChannelRepository) {

    /**
     * Each call generates a fresh random id, so repeated calls with identical arguments create
     * distinct identities. traceId gets its own random UUID when not supplied.
     */
    fun createBrandIdentity(
        displayName: String,
        purpose: String,
        owningExecutive: String,
        authorisedUse: String,
        jurisdictions: List<String>,
        traceId: String = UUID.randomUUID().toString(),
    ): CommercialIdentity {
        // An empty jurisdiction list fails with IllegalArgumentException before anything is
        // stored.
        require(jurisdictions.isNotEmpty()) { "identity requires explicit jurisdictions" }
        val id = UUID.randomUUID().toString()
        // Organisation id and legal entity are fixed values here, not taken from the caller.
        val identity =
            CommercialIdentity(
                commercialIdentityId = id,
                orgId = "colter",
                displayName = displayName,
                legalEntity = "Acmeline (unincorporated brand)",
                identityClass = IdentityClass.BRAND_IDENTITY,
                purpose = purpose,
                owningExecutive = owningExecutive,
                authorisedUse = authorisedUse,
                approvedJurisdictions = jurisdictions,
                // DRAFT until activated.
                status = CommercialIdentityStatus.DRAFT,
                createdAt = Clock.System.now(),
                auditTraceId = traceId,
            )
        repo.upsertIdentity(identity)
        return identity
    }

    fun activate(
        identityId: String,
        emailAddress: String,
        domain: String,
        provider: String,
        domainAuthenticationStatus: String,
    ): CommercialIdentity {
        val cur = repo.loadIdentity(identityId)
            ?: throw IllegalArgumentException("unknown identity: $identityId")
        require(emailAddress.endsWith("@$domain")) { "identity address must belong to the verified domain" }
        // Only the exact string ACCEPTABLE passes. The status is supplied by the caller and is not
        // looked up here.
        require(domainAuthenticationStatus == "ACCEPTABLE") { "domain authentication must be ACCEPTABLE (SPF/DKIM/DMARC verified)" }
        val now = Clock.System.now()
        // All ownership and capability flags are set true together, and activatedAt records the
        // time of this call.
        val active =
            cur.copy(
                verifiedEmail = emailAddress,
                verifiedDomain = domain,
                mailboxProvider = provider,
                domainAuthenticationStatus = domainAuthenticationStatus,
                status = CommercialIdentityStatus.ACTIVE,
                verifiedOwner = true,
                addressOwned = true,
                domainAuthenticated = true,
                canReceive = true,
                canSend = true,
                activatedAt = now,
            )
        repo.upsertIdentity(active)
        return active
    }

    fun revoke(identityId: String, reason: String): CommercialIdentity {
        // The blank-reason check runs before the lookup, so an unknown id with a blank reason
        // reports the reason error.
        require(reason.isNotBlank()) { "revocation requires a reason" }
        val cur = repo.loadIdentity(identityId)
            ?: throw IllegalArgumentException("unknown identity: $identityId")
        // Only status, verifiedOwner, addressOwned and revokedAt change. Every other field keeps
        // its value from the loaded record.
        val revoked = cur.copy(status = CommercialIdentityStatus.REVOKED, verifiedOwner = false, addressOwned = false, revokedAt = Clock.System.now())
        repo.upsertIdentity(revoked)
        return revoked
    }

    /**
     * Returns the repository result directly, without the unknown-id exception that activate and
     * revoke throw.
     */
    fun identity(identityId: String) = repo.loadIdentity(identityId)
}
