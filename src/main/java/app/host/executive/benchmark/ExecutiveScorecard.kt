/*
 * Bundles one executive's resolved measurements, capabilities, overall certification class and the
 * reasons behind that class.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * The serialization plugin needs ResolvedMeasurement, ResolvedCapability and CertificationClass to
 * be serializable as well.
 */
@Serializable
data class ExecutiveScorecard(
    val executiveId: String,
    val measurements: List<ResolvedMeasurement>,
    val capabilities: List<ResolvedCapability>,
    val overall: CertificationClass,
    val overallReasons: List<String>,
)
