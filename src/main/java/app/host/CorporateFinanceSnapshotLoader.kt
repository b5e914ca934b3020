/*
 * Builds a finance snapshot for an HQ caller. It forwards two staff requests through the account
 * coordinator: a GET of the financial control centre and a POST search of issued invoices. A
 * non-blank staff authorization header takes precedence over the caller's own header. Each body is
 * kept only on a 2xx success. A thrown error, a failure result or any other status leaves that
 * field null, so the snapshot can be partly or wholly empty.
 */
package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AssessmentPortalProxyMethod
import app.host.executive.CorporateFinanceRemoteSnapshot
import app.host.hq.HqAccessContext
import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.IssuedInvoiceSearchRequest
import app.shared.contracts.http.ReportingEnvironment
import app.shared.domain.AuthenticatedHuman
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

internal class CorporateFinanceSnapshotLoader : suspend (HqAccessContext, String) -> CorporateFinanceRemoteSnapshot {
    override suspend fun invoke(ctx: HqAccessContext, authHeader: String): CorporateFinanceRemoteSnapshot {
        val principal: AuthenticatedHuman
        val bearer: String
        val staffBearerHeader = ctx.staffCallerAuthorization?.takeIf { it.isNotBlank() }
        if (staffBearerHeader != null) {
            // The stripped token is used only for validation. The original header, with its
            // prefix, is what gets forwarded.
            val staffBearer = staffBearerHeader.removePrefix("Bearer ").trim()
            val identityProvider = HostRuntime.staffControlPlaneIdentityProvider
            // Without a staff identity provider the caller's own human is forwarded with the staff header.
            val staffHuman = if (identityProvider != null) {
                // A staff token that fails validation, or that belongs to a different user than
                // the caller, ends the load early with an empty snapshot before any request is
                // sent.
                identityProvider.validate(staffBearer)
                    ?.takeIf { it.userId == ctx.human.userId }
                    ?: return CorporateFinanceRemoteSnapshot(financialControlCentreJson = null, issuedInvoicesJson = null)
            } else {
                ctx.human
            }
            principal = staffHuman
            bearer = staffBearerHeader
        } else {
            principal = ctx.human
            bearer = authHeader
        }
        // runCatching and the safe cast turn a thrown error and a non-success result alike into
        // null.
        val fccResult = runCatching {
            HostRuntime.accountAuthCoordinator.forwardHostedStaffRequest(
                method = AssessmentPortalProxyMethod.GET,
                path = "/tenants/tnt-colter-limited/financial-control-centre/PRODUCTION",
                staffEmployee = principal,
                authorization = bearer,
            )
        }.getOrNull() as? AccountAuthControlPlaneResult.Success<HttpResponseResult>
        val fccJson = fccResult?.value?.takeIf { it.status in 200..299 }?.body
        val nowMillis = Clock.System.now().toEpochMilliseconds()
        // The window covers the last 365 days and runs to one minute past now. For example, at now
        // = 1_000_000_000_000 ms the start is 968_464_000_000 and the end is 1_000_000_060_000.
        val invReq = IssuedInvoiceSearchRequest(
            periodStartEpochMs = nowMillis - 365L * 24L * 60L * 60L * 1000L,
            periodEndEpochMs = nowMillis + 60_000L,
            environment = ReportingEnvironment.PRODUCTION,
            pageSize = 25,
        )
        val invReqJson = Json.encodeToString(IssuedInvoiceSearchRequest.serializer(), invReq)
        val invResult = runCatching {
            HostRuntime.accountAuthCoordinator.forwardHostedStaffRequest(
                method = AssessmentPortalProxyMethod.POST,
                path = "/founder-hq/reporting/invoices/search",
                staffEmployee = principal,
                authorization = bearer,
                body = invReqJson,
            )
        }.getOrNull() as? AccountAuthControlPlaneResult.Success<HttpResponseResult>
        val invJson = invResult?.value?.takeIf { it.status in 200..299 }?.body
        return CorporateFinanceRemoteSnapshot(financialControlCentreJson = fccJson, issuedInvoicesJson = invJson)
    }
}
