/*
 * Retention lifecycle of a record: active, superseded, or archived.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class RetentionStatus { ACTIVE, SUPERSEDED, ARCHIVED }
