/*
 * Serializable chat document formats: Markdown or plain text.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ChatDocumentFormat { MARKDOWN, PLAIN_TEXT }
