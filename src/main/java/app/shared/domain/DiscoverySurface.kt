package app.shared.domain

import kotlinx.serialization.Serializable

/** A place company discovery enumerates. */
@Serializable
enum class DiscoverySurface { REPOSITORY, OBSIDIAN_BRAIN, DATABASE, CONFIGURATION, DEPLOYMENT, DOCUMENTATION }
