/*
 * Lists the three kinds of governance change; kotlinx serialization encodes each constant by its
 * name.
 */
package app.host.security

import kotlinx.serialization.Serializable

@Serializable
enum class GovernanceChangeKind {
    ROLE,
    AUTONOMY,
    MANDATE,
}
