package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class WorktreeRetentionDto { MANUAL_ONLY, ARCHIVE_ON_COMPLETION, REMOVE_ON_COMPLETION }
