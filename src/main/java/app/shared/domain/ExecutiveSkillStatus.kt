package app.shared.domain

import kotlinx.serialization.Serializable

/** Skills register as DRAFT or REGISTERED; only an EVALUATED skill becomes ACTIVE. */
@Serializable
enum class ExecutiveSkillStatus { DRAFT, REGISTERED, EVALUATED, ACTIVE, SUPERSEDED, RETIRED }
