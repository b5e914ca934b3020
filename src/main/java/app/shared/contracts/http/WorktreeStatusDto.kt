package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class WorktreeStatusDto { REQUESTED, ACTIVE, DIRTY, ARCHIVING, ARCHIVED, REMOVING, REMOVED, FAILED }
