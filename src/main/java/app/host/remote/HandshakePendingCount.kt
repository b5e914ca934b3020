/*
 * Serializable wrapper for one integer pending count, with no range checks.
 */
package app.host.remote

import kotlinx.serialization.Serializable

@Serializable
data class HandshakePendingCount(val pending: Int)
