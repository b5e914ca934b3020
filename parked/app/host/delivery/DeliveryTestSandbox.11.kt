package app.host.delivery

import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlinx.serialization.builtins.serializer

internal class DeliveryTestSandbox(
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary,
) {
    private data class RetainedExecutionHistory(
        val snapshots: Map<Int, DeliverySourceSnapshot>,
        val results: Map<Int, DeliveryConfinedTestResult>,
    )

    // Runs the isolation probe against the given process id; the gate stays blocked unless the probe
    // reports that the host process is not visible from the sandbox.
    private fun runProcessIsolationProbe(
        platform: DeliveryTestPlatform,
        directory: Path,
        run: DeliveryRun,
        shell: ShellExecutionBoundary,
        ownedProcessId: Long,
    ) {
        val command = java(platform, directory) + listOf(
            "-cp",
            platform.driverClasspath.joinToString(File.pathSeparator),
            "app.host.delivery.DeliveryProcessIsolationProbe",
            ownedProcessId.toString(),
        )
        val result = execute(
            run,
            directory,
            command,
            platform.driverClasspath.map(Path::of),
            shell,
            15_000,
        )
        /**
         * The command is hashed with a record-separator join, so argument lists that concatenate
         * to the same text still get distinct artifact names.
         */
        val artifact = "Artifacts/${run.id}/process-isolation-${
            deliveryHash(command.joinToString("\u001e"))
        }.json"
        store.saveArtifact(
            artifact,
            deliveryJson.encodeToString(ToolOutputDto.serializer(), result.output),
        )
        /**
         * Passing needs both exit code 0 and trimmed stdout exactly equal to the canary token;
         * null stdout or any extra output keeps the gate blocked.
         */
        if (
            result.output.exitCode != 0 ||
            result.output.stdoutRedacted?.trim() != "OWNED_PROCESS_CANARY_ISOLATED"
        ) {
            // The stderr excerpt is cut to 4,000 characters so the gate message stays bounded.
            throw DeliveryGate(
                DeliveryState.BLOCKED_EXTERNAL,
                "No validated process-isolated executor is available; host-process " +
                    "metadata must not be visible to generated code; exit=${result.output.exitCode}; " +
                    "stderr=${result.output.stderrRedacted.orEmpty().take(4_000)}",
            )
        }
    }

    /**
     * Matches the whole file name, so it must have exactly 64 lowercase hex digits and nothing
     * after ".json".
     */
    private fun isSourceSnapshotName(path: Path): Boolean =
        Regex("""source-snapshot-[0-9a-f]{64}\.json""").matches(path.fileName.toString())

    private fun isTestOrCompiledFile(path: Path): Boolean =
        path.fileName.toString().let { it.startsWith("test-") || it.startsWith("compiled-") }

    private fun isSourceSnapshotPrefixed(path: Path): Boolean =
        path.fileName.toString().startsWith("source-snapshot-")

    private fun fileNameOf(path: Path): String =
        path.fileName.toString()

    /**
     * NOFOLLOW_LINKS judges a symlink as itself, not by its target.
     */
    private fun isNotDirectory(path: Path): Boolean =
        !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)

    private fun isRegularFile(path: Path): Boolean =
        Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)

    // Entries get a fixed timestamp so the frozen jar does not depend on when it was built.
    private fun writeClassEntry(source: Path, jar: JarOutputStream, file: Path) {
        // Ownership is checked before the file is read into the jar.
        boundary.requireOwned(file)
        val relative = source.relativize(file).toString().replace('\\', '/')
        // Backslashes are normalised first because jar entry names use '/'. Any class file outside
        // the two allowed prefixes aborts the jar instead of being skipped.
        require(relative.startsWith("app/host/") || relative.startsWith("META-INF/")) {
            "Compiler output escaped its package boundary"
        }
        jar.putNextEntry(JarEntry(relative).apply { time = 0 })
        Files.copy(file, jar)
        jar.closeEntry()
    }

    private fun quote(value: String): String =
        deliveryJson.encodeToString(String.serializer(), value)

    private fun parentOf(parent: Path): Path? = parent.parent

    /**
     * The path is quoted via JSON string encoding, so quotes and backslashes in it are escaped.
     */
    private fun literalArgument(path: Path): CharSequence = "(literal ${quote(path.toString())})"

    private fun deleteOwnedEntry(path: Path) {
        // Ownership is verified before deletion; an unowned path is never removed.
        Files.delete(boundary.requireOwned(path))
    }
}
