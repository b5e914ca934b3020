package app.host

import app.shared.contracts.http.HealthResponse
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

// Mounts the health routes alone: Application.module() (HostApplication.kt) has not joined the build yet.
class HealthRoutesTest {
    @Test
    fun `GET api health answers ok with this host's session`() = testApplication {
        application {
            install(ContentNegotiation) { json() }
            routing { healthRoutes() }
        }
        val response = client.get("/api/health")
        assertEquals(HttpStatusCode.OK, response.status)
        val health = Json.decodeFromString(HealthResponse.serializer(), response.bodyAsText())
        assertEquals("ok" to HostRuntime.sessionId, health.status to health.sessionId)
    }
}
