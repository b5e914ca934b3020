/*
 * Serializable connector types: OAuth, API key, or local database.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectorTypeDto { OAUTH, API_KEY, LOCAL_DB }
