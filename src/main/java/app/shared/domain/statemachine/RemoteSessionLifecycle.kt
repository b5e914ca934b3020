/*
 * Answers whether a remote-session event may fire from a given state by looking the state up in a
 * per-event set of allowed source states. It only returns yes or no and does not compute the next
 * state. A terminal-state guard is applied before the per-event lookup.
 */
package app.shared.domain.statemachine

import app.shared.domain.RemoteSessionState
import app.shared.domain.RemoteSessionState.ACTIVE
import app.shared.domain.RemoteSessionState.AUTHENTICATING
import app.shared.domain.RemoteSessionState.CLOSED
import app.shared.domain.RemoteSessionState.CONFIGURING
import app.shared.domain.RemoteSessionState.CONNECTING_RELAY
import app.shared.domain.RemoteSessionState.DEGRADED
import app.shared.domain.RemoteSessionState.EXPIRED
import app.shared.domain.RemoteSessionState.FAILED
import app.shared.domain.RemoteSessionState.INCOMPATIBLE
import app.shared.domain.RemoteSessionState.NEGOTIATING
import app.shared.domain.RemoteSessionState.RECONNECTING
import app.shared.domain.RemoteSessionState.RELAY_CONNECTED
import app.shared.domain.RemoteSessionState.REVOKED
import app.shared.domain.RemoteSessionState.SUSPENDED
import app.shared.domain.RemoteSessionState.WAITING_FOR_DEVICE

/**
 * Which events a remote session may take in each state. Setup runs configure -> relay -> peer ->
 * negotiate -> authenticate -> ACTIVE; REVOKED, EXPIRED, INCOMPATIBLE and CLOSED are final, and a
 * FAILED session may only be closed.
 */
object RemoteSessionLifecycle {
    /**
     * Rejected for every event by canTransition before allowedFrom is consulted.
     */
    private val terminal = setOf(REVOKED, EXPIRED, INCOMPATIBLE, CLOSED)
    /**
     * ACTIVE and DEGRADED share the reconnect, suspend, fail, close, revoke and expire rules.
     */
    private val connected = setOf(ACTIVE, DEGRADED)
    /**
     * RECONNECTING counts as setup, so it can also fail, close, revoke or expire mid-setup.
     */
    private val settingUp = setOf(CONFIGURING, CONNECTING_RELAY, RELAY_CONNECTED, WAITING_FOR_DEVICE, NEGOTIATING, AUTHENTICATING, RECONNECTING)

    /**
     * The `when` has no else branch, so a new RemoteSessionEvent value will not compile until it
     * is given its source states here.
     */
    private fun allowedFrom(event: RemoteSessionEvent): Set<RemoteSessionState> = when (event) {
        RemoteSessionEvent.ENABLE -> setOf(CONFIGURING, SUSPENDED)
        RemoteSessionEvent.BEGIN_CONFIGURE -> setOf(CONFIGURING, RECONNECTING)
        RemoteSessionEvent.BEGIN_RELAY_CONNECT -> setOf(CONFIGURING, RECONNECTING)
        RemoteSessionEvent.RELAY_CONNECTED -> setOf(CONNECTING_RELAY)
        RemoteSessionEvent.WAIT_FOR_PEER -> setOf(RELAY_CONNECTED)
        // A peer may appear straight from RELAY_CONNECTED, without WAIT_FOR_PEER first.
        RemoteSessionEvent.PEER_PRESENT -> setOf(WAITING_FOR_DEVICE, RELAY_CONNECTED)
        // Negotiation may also start directly from CONFIGURING or RECONNECTING, skipping the relay
        // and peer steps.
        RemoteSessionEvent.BEGIN_NEGOTIATE -> setOf(CONFIGURING, RELAY_CONNECTED, WAITING_FOR_DEVICE, RECONNECTING)
        RemoteSessionEvent.NEGOTIATION_COMPLETE -> setOf(NEGOTIATING)
        RemoteSessionEvent.BEGIN_AUTHENTICATE -> setOf(NEGOTIATING)
        RemoteSessionEvent.AUTHENTICATION_COMPLETE -> setOf(AUTHENTICATING)
        RemoteSessionEvent.DEGRADE -> setOf(ACTIVE)
        RemoteSessionEvent.RECOVER -> setOf(DEGRADED, RECONNECTING)
        RemoteSessionEvent.RECONNECT -> connected
        RemoteSessionEvent.SUSPEND -> connected
        RemoteSessionEvent.RESUME -> setOf(SUSPENDED)
        // REVOKE and EXPIRE also accept FAILED, as CLOSE does.
        RemoteSessionEvent.REVOKE, RemoteSessionEvent.EXPIRE ->
            settingUp + connected + SUSPENDED + FAILED
        RemoteSessionEvent.DETECT_INCOMPATIBLE -> setOf(NEGOTIATING, AUTHENTICATING)
        // FAILED is not a source here, so a failed session cannot fail again.
        RemoteSessionEvent.FAIL -> settingUp + connected + SUSPENDED
        RemoteSessionEvent.CLOSE -> settingUp + connected + SUSPENDED + FAILED
    }

    /**
     * For example, (ACTIVE, DEGRADE) passes both checks and gives true. (CLOSED, CLOSE) is refused
     * by the terminal guard.
     */
    fun canTransition(from: RemoteSessionState, event: RemoteSessionEvent): Boolean =
        from !in terminal && from in allowedFrom(event)
}
