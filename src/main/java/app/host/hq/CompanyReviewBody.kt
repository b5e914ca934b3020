/*
 * Returns the service's review payload for the access context and the call's company mode, passing
 * false where the flagged variant passes true.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyOperatingPayload
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.companyReviewPayload(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): CompanyOperatingPayload.Review = serviceProvider().review(context, call.companyMode(), false)
