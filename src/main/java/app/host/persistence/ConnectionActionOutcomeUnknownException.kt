/*
 * Signals that a prior connection action's outcome is pending or unknown.
 */
package app.host.persistence

class ConnectionActionOutcomeUnknownException : IllegalStateException(
    "The previous connection action is pending or was interrupted. Refresh its state before starting a new action.",
)
