package app.host.observe

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One metric envelope of the company observation (`metrics.<key>`). The connector has already
 * checked the envelope; a PROVEN metric carries a primitive value, an UNKNOWN one none.
 */
@Serializable
data class NettstayCompanyMetric(
    val status: String,
    val evidenceClass: String,
    val freshness: String,
    val confidence: String,
    val source: String,
    val observedAt: Instant,
    val value: JsonElement? = null,
    val unit: String? = null,
    val label: String? = null,
    val reason: String? = null,
)
