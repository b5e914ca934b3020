package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A frozen version of an outbound message; any later change needs a new prepared version. */
@Serializable
data class PreparedOutboundMessage(
    val preparedMessageId: String,
    val outreachIntentId: String,
    val exactSubject: String,
    val exactPlainTextBody: String,
    val exactHtmlBodyOrRender: String,
    val subjectHash: String,
    val plainTextHash: String,
    val htmlHash: String,
    val resolvedVariables: Map<String, String>,
    val preparedAt: Instant,
    val versionId: String,
)
