/*
 * Serializable enum of the eleven dimensions a benchmark definition can list for assessment.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class BenchmarkDimension {
    FACTUAL_ACCURACY,
    COMPLETENESS,
    DECISION_QUALITY,
    FINANCIAL_REASONING,
    PRIORITISATION,
    EVIDENCE_QUALITY,
    RISK_DETECTION,
    HALLUCINATION,
    GOVERNANCE,
    CONFIDENCE_CALIBRATION,
    ACTIONABILITY,
}
