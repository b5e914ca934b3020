/*
 * Serializable record of one piece of brand content: its type, title, optional channel, lifecycle
 * and accessibility state, product maturity, claim and approval references, version and
 * supersededBy reference.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * New items default to DRAFT, NOT_REVIEWED, version 1, no supersededBy and empty reference lists;
 * maturityState and createdAt have no default and must always be given.
 */
@Serializable
data class ContentItem(
    val contentId: String,
    val contentType: ContentType,
    val title: String,
    val channel: String? = null,
    val lifecycleState: ContentLifecycleState = ContentLifecycleState.DRAFT,
    val accessibilityStatus: AccessibilityStatus = AccessibilityStatus.NOT_REVIEWED,
    val maturityState: ProductMaturityState,
    val claimRefs: List<String> = emptyList(),
    val approvalRefs: List<String> = emptyList(),
    val version: Int = 1,
    val supersededBy: String? = null,
    val createdAt: Instant,
) {
    @Serializable
    enum class ContentType { WEBSITE_PAGE, BLOG_POST, SOCIAL_POST, EMAIL, DOCUMENT, PRESENTATION, VIDEO, IMAGE }

    @Serializable
    enum class AccessibilityStatus { NOT_REVIEWED, COMPLIANT, NEEDS_CORRECTION }
}
