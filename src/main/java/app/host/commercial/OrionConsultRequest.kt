/*
 * Holds a consult question, optional entity and domain, and a data mode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be omitted from input, taking those defaults.
 */
@Serializable
data class OrionConsultRequest(
    val question: String,
    val entityId: String? = null,
    val domain: String? = null,
    val dataMode: OrionDataMode = OrionDataMode.LIVE,
)
