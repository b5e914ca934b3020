/*
 * Four contradiction severities, declared in order from LOW up to CRITICAL.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ContradictionSeverity { LOW, MEDIUM, HIGH, CRITICAL }
