package app.shared.domain

import kotlinx.serialization.Serializable

/** The planned response to one reply scenario. */
@Serializable
data class FollowUpBranch(
    val scenario: FollowUpScenario,
    val strategy: String,
    val waitDays: Int = 0,
    /** Never contact again (unsubscribe). */
    val suppressPermanently: Boolean = false,
)
