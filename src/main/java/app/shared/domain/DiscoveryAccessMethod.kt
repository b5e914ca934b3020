package app.shared.domain

import kotlinx.serialization.Serializable

/** How a discovery surface was read; every method is read-only. */
@Serializable
enum class DiscoveryAccessMethod { REPOSITORY_ENUMERATION, OBSIDIAN_METADATA_INSPECTION, DATABASE_SCHEMA_INSPECTION, CONFIGURATION_INSPECTION, API_METADATA_READ }
