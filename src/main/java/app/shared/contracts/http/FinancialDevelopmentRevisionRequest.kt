/*
 * Carries only the revision the caller expects, for requests that need no other payload.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class FinancialDevelopmentRevisionRequest(
    val expectedRevision: Long,
)
