package app.host.security

/** Outcome recorded with a security audit event. */
enum class AuditResult {
    SUCCESS,
    FAILURE,
    DENIED,
    INFO,
}
