package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.persistence.ScopeClaimRepository
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.CreateScopeClaimResponse
import app.shared.contracts.http.ScopeClaimDto
import app.shared.contracts.http.ScopeClaimStatusDto
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.io.TempDir

class ScopeClaimServiceTest {
    @TempDir lateinit var dir: Path

    private val db by lazy { Database.open(dir.resolve("host.db").toString()) }
    private val service by lazy { ScopeClaimService(ScopeClaimRepository(db), RealtimeBroadcaster()) }
    private val root by lazy { dir.toRealPath().toString() }

    @AfterTest fun close() = db.close()

    private fun claim(run: String, path: String, mode: ClaimModeDto = ClaimModeDto.EXCLUSIVE_WRITE, reason: String? = null, worktreeId: String? = null) =
        service.acquire(CreateScopeClaimRequest(run, worktreeId = worktreeId, claimType = ClaimTypeDto.FILE, claimMode = mode, canonicalPath = path, reason = reason))

    private fun granted(run: String, path: String, mode: ClaimModeDto = ClaimModeDto.EXCLUSIVE_WRITE): CreateScopeClaimResponse =
        assertIs<ScopeClaimService.Result.Ok<CreateScopeClaimResponse>>(claim(run, path, mode)).value

    private fun code(result: ScopeClaimService.Result<*>) = assertIs<ScopeClaimService.Result.Failure>(result).code

    private fun moved(result: ScopeClaimService.Result<ScopeClaimDto>) = assertIs<ScopeClaimService.Result.Ok<ScopeClaimDto>>(result).value

    @Test
    fun `a write claim blocks overlapping paths but not siblings, while shared reads coexist`() {
        val writer = granted("run-a", "$root/src")
        assertEquals(ScopeClaimStatusDto.ACTIVE, writer.status)
        val read = granted("run-b", "$root/src/a.kt", ClaimModeDto.SHARED_READ)
        assertEquals(ScopeClaimStatusDto.CONFLICTED to writer.claimId, read.status to read.conflictingClaimId)
        // The path is canonicalised before the overlap check.
        assertEquals(ScopeClaimStatusDto.CONFLICTED, granted("run-b", "$root/docs/../src/b.kt").status)
        assertEquals(ScopeClaimStatusDto.ACTIVE, granted("run-b", "$root/srcx").status)

        assertEquals(ScopeClaimStatusDto.ACTIVE, granted("run-a", "$root/docs", ClaimModeDto.SHARED_READ).status)
        assertEquals(ScopeClaimStatusDto.ACTIVE, granted("run-b", "$root/docs/guide.md", ClaimModeDto.SHARED_READ).status)
        assertEquals(ScopeClaimStatusDto.CONFLICTED, granted("run-c", "$root/docs/guide.md").status)
    }

    @Test
    fun `only the owner releases or transfers an active claim, and a released one frees its path`() {
        val id = granted("run-a", "$root/src").claimId
        assertEquals(ScopeClaimService.Errors.NOT_OWNER, code(service.release(id, "run-b")))
        assertEquals(ScopeClaimService.Errors.NOT_OWNER, code(service.transfer(id, "run-b", byAgentRunId = "run-b")))

        val handed = moved(service.transfer(id, "run-b", byAgentRunId = "run-a"))
        assertEquals("run-b" to ScopeClaimStatusDto.ACTIVE, handed.agentRunId to handed.status)
        assertEquals(ScopeClaimStatusDto.RELEASED, service.find(id)?.status)
        assertEquals(ScopeClaimService.Errors.ILLEGAL_TRANSITION, code(service.expire(id)))
        assertEquals(ScopeClaimService.Errors.ILLEGAL_TRANSITION, code(service.release(id, "run-a")))

        assertEquals(ScopeClaimStatusDto.RELEASED, moved(service.release(handed.id, "run-b")).status)
        assertEquals(ScopeClaimStatusDto.ACTIVE, granted("run-c", "$root/src/a.kt").status)
    }

    @Test
    fun `blank paths, writer-turn reasons and unregistered worktrees are refused`() {
        assertEquals(ScopeClaimService.Errors.VALIDATION, code(claim("run-a", " ")))
        assertEquals(ScopeClaimService.Errors.VALIDATION, code(claim("run-a", "$root/src", reason = "SERIALIZED_WRITER_TURN:t-1")))
        assertEquals(ScopeClaimService.Errors.NOT_FOUND, code(claim("run-a", "$root/src", worktreeId = "wt-missing")))
    }
}
