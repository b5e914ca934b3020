/*
 * Holds a Facebook page and Instagram account link, its granted permissions and verification flags
 * as one kotlinx-serializable value; every field has a default, so partial input still decodes.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * When input omits them, both flags decode as false, permissions as empty and expiry as null.
 */
@Serializable
data class MetaConnectRequest(
    val facebookPageId: String = "acmebrand-facebook-page-unconfigured",
    val facebookPageName: String = "ACMEBRAND",
    val facebookPageUrl: String = "https://www.facebook.com/acmebrandhq",
    val instagramAccountId: String = "acmebrand-instagram-business-unconfigured",
    val instagramHandle: String = "@acmebrandhq",
    val instagramProfileUrl: String = "https://www.instagram.com/acmebrandhq/",
    val grantedPermissions: List<String> = emptyList(),
    val pageAdminVerified: Boolean = false,
    val instagramAccountLinked: Boolean = false,
    val tokenExpiresAt: String? = null
)
