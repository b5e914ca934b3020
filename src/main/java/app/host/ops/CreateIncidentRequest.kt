/*
 * Holds the data for opening a tenant incident, with defaults for optional fields.
 */
package app.host.ops

data class CreateIncidentRequest(
    val tenantId: String,
    val severity: IncidentSeverity,
    val title: String,
    val affectedComponents: List<String> = emptyList(),
    val detectedBy: String = "system",
    val evidence: String = "",
)
