/*
 * Serializable payload holding brand editorial activity and provider blocker strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class OperatingViewBrandSummaryDto(
    val currentEditorialActivity: List<String>,
    val providerBlockers: List<String>,
)
