/*
 * Runs a whole session lifecycle against a real git repository in a temp directory, through the
 * host's HTTP routes and the HostRuntime services. It registers the repository, creates a session,
 * opens a worktree on the session branch, and takes scope claims. It then runs governed tools,
 * makes an approval-gated checkpoint and an automatic one, detects a stale heartbeat, and resolves
 * a claim conflict. Finally it releases a claim and cancels the session. Each step uses ids
 * produced by earlier steps, so the steps must keep their order.
 */
package app.host.session

import app.host.HostRuntime
import app.host.get
import app.host.hostApp
import app.host.human
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.HeartbeatKindDto
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import org.junit.jupiter.api.io.TempDir

class GitSessionFlowTest {
    @TempDir lateinit var dir: Path

    /**
     * Runs git in the given directory with stderr merged into stdout. On a non-zero exit it fails
     * with the command and its output; otherwise it returns the trimmed output.
     */
    private fun git(where: File, vararg args: String): String {
        val p = ProcessBuilder(listOf("git") + args).directory(where).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so the child process cannot stall on a
        // full output pipe.
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "git ${args.joinToString(" ")}: $out" }
        return out.trim()
    }

    @Test
    fun `a session's worktree is claimed, inspected by a governed tool, checkpointed, and its stale heartbeat detected`() =
        hostApp(principal = human(listOf("tenant-flow"))) {
            // toRealPath resolves symlinks in the temp path, so the path registered as
            // canonicalPath is already resolved.
            val repo = dir.toRealPath().resolve("app").toFile().apply { mkdirs() }
            // A worktree can only branch from an existing commit, so main gets one commit first,
            // and first keeps its sha.
            git(repo, "init", "-q", "-b", "main")
            git(repo, "config", "user.email", "flow@example.invalid")
            git(repo, "config", "user.name", "Flow")
            File(repo, "notes.txt").writeText("draft\n")
            git(repo, "add", "notes.txt")
            git(repo, "commit", "-q", "-m", "first")
            val first = git(repo, "rev-parse", "HEAD")

            val repositoryId = client.postJson("/api/repositories", """{"canonicalPath":"${repo.path}"}""").json()["id"].text
            // The session is created through the service directly, and the cast fails the test
            // unless the result is Ok.
            val session = (HostRuntime.sessionService.create(null, null, "agent-flow", repositoryId, "session/flow", null, "Edit notes")
                as SessionService.Result.Ok).value
            assertEquals("CREATED", client.get("/api/sessions/${session.id}").json()["status"].text)

            val created = client.postJson(
                "/api/worktrees",
                """{"repositoryId":"$repositoryId","branch":"session/flow","sessionId":"${session.id}","agentRunId":"run-a"}""",
            )
            assertEquals(HttpStatusCode.OK, created.status, created.bodyAsText())
            val worktreeId = created.json()["worktreeId"].text
            val worktree = File(created.json()["canonicalPath"].text)
            // The new worktree is checked out on the session's branch, session/flow.
            assertEquals("session/flow", git(worktree, "branch", "--show-current"))
            assertEquals(worktreeId, client.get("/api/sessions/${session.id}/worktrees").json().items.single()["id"].text)

            // A writer claim on the worktree's source; an overlapping writer from another run is stored as conflicted.
            val claim = client.postJson(
                "/api/scope-claims/acquire",
                """{"agentRunId":"run-a","sessionId":"${session.id}","worktreeId":"$worktreeId","claimType":"DIRECTORY","claimMode":"EXCLUSIVE_WRITE","canonicalPath":"${worktree.path}"}""",
            ).json()
            assertEquals("ACTIVE", claim["status"].text)
            val rival = client.postJson(
                "/api/scope-claims/acquire",
                """{"agentRunId":"run-b","sessionId":"${session.id}","worktreeId":"$worktreeId","claimType":"FILE","claimMode":"EXCLUSIVE_WRITE","canonicalPath":"${worktree.path}/notes.txt"}""",
            ).json()
            // The FILE claim by run-b lies inside the DIRECTORY that run-a already holds for
            // writing. It is stored as CONFLICTED and points at run-a's claim, and both claims are
            // listed.
            assertEquals("CONFLICTED" to claim["claimId"].text, rival["status"].text to rival["conflictingClaimId"].text)
            assertEquals(2, client.get("/api/worktrees/$worktreeId/claims").json().items.size)

            // The built-in tool envelopes are registered: a read-only tool runs, a writing tool waits for approval.
            val status = client.postJson(
                "/api/tools/execute",
                """{"toolId":"tool.git.status","agentRunId":"run-a","sessionId":"${session.id}","worktreeId":"$worktreeId","inputs":[{"name":"args","valueJson":"\"--porcelain\""}]}""",
            )
            assertEquals(HttpStatusCode.OK, status.status, status.bodyAsText())
            // The read-only status tool starts RUNNING at once. The commit tool below is held in
            // AWAITING_APPROVAL, and both executions are recorded for the session.
            assertEquals("RUNNING", status.json()["state"].text)
            val commitTool = client.postJson(
                "/api/tools/execute",
                """{"toolId":"tool.git.commit","agentRunId":"run-a","sessionId":"${session.id}","worktreeId":"$worktreeId","inputs":[{"name":"message","valueJson":"\"edit\""}]}""",
            )
            assertEquals("AWAITING_APPROVAL", commitTool.json()["state"].text, commitTool.bodyAsText())
            assertEquals(2, client.get("/api/tools/sessions/${session.id}/executions").json().items.size)

            // An approval-gated checkpoint: the local user asks, the signed-in human decides.
            val events = mutableListOf<EventEnvelope>()
            // use closes the listener once the request returns, so events holds only what the
            // checkpoint request broadcast.
            val asked = HostRuntime.broadcaster.addListener { events += it }.use {
                client.postJson(
                    "/api/commit-checkpoints",
                    """{"sessionId":"${session.id}","reason":"Checkpoint notes","policy":"REQUIRE_USER_APPROVAL"}""",
                )
            }
            assertEquals(HttpStatusCode.OK, asked.status, asked.bodyAsText())
            // Asking for approval is announced as a request; nothing is approved yet.
            assertEquals(EventType.COMMIT_CHECKPOINT_REQUESTED, events.single { it.payload is EventPayload.CommitApprovalRequired }.type)
            val checkpointId = asked.json()["checkpoint"].text
            // The approval is found among the open ones by its target, the checkpoint id. It is
            // decided by the human principal that hostApp signs in with.
            val approval = client.get("/api/approvals/open").json().items.single { it["targetId"].text == checkpointId }
            val decided = client.postJson("/api/approvals/${approval["id"].text}/decide", """{"decision":"approve"}""")
            assertEquals("APPROVED", decided.json()["state"].text, decided.bodyAsText())
            val head = client.get("/api/commit-checkpoints/$checkpointId").json()
            // headBefore holds the worktree HEAD at the time of asking, which is still the first
            // commit.
            assertEquals(first, head["headBefore"].text)
            // Once approved, the checkpoint commits what is staged in the session's worktree.
            File(worktree, "notes.txt").writeText("approved\n")
            // The change is staged only after approval. complete-approved then commits it, and the
            // returned sha must be the worktree's new HEAD.
            git(worktree, "add", "notes.txt")
            val completed = client.post("/api/commit-checkpoints/$checkpointId/complete-approved?approvalId=${approval["id"].text}")
            assertEquals(HttpStatusCode.OK, completed.status, completed.bodyAsText())
            assertEquals(git(worktree, "rev-parse", "HEAD"), completed.json()["commitSha"].text)

            // An automatic checkpoint commits what is staged in the session's worktree.
            File(worktree, "notes.txt").writeText("final\n")
            git(worktree, "add", "notes.txt")
            // AUTO_AFTER_VALIDATION commits the staged change at once, with no approval step.
            val auto = client.postJson(
                "/api/commit-checkpoints",
                """{"sessionId":"${session.id}","reason":"Final notes","policy":"AUTO_AFTER_VALIDATION"}""",
            )
            assertEquals(HttpStatusCode.OK, auto.status, auto.bodyAsText())
            assertEquals(git(worktree, "rev-parse", "HEAD"), auto.json()["commitSha"].text)
            // main in the source repository still points at first, so both checkpoint commits
            // landed only on the session branch.
            assertEquals(first, git(repo, "rev-parse", "main"))
            assertEquals(2, client.get("/api/commit-checkpoints/sessions/${session.id}").json().items.size)

            // No heartbeat yet: not stale; a fresh session beat is not stale either, one five minutes old is.
            assertEquals("false", client.post("/api/sessions/${session.id}/check-stale").json()["stale"].text)
            HostRuntime.staleSessionDetector.heartbeat(session.id, HeartbeatKindDto.SESSION, session.id)
            assertEquals("false", client.post("/api/sessions/${session.id}/check-stale").json()["stale"].text)
            // The stored heartbeat is moved five minutes back directly in the database. The next
            // check then reports stale and sets the session status to STALE.
            HostRuntime.database.withConnection { c ->
                c.prepareStatement("UPDATE heartbeat SET at = ? WHERE session_id = ?").use {
                    it.setString(1, (Clock.System.now() - 5.minutes).toString()); it.setString(2, session.id); it.executeUpdate()
                }
            }
            assertEquals("true", client.post("/api/sessions/${session.id}/check-stale").json()["stale"].text)
            assertEquals("STALE", client.get("/api/sessions/${session.id}").json()["status"].text)
            // Conflicts between two active claims are resolved by keeping one.
            val other = client.postJson(
                "/api/scope-claims/acquire",
                """{"agentRunId":"run-b","sessionId":"${session.id}","worktreeId":"$worktreeId","claimType":"DIRECTORY","claimMode":"EXCLUSIVE_WRITE","canonicalPath":"${dir.toRealPath()}/elsewhere"}""",
            ).json()["claimId"].text
            // detect is called directly with both claim ids. The cast and !! fail the test unless
            // it returns Ok with a conflict.
            val conflict = (HostRuntime.conflictResolutionService.detect(session.id, worktreeId, claim["claimId"].text, other, worktree.path)
                as ConflictResolutionService.Result.Ok).value!!
            assertEquals(conflict.id, client.get("/api/worktrees/$worktreeId/conflicts").json().items.single()["id"].text)
            // A proposal moves the conflict to PROPOSED. Resolving with keepClaimId keeps run-a's
            // claim and releases the other.
            assertEquals("PROPOSED", client.postJson("/api/conflicts/${conflict.id}/propose", """{"proposal":"keep run-a"}""").json()["state"].text)
            val resolved = client.post("/api/conflicts/${conflict.id}/resolve?keepClaimId=${claim["claimId"].text}")
            assertEquals("RESOLVED", resolved.json()["state"].text, resolved.bodyAsText())
            assertEquals("RELEASED", client.get("/api/scope-claims/$other").json()["status"].text)

            // The release names the owning run, run-a, and then cancelling ends the session.
            val released = client.post("/api/scope-claims/${claim["claimId"].text}/release?byAgentRunId=run-a")
            assertEquals("RELEASED", released.json()["status"].text, released.bodyAsText())
            assertEquals("CANCELLED", client.post("/api/sessions/${session.id}/cancel").json()["status"].text)
        }
}
