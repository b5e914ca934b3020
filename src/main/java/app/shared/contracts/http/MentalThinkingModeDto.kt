/*
 * Record access mode, READ_ONLY or READ_WRITE, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class MentalThinkingModeDto { READ_ONLY, READ_WRITE }
