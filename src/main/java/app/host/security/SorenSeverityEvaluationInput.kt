/*
 * Holds the factors that evaluateSeverity scores. Exploitability is clamped to 1..5, and the
 * string factors are compared upper-cased against fixed keyword lists.
 */
package app.host.security

import java.io.Serializable

class SorenSeverityEvaluationInput(
    @JvmField val exploitability: Int,
    @JvmField val internetExposure: Boolean,
    @JvmField val authenticationRequirement: String,
    @JvmField val privilegeRequired: String,
    @JvmField val tenantImpact: String,
    @JvmField val customerDataImpact: String,
    @JvmField val businessImpact: String,
    @JvmField val existingMitigations: String = "NONE",
) : Serializable
