package app.host.skill

import app.host.createLocalAgent
import app.host.get
import app.host.hostApp
import app.host.human
import app.host.items
import app.host.json
import app.host.postJson
import app.host.putJson
import app.host.text
import app.host.unique
import app.host.withFakeOllama
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SkillFlowTest {
    @Test
    fun `a skill evaluated, published and assigned reaches the agent's prompt, and its proposals are approved or rejected`() = withFakeOllama { endpoint ->
        hostApp(human(listOf(unique("tenant")))) {
            val agentId = client.createLocalAgent(endpoint, "Writer")
            // The skill test runs on the agent's own primary model, which is the fake endpoint.
            val modelId = client.get("/api/agents/$agentId").json()["models"]["primaryModelId"].text

            val skillId = client.postJson(
                "/api/skills",
                """{"idempotencyKey":"${unique("k")}","name":"${unique("Release notes")}","purpose":"Summarise merged changes","category":"DOCUMENTATION"}""",
            ).json()["skillId"].text
            // Made unique so the containment checks on the response and prompt can only match this
            // test's text.
            val rule = unique("Always list breaking changes first")
            val draft = client.putJson(
                "/api/skills/$skillId/draft",
                """{"idempotencyKey":"${unique("k")}","draft":{"version":"1.0.0","instructions":"$rule",
                   "evaluationScenarios":[{"name":"echo","input":"merged PR 42","expectedResult":"PR 42"}]}}""",
            )
            assertEquals(HttpStatusCode.OK, draft.status, draft.json().toString())
            val versionId = draft.json()["draftVersionId"].text

            // The model sees the skill's instructions: the loopback model echoes what it was sent.
            val tested = client.postJson("/api/skills/test", """{"skillId":"$skillId","input":"merged PR 7","idempotencyKey":"${unique("k")}","modelId":"$modelId"}""").json()
            // The success flag is compared as its text form "true".
            assertTrue(rule in tested["responsePreview"].text && tested["success"].text == "true", tested.toString())

            val submitted = client.postJson("/api/skills/$skillId/submit-review", """{"versionId":"$versionId","idempotencyKey":"${unique("k")}"}""")
            assertEquals("true", submitted.json()["ok"].text, submitted.json().toString())
            // Submitted for review but not yet evaluated, so publication is refused with 409.
            val early = client.postJson("/api/skills/$skillId/publish", """{"versionId":"$versionId","idempotencyKey":"${unique("k")}"}""")
            assertEquals(HttpStatusCode.Conflict, early.status, "publication without a passing evaluation")
            val evaluated = client.postJson("/api/skills/evaluate", """{"skillVersionId":"$versionId","agentId":"$agentId","idempotencyKey":"${unique("k")}"}""")
            // The single "echo" scenario passes because the loopback model echoes "merged PR 42",
            // which contains the expected "PR 42". That gives 1 passed and 0 failed.
            assertEquals("1" to "0", evaluated.json().let { it["passedCount"].text to it["failedCount"].text }, evaluated.json().toString())
            val published = client.postJson("/api/skills/$skillId/publish", """{"versionId":"$versionId","idempotencyKey":"${unique("k")}"}""")
            assertEquals(HttpStatusCode.OK, published.status, published.json().toString())
            assertEquals("PUBLISHED", client.get("/api/skills/$skillId").json()["status"].text)

            val assigned = client.postJson("/api/skills/assignments", """{"idempotencyKey":"${unique("k")}","agentId":"$agentId","skillVersionId":"$versionId"}""")
            assertEquals(HttpStatusCode.OK, assigned.status, assigned.json().toString())
            assertEquals(skillId, client.get("/api/skills/agents/$agentId/assignments").json().items.single()["skillId"].text)
            // The preview must select the assigned version for this instruction and carry its rule
            // into the prompt text.
            val preview = client.get("/api/skills/resolution-preview") { parameter("agentId", agentId); parameter("instruction", "Draft the notes") }.json()
            assertEquals(versionId, preview["selected"].items.single()["skillVersionId"].text)
            assertTrue(rule in preview["prompt"].text, preview["prompt"].text)

            // An approved proposal becomes the skill's next version, in review; a rejected one is closed.
            val better = unique("List breaking changes first, then fixes")
            val proposal = client.postJson("/api/skills/improvement/proposals", """{"skillId":"$skillId","proposedChanges":"$better","reason":"Fixes were missing","expectedImprovement":"Complete notes"}""")
            assertEquals(HttpStatusCode.OK, proposal.status, proposal.json().toString())
            val proposalId = proposal.json()["proposalId"].text
            val approved = client.postJson("/api/skills/improvement/proposals/$proposalId/approve", """{"proposalId":"$proposalId","idempotencyKey":"${unique("k")}"}""").json()
            assertEquals("APPROVED", approved["state"].text, approved.toString())
            val next = client.get("/api/skills/$skillId/versions/${approved["approvedVersionId"].text}").json()
            // Approval writes a new version with the patch number bumped: 1.0.0 becomes 1.0.1, in
            // review, with the proposed text as its instructions.
            assertEquals(listOf("1.0.1", "IN_REVIEW", better), listOf(next["version"].text, next["lifecycle"].text, next["instructions"].text))

            val other = client.postJson("/api/skills/improvement/proposals", """{"skillId":"$skillId","proposedChanges":"Drop the list","reason":"Shorter","expectedImprovement":"Brevity"}""").json()["proposalId"].text
            // Rejection takes only a reason in the body, with no idempotency key.
            val rejected = client.postJson("/api/skills/improvement/proposals/$other/reject", """{"reason":"Loses information"}""")
            assertEquals("true", rejected.json()["ok"].text, rejected.json().toString())
            // Both proposals stay listed, each with its final state.
            val states = client.get("/api/skills/$skillId/improvement/proposals").json().items.associate { it["id"].text to it["state"].text }
            assertEquals(mapOf(proposalId to "APPROVED", other to "REJECTED"), states)
        }
    }
}
