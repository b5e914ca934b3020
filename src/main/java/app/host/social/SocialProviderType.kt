/*
 * Social platforms a post can target, serialisable through kotlinx.serialization.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
enum class SocialProviderType {
    LINKEDIN,
    X_TWITTER,
    YOUTUBE,
    INSTAGRAM,
    FACEBOOK,
    BLOG_NEWSLETTER
}
