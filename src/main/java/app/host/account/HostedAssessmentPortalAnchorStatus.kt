/*
 * Lifecycle state of a hosted portal session anchor; stored by name.
 */
package app.host.account

enum class HostedAssessmentPortalAnchorStatus {
    ACTIVE,
    REVOKED,
}
