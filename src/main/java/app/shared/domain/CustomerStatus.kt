/*
 * Customer stages, from prospect and design partner to active, suspended, or churned.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class CustomerStatus { PROSPECT, DESIGN_PARTNER, ACTIVE, SUSPENDED, CHURNED }
