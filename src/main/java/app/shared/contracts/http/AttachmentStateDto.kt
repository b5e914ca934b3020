/*
 * Serializable attachment state whose only constant is READY.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentStateDto { READY }
