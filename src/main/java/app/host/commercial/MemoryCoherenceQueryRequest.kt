/*
 * A kotlinx.serialization request body that carries a single query string.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class MemoryCoherenceQueryRequest(val query: String)
