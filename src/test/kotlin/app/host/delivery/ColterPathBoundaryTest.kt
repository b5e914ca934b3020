/*
 * Checks ColterPathBoundary on a repository inside a Colter root under a real temporary path.
 * sourcePath resolves a relative path under the repository. It throws DeliveryGate with
 * BLOCKED_INTERNAL for parent escapes, absolute paths, git internals, secret-like files, paths
 * through a symbolic link and workflow files. preservedCheckoutPath still allows the workflow
 * file. requireOwned on a path outside the root gives BLOCKED_EXTERNAL.
 */
package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class ColterPathBoundaryTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `source paths stay inside the repository and away from git internals, secrets and links`() {
        // toRealPath resolves any link in the temporary directory's own path, so expected paths
        // compare equal to the resolved ones.
        val root = Files.createDirectories(dir.toRealPath().resolve("Colter"))
        val repo = Files.createDirectories(root.resolve("repo"))
        val boundary = ColterPathBoundary(root)
        assertEquals(repo.resolve("src/Main.kt"), boundary.sourcePath(repo, "src/Main.kt"))
        fun blocked(relative: String) = assertFailsWith<DeliveryGate> { boundary.sourcePath(repo, relative) }.state

        listOf("../other/Main.kt", "/etc/passwd", ".git/config", "config/secrets/key.txt", "certs/host.pem", "app/.env.local")
            .forEach { assertEquals(DeliveryState.BLOCKED_INTERNAL, blocked(it), it) }
        // The link points at the temporary directory outside the root; a path through it is
        // blocked even though its text stays inside the repository.
        Files.createSymbolicLink(repo.resolve("linked"), dir)
        assertEquals(DeliveryState.BLOCKED_INTERNAL, blocked("linked/Main.kt"))
        // Only a preserved checkout may name a workflow file.
        assertEquals(DeliveryState.BLOCKED_INTERNAL, blocked(".github/workflows/ci.yml"))
        assertEquals(repo.resolve(".github/workflows/ci.yml"), boundary.preservedCheckoutPath(repo, ".github/workflows/ci.yml"))
        // elsewhere lies outside the Colter root, so it is reported as BLOCKED_EXTERNAL rather
        // than BLOCKED_INTERNAL.
        assertEquals(DeliveryState.BLOCKED_EXTERNAL, assertFailsWith<DeliveryGate> { boundary.requireOwned(dir.resolve("elsewhere")) }.state)
    }
}
