/*
 * Delegates to the executiveWorkspaceAccountRoutes Route extension, as a function of the target
 * route and the coordinator.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.executiveWorkspaceAccountRoutes
import io.ktor.server.routing.Route

private object ExecutiveWorkspaceAccountRoutesRef : (Route, AccountAuthCoordinator) -> Unit by Route::executiveWorkspaceAccountRoutes
