package app.shared.domain

import kotlinx.serialization.Serializable

/** Risk class an executive operating mode is checked against: INTERNAL is advisory work. */
@Serializable
enum class ActionClass { INTERNAL, EXTERNAL_MUTATION, CONSEQUENTIAL }
