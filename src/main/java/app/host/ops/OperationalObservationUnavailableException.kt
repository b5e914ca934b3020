/*
 * Thrown when an operational read fails; its message names only the operation.
 */
package app.host.ops

class OperationalObservationUnavailableException(operation: String) :
    IllegalStateException("Operational observation unavailable: $operation")
