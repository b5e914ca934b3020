package app.shared.domain

import kotlinx.serialization.Serializable

/** How an executive contributed to a company consultation. */
@Serializable
enum class CompanyContributionKind { NATIVE_CONSULTATION, SOURCE_SNAPSHOT, UNAVAILABLE }
