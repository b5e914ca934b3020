package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A theme synthesised from feedback signals; duplicates are counted once. */
@Serializable
data class FeedbackTheme(
    val themeId: String,
    val sourceCount: Int,
    val deduplicatedSourceCount: Int,
    val createdAt: Instant = Clock.System.now(),
)
