/*
 * Carries a serialized request: four text payloads, each with its SHA-256 string, plus test-count
 * and required-case limits.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * No property has a default or is nullable, so decoding fails whenever any field is missing.
 */
@Serializable
data class DeliveryFoundationRequest(
    val schemaVersion: Int,
    val candidateManifest: String,
    val candidateManifestSha256: String,
    val platformManifest: String,
    val platformManifestSha256: String,
    val executedTests: String,
    val executedTestsSha256: String,
    val minimumExecutedTests: Int,
    val requiredPassedCases: List<String>,
    val reviewReceipt: String,
    val reviewReceiptSha256: String,
)
