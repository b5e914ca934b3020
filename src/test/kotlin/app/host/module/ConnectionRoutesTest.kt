/*
 * Tests module connections in three ways. Creation over a never-stored secret is rejected and
 * leaves the list unchanged, and an OAuth start asks the provider for the scopes requested. The
 * Google Drive auth adapter keeps one account id across code exchange and credential probe. The
 * first two tests go through hostApp and HostRuntime.connectionService. The third calls the
 * adapter directly over a fake HttpExecutor inside runBlocking, and scopeOf pulls the scope
 * parameter out of an authorization URL.
 */
package app.host.module

import app.host.HostRuntime
import app.host.createPaidModule
import app.host.get
import app.host.hostApp
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import app.host.module.auth.GoogleDriveProviderAuthAdapter
import app.host.module.auth.GoogleOAuthSupport
import app.host.module.auth.HttpExecutor
import app.host.module.auth.HttpResponseResult
import app.host.module.auth.TrustedEndpoint
import app.shared.contracts.http.StartOAuthAuthorizationRequest
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class ConnectionRoutesTest {
    @Test
    fun `a connection over a secret that was never stored is not created`() = hostApp {
        // The test first confirms it runs against the LOCAL_DEV control plane.
        val info = client.get("/api/modules/connections/control-plane").json()
        assertEquals("LOCAL_DEV", info["mode"].text)
        val tenantId = client.get("/api/modules/tenants/default").json()["id"].text
        val moduleId = client.createPaidModule("read_invoices")
        // The count before the attempt is compared with the count after, so any stored connection
        // would show up.
        val before = client.get("/api/modules/connections?tenantId=$tenantId").json().items.size

        // The secretRef is freshly made and was never stored, so the create call must fail.
        val created = client.postJson(
            "/api/modules/connections/create",
            """{"idempotencyKey":"${unique("k")}","tenantId":"$tenantId","moduleId":"$moduleId","providerIdentity":"ledger","secretRef":"${unique("missing")}"}""",
        )
        assertNotEquals(HttpStatusCode.OK, created.status)
        assertEquals(before, client.get("/api/modules/connections?tenantId=$tenantId").json().items.size)
        // An unknown connection id gives 404 with the NOT_FOUND code.
        val unknown = client.get("/api/modules/connections/${unique("conn")}?tenantId=$tenantId")
        assertEquals(HttpStatusCode.NotFound to "NOT_FOUND", unknown.status to unknown.json()["code"].text)
    }

    @Test
    fun `re-authorizing a connection asks the provider for the requested scopes`() = hostApp {
        val tenantId = client.get("/api/modules/tenants/default").json()["id"].text
        // Registers a free OAuth module with one read capability so that an authorization flow can
        // be started for it.
        client.postJson(
            "/api/modules",
            """{"idempotencyKey":"${unique("k")}","key":"demo-crm","name":"Demo CRM","description":"Reference CRM","category":"CUSTOM",
               "provider":"demo","connectorType":"OAUTH","version":{"major":1,"minor":0,"patch":0},"commercial":{"entitlementMode":"FREE","billingMetric":"UNLIMITED"},
               "capabilities":[{"id":"","moduleId":"","key":"demo.records.read","name":"Read records","write":false}]}""",
        )
        // The module id is read back from the list by its key, since the create response is not
        // used.
        val moduleId = client.get("/api/modules").json().items.single { it["key"].text == "demo-crm" }["id"].text
        val first = client.postJson("/api/modules/connections/oauth/start", """{"tenantId":"$tenantId","moduleId":"$moduleId","providerIdentity":"demo"}""").json()
        // The first start requests no scopes of its own and asks for read write.
        assertEquals("read write", scopeOf(first["authorizationUrl"].text))

        // Re-authorizing the connection from the first start with only read narrows the scope in
        // the new URL to read.
        val again = HostRuntime.connectionService.startOAuthAuthorization(
            StartOAuthAuthorizationRequest(tenantId, first["connectionId"].text, unique("k"), listOf("read")),
            redirectUri = "http://127.0.0.1:0/callback",
        )
        assertEquals("read", scopeOf(again.authorizationUrl))
    }

    @Test
    fun `a Drive credential probed after its code exchange keeps the exchange's account id`() = runBlocking {
        // The fake answers GETs to the userinfo host with a subject and email, and every other GET
        // with a Drive user; form posts return a token, and JSON posts and puts return 404.
        val google = object : HttpExecutor {
            override suspend fun get(endpoint: TrustedEndpoint, headers: Map<String, String>) =
                if (endpoint.expectedHost == GoogleOAuthSupport.USERINFO_HOST) HttpResponseResult(200, """{"sub":"1057","email":"olive@example.test"}""")
                else HttpResponseResult(200, """{"user":{"displayName":"Olive Owner","emailAddress":"olive@example.test"}}""")
            override suspend fun postForm(endpoint: TrustedEndpoint, body: Map<String, String>, headers: Map<String, String>) =
                HttpResponseResult(200, """{"access_token":"access-1","expires_in":3600,"scope":"openid email"}""")
            override suspend fun postJson(endpoint: TrustedEndpoint, body: String, headers: Map<String, String>) = HttpResponseResult(404, "")
            override suspend fun putJson(endpoint: TrustedEndpoint, body: String, headers: Map<String, String>) = HttpResponseResult(404, "")
        }
        val adapter = GoogleDriveProviderAuthAdapter(google, "client-1", "")
        // The expected id google:1057 carries the userinfo subject, so both the exchange and the
        // probe must take the account from userinfo rather than from the Drive user's email.
        val exchanged = adapter.exchangeAuthorizationCode("code-1", "http://127.0.0.1:0/callback", "verifier-1", null)
        // The probe works only from the credential blob the exchange returned.
        val probe = adapter.validateCredential(exchanged.credentialBlob)
        assertEquals(true, probe.authenticated)
        assertEquals("google:1057" to "google:1057", exchanged.accountIdentity?.providerAccountId to probe.accountIdentity?.providerAccountId)
    }

    /**
     * Splits the raw query on & and each pair on its first =, then URL-decodes the scope value as
     * UTF-8 so encoded spaces read as spaces; returns null when there is no scope parameter.
     */
    private fun scopeOf(url: String): String? =
        URI(url).rawQuery.split('&').map { it.split('=', limit = 2) }.firstOrNull { it[0] == "scope" }?.let { URLDecoder.decode(it[1], Charsets.UTF_8) }
}
