/*
 * Delegates to the resolveExecutivePortalContext coordinator extension. It takes the coordinator
 * as receiver, followed by two strings, an executive entry, an optional hosted caller and an
 * optional string.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.AccountExecutivePortalContext
import app.host.account.HostedAccountCaller
import app.host.account.resolveExecutivePortalContext
import app.shared.domain.CanonicalExecutiveEntry

private object ResolveExecutivePortalContextRef : suspend (
    AccountAuthCoordinator, String, CanonicalExecutiveEntry, String, HostedAccountCaller?, String?
) -> AccountExecutivePortalContext by AccountAuthCoordinator::resolveExecutivePortalContext
