package app.host.commercial

import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint

/** [HttpExecutor] that can also send HTTP DELETE requests. */
interface AgentStoreDeleteHttpExecutor : HttpExecutor {
    /**
     * Same endpoint type as the other calls; extra headers default to none.
     */
    suspend fun delete(
        endpoint: TrustedEndpoint,
        extraHeaders: Map<String, String> = emptyMap(),
    ): HttpResponseResult
}
