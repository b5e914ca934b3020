/*
 * Drives the model assignment routes end to end against a host app and a fake model server. A
 * provider is created and refreshed so it discovers exactly one model. That model becomes the
 * application default, and the provider then cannot be deleted. The default resists being replaced
 * by an unknown model id, is cleared, and then the provider deletion succeeds and its models are
 * no longer listed. Each mutating request carries its own idempotency key from unique.
 */
package app.host.provider

import app.host.get
import app.host.hostApp
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import app.host.withFakeOllama
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonNull

class ModelRoutesTest {
    @Test
    fun `a discovered model serves as application default and pins its provider until cleared`() {
        withFakeOllama { endpoint ->
            hostApp {
                // The creation response carries the new provider's id, which every later provider
                // path uses.
                val provider = client.postJson(
                    "/api/providers",
                    """{"idempotencyKey":"${unique("k")}","type":"OLLAMA","label":"${unique("local")}","endpoint":"$endpoint","privacyClassification":"LOCAL_ONLY"}""",
                ).json()["providerId"].text
                // Refresh asks the fake server for its models; the response lists them, and
                // single() fails unless exactly one was found.
                val refreshed = client.postJson("/api/providers/$provider/refresh", """{"idempotencyKey":"${unique("k")}"}""")
                assertEquals(HttpStatusCode.OK, refreshed.status)
                val modelId = refreshed.json().items.single()["id"].text

                val assigned = client.postJson("/api/model-assignments", """{"idempotencyKey":"${unique("k")}","level":"APPLICATION_DEFAULT","modelId":"$modelId"}""")
                assertEquals(HttpStatusCode.OK, assigned.status)
                // The GET reads back the current application default, proving the POST was stored
                // and not just acknowledged.
                assertEquals(modelId, client.get("/api/model-assignments").json()["modelId"].text)

                val unknown = client.postJson("/api/model-assignments", """{"idempotencyKey":"${unique("k")}","level":"APPLICATION_DEFAULT","modelId":"${unique("ghost")}"}""")
                // An id no provider discovered is refused as 400 with code VALIDATION.
                assertEquals(HttpStatusCode.BadRequest to "VALIDATION", unknown.status to unknown.json()["code"].text)
                // The failed request leaves the earlier assignment in place.
                assertEquals(modelId, client.get("/api/model-assignments").json()["modelId"].text)
                // The provider of the default model cannot be removed.
                val removal = """{"idempotencyKey":"${unique("k")}"}"""
                // DELETE carries a JSON body because the route needs an idempotency key even for
                // removal.
                val blocked = client.delete("/api/providers/$provider") { contentType(ContentType.Application.Json); setBody(removal) }
                // 409 with code ASSIGNED while the provider's model is still the application
                // default.
                assertEquals(HttpStatusCode.Conflict to "ASSIGNED", blocked.status to blocked.json()["code"].text)

                val cleared = client.delete("/api/model-assignments/application-default") {
                    contentType(ContentType.Application.Json); setBody("""{"idempotencyKey":"${unique("k")}"}""")
                }
                // Clearing answers 204 with no body.
                assertEquals(HttpStatusCode.NoContent, cleared.status)
                // After clearing, modelId is present but JSON null rather than missing.
                assertEquals(JsonNull, client.get("/api/model-assignments").json()["modelId"])
                // The replace changes the refused request's idempotency key, where it contains
                // "k-", so this removal is sent as a new request instead of a repeat of the
                // blocked one.
                val removed = client.delete("/api/providers/$provider") { contentType(ContentType.Application.Json); setBody(removal.replace("k-", "k2-")) }
                assertEquals(HttpStatusCode.OK, removed.status)
                // Removing the provider also drops its discovered model from the model list.
                assertTrue(client.get("/api/models").json().items.none { it["id"].text == modelId })
            }
        }
    }
}
