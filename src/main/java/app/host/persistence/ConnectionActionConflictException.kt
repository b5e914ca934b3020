/*
 * Signals that a connection action key was reused for a different request.
 */
package app.host.persistence

class ConnectionActionConflictException : IllegalStateException(
    "The connection action key already identifies a different request.",
)
