/*
 * Enumerates the serializable areas a certification measures, implementation through commercial
 * usefulness.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

@Serializable
enum class CertificationMeasurement {
    IMPLEMENTATION,
    BENCHMARK_QUALITY,
    SECURITY,
    DEPLOYED_RUNTIME_PROOF,
    COMMERCIAL_USEFULNESS
}
