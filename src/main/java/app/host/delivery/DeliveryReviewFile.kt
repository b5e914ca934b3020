/*
 * Serializable review record for one file: its byte count, SHA-256 hash, full-source flag and
 * context part count.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryReviewFile(
    val id: String,
    val path: String,
    val purpose: String,
    val bytes: Int,
    val sha256: String,
    val fullSourcePresented: Boolean,
    val contextParts: Int)
