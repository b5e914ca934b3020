package app.host.security

import app.host.persistence.HostedConnectionRecoveryInProgressException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond

/**
 * Timing of the stages that admit a customer request, reported as `Server-Timing` entries so a
 * slow sign-in can be traced without logging tokens or identities.
 */
object CustomerAccessDiagnostics {
    enum class Stage(val metric: String) {
        TOKEN_VALIDATION("auth-token"),
        SECURITY_AUDIT("auth-audit"),
    }

    private const val SLOW_STAGE_MILLIS = 2_000L

    suspend fun <T> measure(call: ApplicationCall, stage: Stage, block: suspend () -> T): T {
        val started = System.nanoTime()
        try {
            return block()
        } finally {
            // For example, 2,345,600,000 ns becomes 2345.6 ms, reported as
            // "auth-token;dur=2345.6".
            val millis = (System.nanoTime() - started) / 1_000_000.0
            // If adding the header fails, that must not replace the block's result or exception.
            runCatching { call.response.headers.append("Server-Timing", "${stage.metric};dur=${"%.1f".format(millis)}") }
            if (millis >= SLOW_STAGE_MILLIS) {
                System.err.println("Customer access stage slow: stage=${stage.name}, durationMs=${millis.toLong()}")
            }
        }
    }

    /** Hosted storage is reconnecting: the caller is told to retry rather than shown a failure. */
    suspend fun storageStarting(call: ApplicationCall, cause: HostedConnectionRecoveryInProgressException) {
        System.err.println("Customer access deferred: hosted storage recovering (${cause.sqlState})")
        // Five seconds, matching the wait the message tells the caller.
        call.response.header(HttpHeaders.RetryAfter, "5")
        call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("STORAGE_STARTING", "Colter storage is starting; retry in a few seconds"),
        )
    }
}
