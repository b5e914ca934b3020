/*
 * Success results of a provisioning run; every failure is thrown instead.
 */
package app.host.security

enum class FounderHqMembershipProvisioningOutcome {
    PROVISIONED,
    ALREADY_PROVISIONED,
}
