/*
 * Holds an account id with its workspace and workspace type; the hosted caller defaults to null.
 */
package app.host.commercial

import app.host.account.AccountWorkspace

data class VerifiedStoreCallerContext(
    val accountId: String,
    val workspace: AccountWorkspace,
    val workspaceType: StoreWorkspaceCustomerType,
    val hostedCaller: HostedStoreCaller? = null,
)
