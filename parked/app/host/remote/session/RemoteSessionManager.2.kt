package app.host.remote.session

import app.shared.domain.RemoteSessionState
import app.shared.domain.statemachine.RemoteSessionEvent

/**
 * Maps an event to the state it leads to. WAIT_FOR_PEER only applies once the relay is connected;
 * otherwise no target state is returned.
 */
private fun mapTransition(currentState: RemoteSessionState, event: RemoteSessionEvent): RemoteSessionState? {
    // Every other event maps to one fixed state whatever the current state is, so any ordering
    // rules must be enforced by the caller.
    return when (event) {
        // ENABLE and BEGIN_CONFIGURE both land in CONFIGURING, so either event starts
        // configuration.
        RemoteSessionEvent.ENABLE -> RemoteSessionState.CONFIGURING
        RemoteSessionEvent.BEGIN_CONFIGURE -> RemoteSessionState.CONFIGURING
        RemoteSessionEvent.BEGIN_RELAY_CONNECT -> RemoteSessionState.CONNECTING_RELAY
        RemoteSessionEvent.RELAY_CONNECTED -> RemoteSessionState.RELAY_CONNECTED
        // WAIT_FOR_PEER is the only guarded event; from any state other than RELAY_CONNECTED it
        // yields null and the caller gets no target state.
        RemoteSessionEvent.WAIT_FOR_PEER -> {
            if (currentState == RemoteSessionState.RELAY_CONNECTED) {
                RemoteSessionState.WAITING_FOR_DEVICE
            } else null
        }
        RemoteSessionEvent.PEER_PRESENT -> RemoteSessionState.NEGOTIATING
        RemoteSessionEvent.BEGIN_NEGOTIATE -> RemoteSessionState.NEGOTIATING
        RemoteSessionEvent.NEGOTIATION_COMPLETE -> RemoteSessionState.AUTHENTICATING
        RemoteSessionEvent.BEGIN_AUTHENTICATE -> RemoteSessionState.AUTHENTICATING
        // ACTIVE is reached from AUTHENTICATION_COMPLETE, RECOVER and RESUME alike; none of them
        // checks the current state.
        RemoteSessionEvent.AUTHENTICATION_COMPLETE -> RemoteSessionState.ACTIVE
        RemoteSessionEvent.DEGRADE -> RemoteSessionState.DEGRADED
        RemoteSessionEvent.RECOVER -> RemoteSessionState.ACTIVE
        RemoteSessionEvent.RECONNECT -> RemoteSessionState.RECONNECTING
        RemoteSessionEvent.SUSPEND -> RemoteSessionState.SUSPENDED
        RemoteSessionEvent.RESUME -> RemoteSessionState.ACTIVE
        RemoteSessionEvent.REVOKE -> RemoteSessionState.REVOKED
        RemoteSessionEvent.EXPIRE -> RemoteSessionState.EXPIRED
        RemoteSessionEvent.DETECT_INCOMPATIBLE -> RemoteSessionState.INCOMPATIBLE
        RemoteSessionEvent.FAIL -> RemoteSessionState.FAILED
        RemoteSessionEvent.CLOSE -> RemoteSessionState.CLOSED
    }
}
