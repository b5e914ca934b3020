/*
 * Exercises the context, compaction and mental-thinking permission routes through hostApp, mostly
 * with its default caller. Context tests assemble a manifest for a fresh run id and read its usage
 * back, or show that a foreign workspace is refused. Compaction tests follow a request from
 * COLLECTING to CANCELLED, and validate a record completed straight through
 * HostRuntime.compactionService. Permission tests grant over HTTP, then check the result through
 * HostRuntime.permissionService or the listing route.
 */
package app.host.mentalthinking

import app.host.HostRuntime
import app.host.get
import app.host.hostApp
import app.host.human
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import app.shared.contracts.http.CompactionRecordDto
import app.shared.contracts.http.CompactionStateDto
import app.shared.contracts.http.CompactionTargetTypeDto
import app.shared.contracts.http.CompactionValidationStatusDto
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.Clock

class MentalThinkingAndContextRoutesTest {
    @Test
    fun `an assembled context manifest is what the run's usage reports`() = hostApp {
        val run = unique("run")
        // A fresh run id keeps this manifest apart from runs assembled by other tests.
        val assembled = client.postJson("/api/context/assemble", """{"agentRunId":"$run","modelId":"model-a"}""")
        assertEquals(HttpStatusCode.OK, assembled.status)
        val manifest = assembled.json()["manifest"]
        assertEquals(run to "LOCAL_AND_CLOUD", manifest["agentRunId"].text to manifest["privacyDecision"].text)
        // Usage is looked up by run id alone, so the model id it reports must come from the
        // manifest assembled above.
        val usage = client.get("/api/context/usage?agentRunId=$run").json()
        assertEquals(listOf("model-a", "32000", "4096"), listOf(usage["modelId"].text, usage["contextCapacity"].text, usage["reservedOutputTokens"].text))
    }

    @Test
    fun `a caller cannot assemble context from a workspace outside their tenants`() = hostApp(human(listOf(unique("tenant")))) {
        // The workspace id is freshly made and so belongs to none of the caller's tenants, which
        // the route refuses with 403 and WORKSPACE_NOT_TENANT_OWNED.
        val refused = client.postJson("/api/context/assemble?workspaceId=${unique("ws")}", """{"agentRunId":"${unique("run")}"}""")
        assertEquals(HttpStatusCode.Forbidden to "WORKSPACE_NOT_TENANT_OWNED", refused.status to refused.json()["code"].text)
    }

    @Test
    fun `an automatic compaction request is collecting until cancelled`() = hostApp {
        val target = unique("conv")
        // manual false marks the request as automatic, which the stored record shows as
        // COLLECTING.
        val requested = client.postJson("/api/compaction/request", """{"targetType":"CONVERSATION","targetId":"$target","manual":false}""").json()
        val query = "/api/compaction/request?targetType=CONVERSATION&targetId=$target"
        val stored = client.get(query).json()
        // The GET by target returns the same request the POST created, matched on its id.
        assertEquals(requested["requestId"].text to "COLLECTING", stored["id"].text to stored["state"].text)
        // Cancelling takes an empty JSON body; the state is then read again through the same
        // target query.
        client.postJson("/api/compaction/${stored["id"].text}/cancel", "{}")
        assertEquals("CANCELLED", client.get(query).json()["state"].text)
    }

    @Test
    fun `a completed compaction is validated by its own id`() = hostApp {
        val target = unique("conv")
        // The target gets an automatic request first, as in the test above, before a completed
        // record is written for it.
        client.postJson("/api/compaction/request", """{"targetType":"CONVERSATION","targetId":"$target","manual":false}""")
        val now = Clock.System.now()
        val record = CompactionRecordDto(
            id = unique("comp"), targetType = CompactionTargetTypeDto.CONVERSATION, targetId = target, sourceScopeStart = now,
            sourceScopeEnd = now, structuredSummary = "Agreed the beta scope", model = "model-a", policyVersion = "v1.0", createdAt = now,
            inputTokenEstimate = 100, outputTokenCount = 20, validationStatus = CompactionValidationStatusDto.PASSED, contentHash = "h",
            state = CompactionStateDto.COMPLETED,
        )
        // The record is completed through the service directly, so validation works on exactly the
        // fields built here.
        HostRuntime.compactionService.completeCompaction(record)
        val validated = client.postJson("/api/compaction/${record.id}/validate", "{}").json()
        // Validation is addressed by the compaction's own id and echoes that id with the PASSED
        // status.
        assertEquals(record.id to "PASSED", validated["compactionId"].text to validated["status"].text)
    }

    @Test
    fun `a grant restricted to one record allows writing that record only`() = hostApp {
        val agent = unique("agent")
        client.postJson("/api/mental-thinking/permissions/grant", """{"agentId":"$agent","capability":"SHARED_READ_WRITE","restrictedRecordIds":["rec-a"]}""")
        val permissions = HostRuntime.permissionService
        // The grant names only rec-a, so writing rec-b is denied even though the capability is
        // shared read-write; the second argument is passed as null.
        assertEquals(listOf(true, false), listOf("rec-a", "rec-b").map { permissions.canWrite(agent, null, recordId = it) })
    }

    @Test
    fun `a workspace grant is listed for its agent until revoked`() = hostApp {
        val agent = unique("agent")
        val granted = client.postJson("/api/mental-thinking/permissions/grant", """{"agentId":"$agent","capability":"WORKSPACE_READ_WRITE","workspaceId":"ws-1"}""")
        // With hostApp's default caller the grant is attributed to user-local.
        assertEquals(HttpStatusCode.OK to "user-local", granted.status to granted.json()["grantedBy"].text)
        val listed = client.get("/api/mental-thinking/permissions?agentId=$agent").json().items.single()
        assertEquals("WORKSPACE_READ_WRITE" to "ws-1", listed["capability"].text to listed["workspaceId"].text)
        // Revoking by agent and workspace removes the only grant, so the listing comes back empty.
        client.postJson("/api/mental-thinking/permissions/revoke", """{"agentId":"$agent","workspaceId":"ws-1"}""")
        assertTrue(client.get("/api/mental-thinking/permissions?agentId=$agent").json().items.isEmpty())
    }
}
