/*
 * Checks how provider creation validates endpoints, using a host app and JSON bodies built by
 * provider(). An endpoint at the cloud metadata address is refused with SSRF_REJECTED and leaves
 * no trace in the provider or model listings. A loopback endpoint is accepted and listed with its
 * classification and endpoint as sent.
 */
package app.host.provider

import app.host.get
import app.host.hostApp
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProviderRoutesTest {
    /**
     * Every body gets a fresh idempotency key, so two calls are never taken as repeats of one
     * request.
     */
    private fun provider(label: String, endpoint: String) =
        """{"idempotencyKey":"${unique("k")}","type":"OLLAMA","label":"$label","endpoint":"$endpoint","privacyClassification":"LOCAL_ONLY"}"""

    @Test
    fun `a provider aimed at the cloud metadata address is refused and never listed`() = hostApp {
        val label = unique("metadata")
        val refused = client.postJson("/api/providers", provider(label, "http://169.254.169.254/latest/meta-data/"))
        assertEquals(HttpStatusCode.BadRequest to "SSRF_REJECTED", refused.status to refused.json()["code"].text)
        // The label is unique per run, so finding none proves the refused provider was never
        // stored.
        assertTrue(client.get("/api/providers").json().items.none { it["label"].text == label })
        val models = client.get("/api/models")
        assertEquals(HttpStatusCode.OK, models.status)
        // The model list still answers 200, and no model from the refused label shows up in it.
        assertTrue(models.json().items.none { it["providerLabel"].text == label })
    }

    @Test
    fun `a local provider on loopback is stored local-only and listed`() = hostApp {
        val label = unique("ollama")
        val created = client.postJson("/api/providers", provider(label, "http://127.0.0.1:9"))
        assertEquals(HttpStatusCode.OK, created.status)
        val listed = client.get("/api/providers").json().items.single { it["label"].text == label }
        // The endpoint is stored and returned exactly as posted, with the LOCAL_ONLY
        // classification kept.
        assertEquals("LOCAL_ONLY" to "http://127.0.0.1:9", listed["privacyClassification"].text to listed["endpoint"].text)
    }
}
