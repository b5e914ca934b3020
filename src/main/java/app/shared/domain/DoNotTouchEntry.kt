package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An asset discovery must not change without the named approvals. */
@Serializable
data class DoNotTouchEntry(
    val entryId: String,
    val entityRef: String,
    val owner: String,
    val reason: String,
    val risk: String,
    val currentAuthority: String,
    val affectedAssets: List<String>,
    val prohibitedChanges: List<String>,
    val requiredApprovals: List<String>,
    val expiryReviewOwner: String,
    val reviewDate: Instant? = null,
)
