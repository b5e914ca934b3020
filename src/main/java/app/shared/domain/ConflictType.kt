package app.shared.domain

import kotlinx.serialization.Serializable

/** How two knowledge notes contradict each other. */
@Serializable
enum class ConflictType { FACTUAL, NUMERICAL, TEMPORAL, DEFINITIONAL, AUTHORITY, OWNERSHIP }
