/*
 * Operations a development turn records, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ExecutiveDevelopmentTurnOperation { ANALYZE, RECALCULATE, RESUME }
