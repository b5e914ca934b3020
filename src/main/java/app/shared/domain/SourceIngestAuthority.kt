package app.shared.domain

import kotlinx.serialization.Serializable

/** How authoritative an ingested source is. */
@Serializable
enum class SourceIngestAuthority { FOUNDER_APPROVED, EXECUTIVE_APPROVED, VERIFIED_EVIDENCE, UNVERIFIED }
