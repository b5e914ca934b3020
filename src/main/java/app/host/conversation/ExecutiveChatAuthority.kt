package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountTenant
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.EntitlementGateDecision
import kotlinx.serialization.Serializable

/**
 * The control-plane authority behind customer executive chat. Transport failures are thrown as
 * IOException; answered failures come back as [AccountAuthControlPlaneResult.Failure].
 */
interface ExecutiveChatAuthority {
    /** The workspaces (personal and business) of the signed-in account. */
    suspend fun businesses(): AccountAuthControlPlaneResult<List<AccountTenant>>

    /** Evaluates the executive [scopes] for [tenantId]; every decision and gate echoes [correlationId]. */
    suspend fun authorise(
        tenantId: String,
        scopes: List<String>,
        correlationId: String,
    ): AccountAuthControlPlaneResult<Snapshot>

    /** One authorisation answer: the business as the control plane sees it, with one decision and gate per scope. */
    @Serializable
    data class Snapshot(
        val accountId: String,
        val business: AccountTenant,
        val decisions: List<CommercialAuthorizationEvaluateResponse>,
        val gates: List<EntitlementGateDecision>,
    )
}
