/*
 * Delegates to the portalSorenSecurityRoutes Route extension, taking the route and the
 * coordinator.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.portalSorenSecurityRoutes
import io.ktor.server.routing.Route

private object PortalSorenSecurityRoutesRef : (Route, AccountAuthCoordinator) -> Unit by Route::portalSorenSecurityRoutes
