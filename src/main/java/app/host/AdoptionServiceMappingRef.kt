/*
 * Exposes the adoption service's per-tenant mapping lookup as a one-argument function, and passes
 * its nullable result through unchanged.
 */
package app.host

import app.host.account.AdoptionService
import app.host.account.LocalTenantMap

internal class AdoptionServiceMappingRef(private val adoptionService: AdoptionService) : (String) -> LocalTenantMap? {
    override fun invoke(tenantId: String): LocalTenantMap? = adoptionService.mappingFor(tenantId)
}
