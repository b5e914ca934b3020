/*
 * Answers HQ callers with the product catalogue, copying each billing product into an
 * HqCatalogueProductDto and stamping the reply with the current time. A missing billing client and
 * a null catalogue both give available=false with an empty product list.
 */
package app.host.hq

import app.host.module.controlplane.HttpCpBillingClient
import app.shared.contracts.http.HqCatalogueDto
import app.shared.contracts.http.HqCatalogueProductDto
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.datetime.Clock

/** Read-only product catalogue. 200 with `available=false` when no billing client is configured. */
internal class CatalogueRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val cpBilling: HttpCpBillingClient?,
) {
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        val auth = accessAuthorizer
        requireHqAccess(call, auth) ?: return
        val cp = cpBilling
        // Without a billing client the route still responds normally, only flagged as unavailable.
        if (cp == null) {
            call.respond(HqCatalogueDto(available = false, products = emptyList(), asOfEpochMillis = Clock.System.now()))
            return
        }
        // A null result marks the catalogue unavailable, and products then fall back to an empty
        // list.
        val result = cp.catalogue()
        call.respond(
            HqCatalogueDto(
                available = result != null,
                products = result?.products?.map {
                    // Fields are copied unchanged, so price amount, currency and interval keep the
                    // client's units and formats.
                    HqCatalogueProductDto(
                        productKey = it.productKey,
                        displayName = it.displayName,
                        kind = it.kind,
                        executivePackages = it.executivePackages,
                        capabilityKeys = it.capabilityKeys,
                        priceAmountMinor = it.priceAmountMinor,
                        priceCurrency = it.priceCurrency,
                        priceInterval = it.priceInterval,
                    )
                } ?: emptyList(),
                asOfEpochMillis = Clock.System.now(),
            ),
        )
    }
}
