/*
 * Overall status of a rich data result, ranging from available to denied or invalid.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RichDataResultStatus { AVAILABLE, PARTIAL, STALE, EMPTY, HELD, MISSING, DENIED, INVALID }
