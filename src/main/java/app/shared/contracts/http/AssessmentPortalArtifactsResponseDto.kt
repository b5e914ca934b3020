/*
 * Wraps the list of portal artifacts returned as one response.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentPortalArtifactsResponseDto(val artifacts: List<AssessmentPortalArtifactDto>)
