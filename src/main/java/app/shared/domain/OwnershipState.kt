/*
 * Serializable ownership state; renaming a constant changes its encoded form.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OwnershipState { CANONICAL, UNOWNED, DISPUTED }
