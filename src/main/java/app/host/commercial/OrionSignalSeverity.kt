/*
 * Serializable four-level severity scale, declared in order from CRITICAL down to LOW.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class OrionSignalSeverity { CRITICAL, HIGH, MEDIUM, LOW }
