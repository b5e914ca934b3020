/*
 * Holds captured review source bytes with their path, purpose and an optional range.
 */
package app.host.delivery

data class DeliveryReviewCapturedSource(
    val path: String,
    val purpose: String,
    val bytes: ByteArray,
    val range: Pair<Int, Int>?)
