/*
 * Decodes a JSON commitments document and validates it before returning it. Any failing check
 * throws IllegalArgumentException through require, so parse returns only a list that has passed
 * every check.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SealedHoldoutCommitments(
    val schemaVersion: String = SCHEMA_VERSION,
    val commitments: List<SealedHoldoutCommitment>,
) {
    companion object {
        const val SCHEMA_VERSION = "executive-holdout-commitments-v1"
        /**
         * Unknown JSON keys are skipped rather than failing the decode; only the declared fields
         * are validated.
         */
        private val json = Json { ignoreUnknownKeys = true }

        fun parse(raw: String): SealedHoldoutCommitments {
            val parsed = json.decodeFromString(serializer(), raw)
            require(parsed.schemaVersion == SCHEMA_VERSION) {
                "unsupported commitments schema ${parsed.schemaVersion}"
            }
            // Comparing the count of distinct ids with the list size catches any repeated
            // executiveId: ids a, a, b give 2 against 3.
            require(parsed.commitments.map { it.executiveId }.distinct().size == parsed.commitments.size) {
                "duplicate holdout commitment"
            }
            // Each entry's sha256 must be exactly 64 lowercase hex characters, so uppercase hex is
            // rejected.
            parsed.commitments.forEach { commitment ->
                require("^[a-f0-9]{64}$".toRegex().matches(commitment.sha256)) {
                    "commitment for ${commitment.executiveId} is not a SHA-256"
                }
                require(
                    commitment.scenarioCount > 0 &&
                        commitment.sealedBy.isNotBlank() &&
                        commitment.sealedAt.isNotBlank(),
                ) { "commitment for ${commitment.executiveId} is incomplete" }
            }
            return parsed
        }
    }
}
