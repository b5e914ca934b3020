/*
 * Wraps the ContextManifestDto produced by a context assembly request.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssembleContextResponse(val manifest: ContextManifestDto)
