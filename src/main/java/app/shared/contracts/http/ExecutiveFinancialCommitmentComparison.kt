/*
 * Lists the serialized outcomes of comparing a recurring commitment with constant-rate capacity.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveFinancialCommitmentComparison {
    UNAVAILABLE,
    EXCEEDS_CONSTANT_RATE_CAPACITY,
    NO_CONFIRMED_BUFFER,
    WITHIN_CONSTANT_RATE_CAPACITY,
}
