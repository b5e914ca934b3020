/*
 * Serializable scope that pairs two boolean conditions with a free-text descriptor.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class AuthorityScope(
    val independentExternalCompanies: Boolean,
    val noSocietalHarmOrDefiance: Boolean,
    val descriptor: String,
)
