/*
 * Carries only an idempotency key; the body does not name the provider.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class TestProviderRequest(val idempotencyKey: String)
