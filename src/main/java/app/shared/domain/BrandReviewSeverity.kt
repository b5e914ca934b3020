/*
 * Severity carried by each BrandReviewFinding, lowest first and BLOCKING last.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class BrandReviewSeverity { LOW, MEDIUM, HIGH, BLOCKING }
