/*
 * One result item as a map from field name to string value.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ResultItemDto(val fields: Map<String, String>)
