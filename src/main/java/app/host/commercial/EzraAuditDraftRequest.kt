package app.host.commercial

import kotlinx.serialization.Serializable

/** Draft copy sent to EZRA's content quality audit. */
@Serializable
data class EzraAuditDraftRequest(
    val title: String,
    val body: String,
)
