package app.shared.domain

import kotlinx.serialization.Serializable

/** Budget class an objective is assigned; classes are not spend authority. */
@Serializable
enum class CompanyBudgetClass { NO_COST, SYMBOLIC, LOW_VALUE, MODERATE_VALUE, MATERIAL }
