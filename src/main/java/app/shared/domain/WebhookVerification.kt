/*
 * Signature-check result recorded on each WebhookReceipt.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class WebhookVerification { VERIFIED, UNSIGNED, INVALID_SIGNATURE, REPLAYED }
