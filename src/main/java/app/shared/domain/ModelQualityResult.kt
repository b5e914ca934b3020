/*
 * Serializable quality verdict for one model invocation, encoded by name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ModelQualityResult { PASSED, FAILED, DEGRADED, NOT_EVALUATED }
