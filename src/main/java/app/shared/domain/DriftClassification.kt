package app.shared.domain

import kotlinx.serialization.Serializable

/** How a discovered executive compares with the canonical roster; only NON_CANONICAL and UNKNOWN block. */
@Serializable
enum class DriftClassification { MATCH, TITLE_DRIFT, DEPARTMENT_DRIFT, NON_CANONICAL, UNKNOWN }
