/*
 * Looks up a remote session context by session id through the session manager. The nullable result
 * is returned through a function.
 */
package app.host

import app.host.remote.session.RemoteSessionContext
import app.host.remote.session.RemoteSessionManager

internal class RemoteSessionLookupRef(
    private val manager: RemoteSessionManager,
) : (String) -> RemoteSessionContext? {
    override fun invoke(sessionId: String): RemoteSessionContext? = manager.getSession(sessionId)
}
