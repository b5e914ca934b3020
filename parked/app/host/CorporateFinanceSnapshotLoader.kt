package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AssessmentPortalProxyMethod
import app.host.executive.CorporateFinanceRemoteSnapshot
import app.host.hq.HqAccessContext
import app.shared.contracts.http.IssuedInvoiceSearchRequest
import app.shared.contracts.http.ReportingEnvironment
import app.shared.domain.AuthenticatedHuman
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

private class CorporateFinanceSnapshotLoader : suspend (HqAccessContext, String) -> CorporateFinanceRemoteSnapshot {
    override suspend fun invoke(ctx: HqAccessContext, authHeader: String): CorporateFinanceRemoteSnapshot {
        val principal: AuthenticatedHuman
        val bearer: String
        val staffBearerHeader = ctx.staffCallerAuthorization?.takeIf { it.isNotBlank() }
        if (staffBearerHeader != null) {
            val staffBearer = staffBearerHeader.removePrefix("Bearer ").trim()
            val identityProvider = HostRuntime.staffControlPlaneIdentityProvider
            // Without a staff identity provider the caller's own human is forwarded with the staff header.
            val staffHuman = if (identityProvider != null) {
                identityProvider.validate(staffBearer)
                    ?.takeIf { it.userId == ctx.human.userId }
                    ?: return CorporateFinanceRemoteSnapshot(fccRawJson = null, invoicesRawJson = null)
            } else {
                ctx.human
            }
            principal = staffHuman
            bearer = staffBearerHeader
        } else {
            principal = ctx.human
            bearer = authHeader
        }
        val fccResult = runCatching {
            HostRuntime.accountAuthCoordinator.forwardHostedStaffRequest(
                method = AssessmentPortalProxyMethod.GET,
                path = "/tenants/tnt-colter-limited/financial-control-centre/PRODUCTION",
                principal = principal,
                authHeader = bearer,
            )
        }.getOrNull() as? AccountAuthControlPlaneResult.Success
        val fccJson = fccResult?.value?.takeIf { it.status in 200..299 }?.body
        val nowMillis = Clock.System.now().toEpochMilliseconds()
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
                principal = principal,
                authHeader = bearer,
                body = invReqJson,
            )
        }.getOrNull() as? AccountAuthControlPlaneResult.Success
        val invJson = invResult?.value?.takeIf { it.status in 200..299 }?.body
        return CorporateFinanceRemoteSnapshot(fccRawJson = fccJson, invoicesRawJson = invJson)
    }
}
