/*
 * Carries one executive instance's identity, state and tenant as plain strings.
 */
package app.host.hq

data class ExecutiveInstanceSummary(
    val executiveInstanceId: String,
    val executiveName: String,
    val state: String,
    val tenantId: String,
)
