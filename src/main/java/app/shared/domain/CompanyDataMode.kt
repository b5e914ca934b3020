package app.shared.domain

import kotlinx.serialization.Serializable

/** Data classification of a company operation; UNCLASSIFIED is never an operating mode. */
@Serializable
enum class CompanyDataMode { LIVE, SYNTHETIC_TEST, UNCLASSIFIED }
