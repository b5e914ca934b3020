/*
 * Value modes for columns and cells: actual, forecast, what-if, target or unknown.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RichDataMode { ACTUAL, FORECAST, WHAT_IF, TARGET, UNKNOWN }
