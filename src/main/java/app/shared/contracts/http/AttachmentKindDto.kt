/*
 * Serializable set of attachment kinds: image, screenshot, PDF, generic file or binary.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentKindDto { IMAGE, SCREENSHOT, PDF, FILE, BINARY }
