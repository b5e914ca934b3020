/*
 * Brings stored tenant and membership state in line with a FounderHqMembershipConfig, and fails
 * rather than overwriting anything that disagrees. provision first ensures the tenant row, then
 * checks the owner's existing Entra bindings, and then inspects the tenant's memberships. Only
 * after all of these checks pass does it either refresh the principal for an already governed
 * grant or hand the seat to InitialOwnerBootstrap. Every rejection is a
 * HostedIdentityConfigurationException with its own code.
 */
package app.host.security

import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class FounderHqMembershipProvisioner(
    private val repository: TenantMembershipRepository,
    private val bootstrap: InitialOwnerBootstrap,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    fun provision(config: FounderHqMembershipConfig): FounderHqMembershipProvisioningOutcome {
        // Read once, so the tenant's createdAt, the effectiveness check and the principal upsert
        // all use the same instant.
        val now = clock()
        val existingTenant = repository.findTenantForProvisioning(config.applicationTenantId)
        // A missing tenant is created ACTIVE from the config. An existing tenant must match on
        // Entra id, display name and status, so changing the display-name setting after the first
        // run makes every later run fail with a binding conflict.
        if (existingTenant == null) {
            repository.upsertTenant(
                ProvisionedTenant(
                    tenantId = config.applicationTenantId,
                    displayName = config.applicationTenantDisplayName,
                    entraTenantId = config.entraTenantId,
                    createdAt = now,
                    status = ProvisionedTenantStatus.ACTIVE,
                ),
            )
        } else if (
            existingTenant.entraTenantId != config.entraTenantId ||
                existingTenant.displayName != config.applicationTenantDisplayName ||
                existingTenant.status != ProvisionedTenantStatus.ACTIVE
        ) {
            throw HostedIdentityConfigurationException(
                "FOUNDER_HQ_TENANT_BINDING_CONFLICT",
                "Existing Founder HQ tenant does not match the configured Entra binding",
            )
        }

        val existingPrincipalBindings = repository.entraTenantIdsForPrincipal(config.ownerObjectId)
        // An owner with no recorded bindings passes; any binding to another Entra tenant, even
        // alongside a matching one, is rejected.
        if (existingPrincipalBindings.any { it != config.entraTenantId }) {
            throw HostedIdentityConfigurationException(
                "FOUNDER_HQ_OWNER_TENANT_CONFLICT",
                "Existing Founder HQ owner identity is bound to a different Entra tenant",
            )
        }

        val memberships = repository.membershipsForTenant(config.applicationTenantId)
        // singleOrNull also returns null when the user has two or more memberships here, so
        // duplicates fall through to the bootstrap path instead of the governed-grant check.
        val configuredOwnerMembership = memberships.singleOrNull { it.userId == config.ownerObjectId }
        // Selects by role alone, without looking at effectiveness or expiry, so an expired OWNER
        // row for another user still blocks provisioning.
        val activeOwnerMembers =
            memberships.filter { membership ->
                HumanRole.OWNER in membership.roles
            }
        if (activeOwnerMembers.any { it.userId != config.ownerObjectId }) {
            throw HostedIdentityConfigurationException(
                "FOUNDER_HQ_OWNER_CONFLICT",
                "A different Founder HQ OWNER membership already exists",
            )
        }
        if (configuredOwnerMembership != null) {
            // An existing seat counts only if it is effective now, holds exactly the OWNER role,
            // has the L4_HIGH_IMPACT ceiling and never expires. Any extra role or an expiry date
            // is treated as a conflict, not repaired.
            val governedOwnerGrant =
                configuredOwnerMembership.isEffective(now) &&
                    configuredOwnerMembership.roles.toSet() == setOf(HumanRole.OWNER) &&
                    configuredOwnerMembership.autonomyCeiling == AutoLevel.L4_HIGH_IMPACT &&
                    configuredOwnerMembership.expiresAt == null
            if (!governedOwnerGrant) {
                throw HostedIdentityConfigurationException(
                    "FOUNDER_HQ_OWNER_MEMBERSHIP_CONFLICT",
                    "Existing Founder HQ OWNER membership is not the governed active grant",
                )
            }
            // Refreshes the principal record, including its display name, while the membership
            // itself is left unchanged.
            repository.upsertPrincipal(
                principalHash = config.ownerObjectId,
                entraTenantId = config.entraTenantId,
                displayName = config.ownerDisplayName,
                now = now,
            )
            return FounderHqMembershipProvisioningOutcome.ALREADY_PROVISIONED
        }

        // The when has no else branch, so its four cases must cover every Outcome. Two of the
        // failure outcomes reuse the codes of the earlier local checks.
        return when (
            bootstrap.bootstrap(
                principalUserId = config.ownerObjectId,
                principalEntraTenantId = config.entraTenantId,
                principalDisplayName = config.ownerDisplayName,
                tenantExternalId = config.applicationTenantId,
            )
        ) {
            is InitialOwnerBootstrap.Outcome.OwnerProvisioned ->
                FounderHqMembershipProvisioningOutcome.PROVISIONED
            is InitialOwnerBootstrap.Outcome.OwnerAlreadyExists ->
                throw HostedIdentityConfigurationException(
                    "FOUNDER_HQ_OWNER_CONFLICT",
                    "A different Founder HQ OWNER membership already exists",
                )
            is InitialOwnerBootstrap.Outcome.EntraTenantMismatch ->
                throw HostedIdentityConfigurationException(
                    "FOUNDER_HQ_OWNER_TENANT_CONFLICT",
                    "Founder HQ owner identity does not match the configured Entra tenant",
                )
            is InitialOwnerBootstrap.Outcome.TenantNotActive ->
                throw HostedIdentityConfigurationException(
                    "FOUNDER_HQ_TENANT_NOT_ACTIVE",
                    "Founder HQ application tenant is not active",
                )
        }
    }
}
