/*
 * Three-level content safety outcome: compliant, review required, or blocked.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ContentSafetyStatus { COMPLIANT, REVIEW_REQUIRED, BLOCKED }
