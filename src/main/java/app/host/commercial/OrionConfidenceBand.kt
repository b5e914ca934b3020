/*
 * Confidence bands, serialized by name; the declared order sets ordinal and compareTo, with HIGH
 * lowest.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
public enum class OrionConfidenceBand {
    HIGH,
    MEDIUM,
    LOW,
    UNVERIFIED
}
