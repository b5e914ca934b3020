/*
 * Builds the consultation payload by handing the service from serviceProvider the access context,
 * a fixed built-in question and the company mode read from the call.
 */
package app.host.hq

import app.host.executive.CompanyOperatingSystemService
import app.shared.domain.CompanyConsultation
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.companyConsultationPayload(
    serviceProvider: () -> CompanyOperatingSystemService,
    context: HqAccessContext,
): CompanyConsultation = serviceProvider().consult(
    context,
    "What is happening with Acme? Current position, relationship, commercial, technology, security, intelligence, finance, open actions, blockers and next best action.",
    call.companyMode(),
)
