package app.host.security

/** Kind of a security audit event, stored by name in `security_audit_event.event_type`. */
enum class SecurityAuditType {
    /**
     * Rows hold the constant's name, so renaming a constant leaves existing rows under the old
     * name.
     */
    LOGIN,
    FAILED_LOGIN,
    STEP_UP_AUTH,
    TENANT_ACCESS,
    POLICY_DENIAL,
    ACTION_PROPOSAL,
    ACTION_EXECUTION,
    ACTION_FAILURE,
    APPROVAL_REQUEST,
    APPROVAL_GRANT,
    APPROVAL_DENIAL,
    AUTONOMY_CHANGE,
    MANDATE_CHANGE,
    ROLE_CHANGE,
    KILL_SWITCH,
    DATA_EXPORT,
    SECURITY_EVENT,
}
