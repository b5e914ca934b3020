/*
 * Serializable claim modes: shared read, shared read-write, or exclusive write.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ClaimModeDto { SHARED_READ, SHARED_READ_WRITE, EXCLUSIVE_WRITE }
