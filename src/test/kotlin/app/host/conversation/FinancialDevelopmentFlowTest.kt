/*
 * Runs CALDER's financial development routes inside a test application with auth bypassed. The
 * bridge used is built over the host runtime's shared database and repositories.
 * PaidBusinessAuthority answers for a single business and allows every scope it is asked for. The
 * test shows the bridge refusing before an executive joins; after the join it prepares the demo
 * dataset, answers a runway decision, recalculates with costs raised 20 percent, and publishes a
 * cash-flow projection when a horizon is given. Each call sends the revision from the previous
 * reply as expectedRevision, so the calls depend on this order.
 */
package app.host.conversation

import app.host.HostRuntime
import app.host.TEST_AUTH_BYPASS
import app.host.TEST_DEVELOPMENT_FINANCIAL
import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountTenant
import app.host.commercial.CalderDevelopmentNativeBridge
import app.host.get
import app.host.items
import app.host.json
import app.host.module
import app.host.persistence.ExecutiveChatJoinRepository
import app.host.postJson
import app.host.text
import app.host.unique
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.CommercialAuthorizationEvaluateResponse
import app.shared.contracts.http.CommercialAuthorizationReasonCode
import app.shared.contracts.http.CommercialEnforcementMode
import app.shared.contracts.http.EntitlementGateDecision
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.ktor.util.AttributeKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonElement

/**
 * The single account id that every authority answer carries.
 */
private const val ACCOUNT = "account-synthetic"

class FinancialDevelopmentFlowTest {
    // The control plane's answer for an account that may bring executives into [business]: the
    // admission this test grants itself, echoed per request as the real authority must.
    private class PaidBusinessAuthority(private val business: String) : ExecutiveChatAuthority {
        private val tenant = AccountTenant(business, "BUSINESS", "Synthetic Ltd", "ACTIVE", "OWNER")

        /**
         * Only the one tenant built from the business id is listed.
         */
        override suspend fun businesses() = AccountAuthControlPlaneResult.Success(listOf(tenant))

        /**
         * Each requested scope yields an ALLOW evaluation and a granted entitlement decision, both
         * in active commercial enforcement, with the correlation id suffixed by that scope.
         */
        override suspend fun authorise(tenantId: String, scopes: List<String>, correlationId: String) =
            AccountAuthControlPlaneResult.Success(
                ExecutiveChatAuthority.Snapshot(
                    ACCOUNT, tenant,
                    scopes.map {
                        CommercialAuthorizationEvaluateResponse(
                            tenantId, ACCOUNT, "executive-chat-advice:$it", "$correlationId:$it", 1,
                            CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT, true, CommercialAuthorizationReasonCode.ALLOW,
                        )
                    },
                    scopes.map { EntitlementGateDecision(tenantId, ACCOUNT, it, "$correlationId:$it", true, enforcementMode = CommercialEnforcementMode.ACTIVE_COMMERCIAL_ENFORCEMENT) },
                ),
            )
    }

    // The figures of a turn's published table, by metric.
    private fun JsonElement.figures(): Map<String, String> {
        // Expects exactly one row. Each column's subject names the metric and its id keys the
        // row's cell, so the map goes from subject to that cell's value text.
        val cells = this["result"]["rows"].items.single()["cells"]
        return this["result"]["columns"].items.associate { it["subject"].text to cells[it["id"].text]["value"].text }
    }

    @Test
    fun `an admitted CALDER prepares the shipped ledger, answers a runway decision and recalculates it`() {
        // A unique business id keeps this tenant apart from others created against the shared
        // runtime.
        val business = unique("biz")
        val executives = ExecutiveChatService(
            HostRuntime.database, HostRuntime.conversationRepository, ExecutiveChatJoinRepository(HostRuntime.database),
            PaidBusinessAuthority(business),
        )
        // The bridge is given the same executive service the test later joins through, so that
        // join is what changes its answer from refusal to success.
        val bridge = CalderDevelopmentNativeBridge(
            HostRuntime.database, HostRuntime.conversationRepository, ExecutiveChatJoinRepository(HostRuntime.database),
            executives, HostRuntime.broadcaster, { HostRuntime.localUserId }, { false },
        )
        testApplication {
            application {
                attributes.put(AttributeKey<Boolean>(TEST_AUTH_BYPASS), true)
                attributes.put(AttributeKey<CalderDevelopmentNativeBridge>(TEST_DEVELOPMENT_FINANCIAL), bridge)
                module()
            }
            val id = client.postJson(
                "/api/conversations",
                """{"idempotencyKey":"${unique("k")}","type":"DIRECT","mode":"QUICK_CHAT"}""",
            ).json()["conversationId"].text
            val base = "/api/conversations/$id/financial-development"
            // Not admitted yet: the bridge refuses.
            val refused = client.postJson(base + "/context", """{"schemaVersion":1,"datasetId":"calder-finance-demo-v1","confirmedSyntheticData":true}""")
            assertEquals(HttpStatusCode.Forbidden, refused.status, refused.bodyAsText())

            // The join goes through the service directly rather than a route. The authority allows
            // every scope, so calder is admitted for this business.
            executives.join(id, BringExecutiveRequest("calder", business, unique("join")))
            val context = client.postJson(base + "/context", """{"schemaVersion":1,"datasetId":"calder-finance-demo-v1","confirmedSyntheticData":true}""")
            assertEquals(HttpStatusCode.OK, context.status, context.bodyAsText())
            // prepared is true only after the join; lastMessageSeq from this reply is the revision
            // the first decision must name.
            assertEquals("true", context.json()["prepared"].text)

            // The shipped ledger: cash 68400 GBP; two months of revenue 87000, direct costs 34800
            // and opex 63600, so net burn 5700 a month and runway 68400 / 5700 = 12 months.
            val decision = client.postJson(
                base + "/decision",
                """{"expectedRevision":${context.json()["lastMessageSeq"].text},"request":{"objective":"RUNWAY_BUFFER"}}""",
            )
            assertEquals(HttpStatusCode.OK, decision.status, decision.bodyAsText())
            // scenario-runway equals runway because a plain decision applies no change to the
            // baseline.
            assertEquals(
                mapOf("cash" to "68400", "net-monthly-burn" to "5700", "runway" to "12", "scenario-runway" to "12"),
                decision.json().figures(),
            )

            // Costs up 20 %: 136800 / (98400 x 1.2 - 87000) = 4.40 months; the baseline stays.
            val recalculated = client.postJson(
                base + "/recalculate",
                """{"expectedRevision":${decision.json()["revision"].text},"change":{"costMultiplier":"1.20"}}""",
            )
            assertEquals(HttpStatusCode.OK, recalculated.status, recalculated.bodyAsText())
            // 136800 / 31080 is about 4.40, reported as "4.4"; runway stays "12" because only the
            // scenario takes the change.
            assertEquals(listOf("12", "4.4"), recalculated.json().figures().let { listOf(it["runway"], it["scenario-runway"]) })

            // A decision with a horizon also publishes a cash-flow projection, which names its own dataset.
            val projected = client.postJson(
                base + "/decision",
                """{"expectedRevision":${recalculated.json()["revision"].text},"request":{"objective":"RUNWAY_BUFFER","projectionMonths":6}}""",
            )
            assertEquals(HttpStatusCode.OK, projected.status, projected.bodyAsText())
            val projection = projected.json()["cashFlowProjection"]
            // The projection's own dataset id must match the dataset id inside its message.
            assertEquals(projection["message"]["dataset"]["id"].text, projection["dataset"]["id"].text)
        }
    }
}
