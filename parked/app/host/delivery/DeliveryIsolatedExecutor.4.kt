package app.host.delivery

import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class DeliveryIsolatedExecutor(
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary
) {
    private fun cleanup(job: DeliveryIsolatedOwnership, client: List<String>, shell: ShellExecutionBoundary) {
        val token = job.key
        val run = job.runId
        val configuration = job.configuration
        val control = boundary.requireOwned(store.root.resolve("State/Isolation/jobs/$token/control"))
        val identity = boundary.requireOwned(control.resolve("container.id"))
        val stableName = "colter-delivery-$token"
        // The interrupt flag is cleared so the blocking shell calls can run to completion, then
        // restored in finally.
        val interrupted = Thread.interrupted()
        try {
            val id = if (Files.exists(identity, LinkOption.NOFOLLOW_LINKS)) {
                // An id file holds at most 64 hex characters plus a newline, so larger files or
                // non-regular entries are refused before reading.
                require(Files.isRegularFile(identity, LinkOption.NOFOLLOW_LINKS) && Files.size(identity) <= 65)
                Files.readString(identity).trim().also {
                    require(it.matches(Regex("[0-9a-f]{0,64}"))) { "Invalid owned container identity" }
                }
            } else null
            // Only a full 64-character id selects by id; an empty or shorter id, or no file, falls
            // back to the stable container name.
            val selector = id?.takeIf { it.length == 64 } ?: stableName
            val inspection = when (
                val result = shell.runControlledDeliveryTest(control.toFile(), client + listOf("container", "inspect", "--format", "{{.Id}}\t{{.Config.Image}}\t{{index .Config.Labels \"colter.delivery.run\"}}\t{{.Name}}", selector), control.toFile(), 10_000)
            ) {
                is ShellExecutionBoundary.Result.Ok -> result.value
                is ShellExecutionBoundary.Result.Failure -> throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Owned container cleanup inspection failed: ${result.code}")
            }
            // The inspection output is saved before any removal, so a record exists even if
            // cleanupContainerId or rm fails.
            store.saveArtifact("Artifacts/$run/container-cleanup-observation-$token.json", deliveryJson.encodeToString(ToolOutputDto.serializer(), inspection))
            val target = cleanupContainerId(inspection, configuration, run, token)
            // A null target means the inspection did not match this job's configuration, run and
            // token, and nothing is removed.
            if (target != null) {
                val cleanup = when (
                    val result = shell.runControlledDeliveryTest(control.toFile(), client + listOf("container", "rm", "--force", target), control.toFile(), 30_000)
                ) {
                    is ShellExecutionBoundary.Result.Ok -> result.value
                    is ShellExecutionBoundary.Result.Failure -> throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Owned container cleanup failed: ${result.code}")
                }
                store.saveArtifact("Artifacts/$run/container-cleanup-$token.json", deliveryJson.encodeToString(ToolOutputDto.serializer(), cleanup))
                // A container that is already gone counts as terminated.
                if (cleanup.exitCode != 0 && "No such container" !in cleanup.stderrRedacted.orEmpty()) {
                    // Any other nonzero exit leaves termination unconfirmed and blocks delivery.
                    throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Owned container termination was not confirmed")
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    private fun reclaim(job: DeliveryIsolatedOwnership) {
        val root = boundary.requireOwned(store.root.resolve("State/Isolation/jobs/${job.key}"))
        // Only ephemeral inputs and compiler state are reset; other job directories, including
        // control, are kept.
        listOf("inputs", "work/source", "work/classes", "work/temporary").forEach {
            resetTree(root.resolve(it))
        }
        store.saveArtifact(
            "Artifacts/${job.runId}/container-job-reclaimed-${job.key}.json",
            deliveryJson.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                mapOf(
                    "disposition" to "EPHEMERAL_INPUTS_AND_COMPILER_STATE_REMOVED",
                    "observedAt" to deliveryNow()
                )
            )
        )
    }

    private fun copyTree(input: Path, output: Path, sourceOnly: Boolean) {
        val source = boundary.requireOwned(input)
        require(Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS))
        Files.createDirectories(boundary.requireOwned(output))
        var count = 0
        var bytes = 0L
        // Files.walk yields the source root first, so its relative path is empty and it maps to
        // output itself.
        Files.walk(source).use { files ->
            files.forEach { input ->
                val current = boundary.requireOwned(input)
                val relative = source.relativize(current)
                val target = boundary.requireOwned(output.resolve(relative))
                if (Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(target)
                } else {
                    // Source copies admit only .kt files; other copies admit only entries under
                    // app/host/ or META-INF/. Symlinks and special files fail either way.
                    require(Files.isRegularFile(current, LinkOption.NOFOLLOW_LINKS) &&
                        if (sourceOnly) current.toString().endsWith(".kt") else
                            relative.toString().startsWith("app/host/") || relative.toString().startsWith("META-INF/")
                    )
                    count += 1
                    bytes += Files.size(current)
                    // Limits are checked before each copy, so a tree that exceeds them stops
                    // partway with earlier files already copied.
                    require(count <= if (sourceOnly) 24 else 10_000)
                    require(bytes <= if (sourceOnly) 4_000_000L else 64_000_000L)
                    Files.copy(current, target, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    private fun resetTree(directory: Path) {
        val path = boundary.requireOwned(directory)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        require(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
        Files.walk(path).use { files ->
            files.sorted(Comparator.reverseOrder()).forEach { Files.delete(boundary.requireOwned(it)) }
        }
    }

    companion object {
        val ENTRIES: Set<String> = setOf(
            "app/host/delivery/DeliveryNucleus.kt",
            "app/host/delivery/DeliveryAssurance.kt",
            "app/host/delivery/DeliveryIsolatedExecutor.kt",
            "app/host/platform/ContainerOperationalLifecycle.kt",
            "app/host/session/IsolationJob.kt",
            "META-INF/services/kotlin.script.experimental.dependencies.ExternalDependenciesResolver"
        )

        /**
         * Builds the in-container java command from a host command line: the first element is
         * replaced by the container JDK, and absolute paths are rewritten under /work unless
         * listed in translated. For example, directory /h/job and argument /h/job/work/classes
         * become /work/work/classes.
         */
        fun isolatedChild(actual: List<String>, directory: Path, translated: Map<String, String>): List<String> {
            // Maps a host path onto its location inside the isolated container.
            fun translate(value: String): String =
                translated[value] ?: ("/work/" + directory.relativize(Path.of(value)).joinToString("/"))

            var classpath = false
            var output = false
            val arguments = mutableListOf("/opt/java/openjdk/bin/java")
            actual.drop(1).forEach { argument ->
                arguments += when {
                    classpath -> {
                        classpath = false
                        // Host classpath entries are split on the host separator but rejoined with
                        // ":" because the container side uses that separator.
                        argument.split(File.pathSeparator)
                            .joinToString(":") { translate(it) }
                    }
                    output -> {
                        output = false
                        translate(argument)
                    }
                    argument in setOf("-cp", "-classpath") -> {
                        classpath = true
                        argument
                    }
                    argument == "-d" -> {
                        output = true
                        argument
                    }
                    argument.startsWith("-Xfriend-paths=") ->
                        "-Xfriend-paths=${translate(argument.substringAfter('='))}"
                    argument.startsWith("-Xplugin=") ->
                        "-Xplugin=${translate(argument.substringAfter('='))}"
                    argument.startsWith("-Djava.io.tmpdir=") -> "-Djava.io.tmpdir=/work/temporary"
                    argument.startsWith("-Duser.home=") -> "-Duser.home=/work/temporary"
                    argument == "-Djava.security.manager=allow" -> argument
                    // Any other system property is refused, so only the temp directory, user home
                    // and the allow-mode security manager flag pass through.
                    argument.startsWith("-D") -> throw IllegalArgumentException("Unadmitted generated-process property")
                    argument.startsWith("/") -> translate(argument)
                    else -> argument
                }
            }
            // A trailing -cp, -classpath or -d with no value following is rejected.
            require(!classpath && !output)
            return arguments
        }

        /**
         * Exactly one artifact named container-ownership-<32 hex>.json must exist; zero or several
         * fail the require.
         */
        fun preparationOwner(artifacts: Map<String, String>): DeliveryIsolatedOwnership {
            val probes = artifacts
                .filterKeys { Regex("container-ownership-[0-9a-f]{32}\\.json").matches(it) }
                .values
                .map { deliveryJson.decodeFromString<DeliveryIsolatedOwnership>(it) }
            require(probes.size == 1) {
                "Missing shared-platform binding requires one exact original preparation probe"
            }
            return probes.single()
        }
    }
}
