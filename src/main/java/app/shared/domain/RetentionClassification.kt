/*
 * Retention decisions for a record, from keeping it through review and archive to deletion on
 * expiry.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RetentionClassification { RETAIN, REVIEW_REQUIRED, ARCHIVE, DELETE_ON_EXPIRY }
