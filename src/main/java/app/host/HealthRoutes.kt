package app.host

import app.shared.contracts.http.HealthResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

import kotlinx.datetime.Clock

/**
 * Liveness reply always answers "ok" with no checks, so it succeeds whenever the route is
 * reachable.
 */
fun Routing.healthRoutes() {
    get("/api/health") {
        call.respond(
            HealthResponse(
                status = "ok",
                appVersion = ColterVersion.VERSION,
                sessionId = HostRuntime.sessionId,
                timestamp = Clock.System.now(),
            ),
        )
    }

    // Readiness is true once the host process is alive. It does NOT require durable-storage
    // readiness; the deep check below covers that.
    get("/api/ready") {
        val ready = HostRuntime.isReady()
        // Status is set before respond so load balancers see 503 while not ready; the body still
        // reports the flag.
        call.response.status(if (ready) HttpStatusCode.OK else HttpStatusCode.ServiceUnavailable)
        call.respond(mapOf("ready" to ready))
    }

    // Deep readiness for operators: process alive + storage gate + DB answering a query.
    // It reveals nothing sensitive (booleans only).
    get("/api/ready/deep") {
        val alive = HostRuntime.isReady()
        val storage = HostRuntime.isDurableStorageReady()
        // Any exception from the connection or query counts as the database not answering, never
        // as an error response.
        val dbOk = runCatching {
            HostRuntime.database.withConnection { conn ->
                conn.createStatement().use { st -> st.executeQuery("SELECT 1").use { it.next() } }
            }
        }.getOrDefault(false)
        // Deep readiness needs all three checks; each flag is returned separately so operators can
        // see which one failed.
        val ready = alive && storage && dbOk
        call.response.status(if (ready) HttpStatusCode.OK else HttpStatusCode.ServiceUnavailable)
        call.respond(
            mapOf("ready" to ready, "processAlive" to alive, "durableStorageReady" to storage, "databaseReady" to dbOk),
        )
    }
}
