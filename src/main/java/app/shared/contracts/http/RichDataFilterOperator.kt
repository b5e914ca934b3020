/*
 * Filter operators; IS_KNOWN and IS_UNKNOWN ignore the filter's value.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class RichDataFilterOperator { EQ, GT, GTE, LT, LTE, CONTAINS, IS_KNOWN, IS_UNKNOWN }
