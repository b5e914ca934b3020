/*
 * Serializable company event: data mode, deduplication key, operating payload, and optional
 * objective and parent event ids, both defaulting to null.
 */
package app.shared.contracts.http

import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyOperatingPayload
import kotlinx.serialization.Serializable

@Serializable
data class CompanyEventRequest(
    val dataMode: CompanyDataMode,
    val deduplicationKey: String,
    val objectiveId: String? = null,
    val payload: CompanyOperatingPayload,
    val parentEventId: String? = null,
)
