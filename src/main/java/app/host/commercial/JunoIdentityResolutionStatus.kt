/*
 * Records how firmly an identity was resolved; kotlinx serialization encodes each constant by its
 * declared name.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class JunoIdentityResolutionStatus {
    VERIFIED_LINKED_CRM,
    EVIDENCED_COMMUNITY_RECORD,
    UNVERIFIED_SOCIAL_HANDLE_ONLY,
    UNKNOWN_UNRESOLVED,
}
