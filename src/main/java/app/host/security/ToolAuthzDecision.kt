/*
 * Result of a tool authorization check: allowed, held for approval, or denied with a reason.
 */
package app.host.security

sealed class ToolAuthzDecision {
    data class Allowed(val meta: ToolSecurityMetadata) : ToolAuthzDecision()
    data class RequiresApproval(val meta: ToolSecurityMetadata) : ToolAuthzDecision()
    data class Denied(val reason: String) : ToolAuthzDecision()
}
