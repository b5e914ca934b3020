/*
 * Requests the review payload the same way as the plain review body, but passes true instead of
 * false as review's third argument.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyOperatingPayload
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.companyReviewFlaggedPayload(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): CompanyOperatingPayload.Review = serviceProvider().review(context, call.companyMode(), true)
