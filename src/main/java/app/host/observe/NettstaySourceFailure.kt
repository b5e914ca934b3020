/*
 * Enumerates eleven failure kinds for a source, as plain constants without data or behaviour.
 */
package app.host.observe

enum class NettstaySourceFailure {
    CREDENTIAL_NOT_CONFIGURED,
    TENANT_MISMATCH,
    TIMEOUT,
    UNAUTHENTICATED,
    FORBIDDEN,
    RATE_LIMITED,
    SERVER_ERROR,
    MALFORMED_PAYLOAD,
    RESPONSE_TOO_LARGE,
    NETWORK_ERROR,
    UNEXPECTED_STATUS
}
