/*
 * Where a correction's authority comes from, from source of truth to automated detection.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CorrectionSourceAuthority { SOURCE_OF_TRUTH, FOUNDER_APPROVED, EXECUTIVE_APPROVED, AUTOMATED_DETECTION }
