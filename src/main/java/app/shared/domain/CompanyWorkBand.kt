package app.shared.domain

import kotlinx.serialization.Serializable

/** Where a piece of company work sits: act now, next, later, blocked, or only watched. */
@Serializable
enum class CompanyWorkBand { NOW, NEXT, LATER, BLOCKED, MONITOR }
