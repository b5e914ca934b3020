/*
 * Defines the fixed set of handoff states, serializable with kotlinx.serialization.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Constants serialize by name, so renaming one changes the encoded value.
 */
@Serializable
enum class OrionHandoffStatus { DELIVERED, ACKNOWLEDGED, APPLIED, ARCHIVED }
