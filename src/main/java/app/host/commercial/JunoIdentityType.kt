/*
 * Classifies an identity's kind, including an UNKNOWN constant; kotlinx serialization encodes each
 * constant by its declared name.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
enum class JunoIdentityType {
    PERSON,
    ORGANISATION,
    SOCIAL_IDENTITY,
    CUSTOMER,
    PROSPECT,
    PARTNER,
    ADVOCATE,
    COMMUNITY_MEMBER,
    UNKNOWN,
}
