package app.host.session

import app.host.get
import app.host.hostApp
import app.host.json
import app.host.postJson
import app.host.text
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class RepositoryRoutesTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a scratch git repository is registered once, with its remote's credentials stripped`() = hostApp {
        val repo = dir.toRealPath()
        check(ProcessBuilder("git", "init", "-q").directory(repo.toFile()).start().waitFor() == 0)
        repo.resolve("notes.txt").writeText("draft")
        val body = """{"canonicalPath":"${repo.absolutePathString()}","remoteUrl":"https://bot:s3cret@git.example.invalid/team/app.git"}"""
        val registered = client.postJson("/api/repositories", body)
        assertEquals(HttpStatusCode.OK, registered.status)

        // Refresh answers the stored registration with the repository's live git status.
        val stored = client.post("/api/repositories/${registered.json()["id"].text}/refresh").json()
        assertEquals(repo.absolutePathString(), stored["canonicalPath"].text)
        assertEquals("https://git.example.invalid/team/app.git", stored["remoteUrl"].text)
        assertEquals("1", stored["gitStatus"]["untrackedFiles"].text)
        val again = client.postJson("/api/repositories", body)
        assertEquals(HttpStatusCode.Conflict to "ALREADY_REGISTERED", again.status to again.json()["code"].text)
    }

    @Test
    fun `a repository's new display name and remote are kept for later reads`() = hostApp {
        val repo = dir.toRealPath()
        val id = client.postJson("/api/repositories", """{"canonicalPath":"${repo.absolutePathString()}"}""").json()["id"].text
        val body = """{"displayName":"Renamed","remoteUrl":"https://bot:s3cret@git.example.invalid/team/new.git"}"""
        assertEquals(HttpStatusCode.OK, client.postJson("/api/repositories/$id/update", body).status)

        val stored = client.get("/api/repositories/$id").json()
        assertEquals("Renamed", stored["displayName"].text)
        assertEquals("https://git.example.invalid/team/new.git", stored["remoteUrl"].text)
    }
}
