/*
 * Holds a serializable delivery-writer task request that refuses to be built from malformed
 * identifiers, references or hashes.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * The init check throws IllegalArgumentException unless id is 1–100 lowercase letters, digits or
 * hyphens, every ref starts with "Artifacts/Authority/", and every hash is exactly 64 lowercase
 * hex characters.
 */
@Serializable
data class DeliveryWriterTaskRequest(
    val id: String,
    val parentPlanRef: String,
    val parentPlanHash: String,
    val authorisationRef: String,
    val authorisationSha256: String,
    val sessionId: String,
    val branch: String,
    val acceptanceRef: String,
    val acceptanceSha256: String,
    val nodeToolchainRef: String,
    val nodeToolchainSha256: String,
) { init { require(id.matches(Regex("[a-z0-9-]{1,100}")) && listOf(parentPlanRef,authorisationRef,acceptanceRef,nodeToolchainRef).all{it.startsWith("Artifacts/Authority/")} && listOf(parentPlanHash,authorisationSha256,acceptanceSha256,nodeToolchainSha256).all{it.matches(Regex("[0-9a-f]{64}"))}) } }
