package app.shared.domain

import kotlinx.serialization.Serializable

/** Limits on the child workers an executive may start. */
@Serializable
data class WorkerAuthorityRestrictions(
    val maximumWorkers: Int,
    val tokenBudget: TokenBudget,
    val wallClockMilliseconds: Long,
)
