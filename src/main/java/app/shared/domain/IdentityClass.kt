/*
 * Serializable enum of the three kinds of identity distinguished here.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class IdentityClass { LEGAL_ENTITY, BRAND_IDENTITY, EXECUTIVE_PERSONA }
