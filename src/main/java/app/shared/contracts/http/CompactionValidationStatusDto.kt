package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Every FAILED_* status counts as a failed validation. */
@Serializable
enum class CompactionValidationStatusDto { PENDING, PASSED, FAILED_OTHER }
