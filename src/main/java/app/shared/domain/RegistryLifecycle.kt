package app.shared.domain

import kotlinx.serialization.Serializable

/** Registry entries are never deleted: they are superseded or retired. */
@Serializable
enum class RegistryLifecycle { DRAFT, ACTIVE, SUPERSEDED, RETIRED }
