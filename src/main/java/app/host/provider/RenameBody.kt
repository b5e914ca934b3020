/*
 * Serializable body carrying a single display name, which may be null.
 */
package app.host.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class RenameBody(val displayName: String?)
