/*
 * Publish modes that the state machine checks before scheduling or publishing.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
enum class SocialPublishMode {
    DRAFT_ONLY,
    APPROVAL_REQUIRED,
    AUTO_PUBLISH
}
