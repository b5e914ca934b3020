/*
 * Delegates to the staffSorenSecurityRoutes Route extension, taking the route and the coordinator.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.staffSorenSecurityRoutes
import io.ktor.server.routing.Route

private object StaffSorenSecurityRoutesRef : (Route, AccountAuthCoordinator) -> Unit by Route::staffSorenSecurityRoutes
