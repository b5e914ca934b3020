/*
 * Brings a local tenant's licence-backed entitlement sources in line with the verified claims from
 * the commercial gate. reconcile derives a deterministic id per claimed module. It expires stored
 * licence sources whose id is no longer desired, creates or reactivates the desired ones, then
 * asks the catalogue to recompute the projection of every touched module. The method is
 * synchronized on the bridge instance, so reconciles through one bridge never interleave.
 */
package app.host.license

import app.host.account.LocalTenantMap
import app.host.module.CommercialCatalogueService
import app.host.persistence.CommercialRepository
import app.host.persistence.ModuleRepository
import app.shared.contracts.http.EffectiveEntitlementDto
import app.shared.contracts.http.EntitlementSourceTypeDto
import app.shared.contracts.http.EntitlementStatusDto

import java.security.MessageDigest

import kotlin.text.Charsets

import kotlinx.datetime.Instant

class AccountEntitlementBridge(
    private val gate: CommercialGate,
    private val modules: ModuleRepository,
    private val commercial: CommercialRepository,
    private val catalogue: CommercialCatalogueService,
    private val mappingForTenant: (String) -> LocalTenantMap?,
) {
    @Synchronized
    fun reconcile(localTenantId: String?): List<EffectiveEntitlementDto> {
        // A null tenant is a no-op returning an empty list, while a blank or unknown tenant throws
        // IllegalArgumentException.
        localTenantId ?: return emptyList()
        require(localTenantId.isNotBlank()) { "local tenant is required" }
        requireNotNull(modules.tenantById(localTenantId)) { "local tenant does not exist" }
        val mapping = mappingForTenant(localTenantId)
        val evaluation = gate.currentState()
        // Claims count only when execution is allowed and the tenant mapping matches both the
        // claimed account and cloud tenant; otherwise claims is null, desired stays empty and
        // every licence source is expired.
        val claims = evaluation.claims
            ?.takeIf { evaluation.commercialExecutionAllowed && mapping != null &&
                mapping.localTenantId == localTenantId && mapping.accountId == it.accountId &&
                mapping.cloudTenantId == it.tenantId }
        val existing = commercial.entitlementSourcesForTenant(localTenantId)
            .filter { it.sourceType == EntitlementSourceTypeDto.LICENSE }
        val modulesByKey = modules.listModuleDefinitions().associateBy { it.key }
        // Claimed keys with no module definition are skipped, so they never create sources.
        val desired = claims?.let { verified ->
            verified.moduleKeys.sorted().mapNotNull { key ->
                modulesByKey[key]?.let { module -> sourceId(localTenantId, verified, module.id) to module.id }
            }.toMap()
        }.orEmpty()
        val affectedModules = linkedSetOf<String>()
        // Already-expired sources are not rewritten, but their modules are still reprojected.
        existing.filterNot { it.id in desired.keys }.forEach { source ->
            if (source.status != EntitlementStatusDto.EXPIRED) {
                check(commercial.updateEntitlementSourceStatus(localTenantId, source.id, EntitlementStatusDto.EXPIRED)) {
                    "licence source could not be expired"
                }
            }
            affectedModules += source.moduleId
        }
        if (claims != null) {
            val existingById = existing.associateBy { it.id }
            desired.forEach { (sourceId, moduleId) ->
                val current = existingById[sourceId]
                if (current == null) {
                    // expiresAt lies one millisecond past graceUntilMillis; addExact throws
                    // ArithmeticException on Long overflow.
                    commercial.createEntitlementSource(
                        id = sourceId,
                        tenantId = localTenantId,
                        moduleId = moduleId,
                        sourceType = EntitlementSourceTypeDto.LICENSE,
                        sourceId = claims.licenseId,
                        subscriptionId = null,
                        status = EntitlementStatusDto.ACTIVE,
                        startsAt = Instant.fromEpochMilliseconds(claims.issuedAtMillis),
                        expiresAt = Instant.fromEpochMilliseconds(Math.addExact(claims.graceUntilMillis, 1L)),
                        limits = null,
                    )
                } else if (current.status != EntitlementStatusDto.ACTIVE) {
                    // An existing desired source keeps its stored dates; only its status is
                    // switched back to ACTIVE.
                    check(commercial.updateEntitlementSourceStatus(localTenantId, sourceId, EntitlementStatusDto.ACTIVE)) {
                        "licence source could not be activated"
                    }
                }
                affectedModules += moduleId
            }
        }
        // The linked set projects each module once, even when one of its sources was expired and
        // another desired, and sorting fixes the order.
        return affectedModules.sorted().map { catalogue.reconcileEntitlementProjection(localTenantId, it) }
    }

    // Length-prefixed fields keep the hashed identity unambiguous.
    private fun sourceId(localTenantId: String, claims: SignedLicenseClaims, moduleId: String): String {
        // Because licence id, version, issue and grace times are hashed in, reissuing a licence
        // changes every id, so one reconcile expires the old sources and creates new ones; for
        // example "ab","c" join as "2:ab1:c" while "a","bc" give "1:a2:bc".
        val identity = listOf(
            localTenantId,
            claims.licenseId,
            claims.entitlementVersion,
            claims.issuedAtMillis.toString(),
            claims.graceUntilMillis.toString(),
            moduleId,
        ).joinToString("") { value -> "${value.length}:$value" }
        // The SHA-256 digest becomes 64 lowercase hex characters after the fixed prefix.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        return "entsrc-license-$digest"
    }
}
