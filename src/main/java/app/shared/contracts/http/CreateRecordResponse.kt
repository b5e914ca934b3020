/*
 * Response returning the id of the created record.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateRecordResponse(val id: String)
