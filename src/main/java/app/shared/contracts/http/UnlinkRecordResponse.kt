/*
 * Lists the ids of the links the unlink deactivated.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class UnlinkRecordResponse(val deactivatedLinkIds: List<String>)
