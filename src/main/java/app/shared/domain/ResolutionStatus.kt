/*
 * Two resolution states; kotlinx.serialization writes each constant by its name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ResolutionStatus { OPEN, RESOLVED }
