package app.host.delivery

import app.host.session.ShellExecutionBoundary
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.util.jar.JarFile
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class DeliveryIsolatedExecutor(
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary,
) {
    private fun prepareSqliteInputs(
        reads: List<Path>,
        inputs: Path,
        runId: String,
        key: String,
    ): Map<Path, String> {
        // Exactly one read may look like the SQLite JDBC JAR; zero or several matches throw.
        val source = reads
            .distinct()
            .single { it.fileName.toString().contains("-sqlite-jdbc-") }
        val input = linkedMapOf<Path, String>()
        JarFile(source.toFile()).use { jar ->
            listOf("aarch64", "x86_64").forEach { architecture ->
                val entryName = "org/sqlite/native/Linux/$architecture/libsqlitejdbc.so"
                val entry = checkNotNull(jar.getJarEntry(entryName)) {
                    "The admitted SQLite JAR lacks $entryName"
                }
                // Entries larger than 2,000,000 bytes or empty are refused before reading.
                require(!entry.isDirectory && entry.size in 1..2_000_000L)
                // Reading one byte past the limit lets the size check below catch an entry whose
                // stream is longer than its declared size.
                val bytes = jar.getInputStream(entry).use { it.readNBytes(2_000_001) }
                require(bytes.size.toLong() == entry.size)

                val target = boundary.requireOwned(
                    inputs.resolve("sqlite-native/$architecture/libsqlitejdbc.so"),
                )
                Files.createDirectories(target.parent)
                // Written before permissions are narrowed to read-only; a rerun onto an existing
                // read-only file would fail here.
                Files.write(target, bytes)
                Files.setPosixFilePermissions(
                    target,
                    PosixFilePermissions.fromString("r--r--r--"),
                )
                // Insertion order follows the architecture list, aarch64 then x86_64.
                input[target] = deliveryHash(bytes)
            }
        }
        // The record pairs the source JAR hash with each extracted library's hash keyed by its
        // path relative to inputs, e.g. "sqlite-native/x86_64/libsqlitejdbc.so".
        store.saveArtifact(
            "Artifacts/$runId/sqlite-native-input-$key.json",
            deliveryJson.encodeToString(
                MapSerializer(
                    String.serializer(),
                    String.serializer(),
                ),
                mapOf("sourceJarSha256" to deliveryHash(Files.readAllBytes(source))) +
                    input.entries.associate { (path, hash) -> inputs.relativize(path).toString() to hash },
            ),
        )
        return input
    }

    fun recoverAbandoned(run: DeliveryRun, shell: ShellExecutionBoundary) {
        store.controls()
        val artifacts = boundary.sourcePath(store.root, "Artifacts/${run.id}")
        // Returns without loading the runtime when no ownership record exists, so a run that never
        // started a container does not require an admitted executor.
        if (!Files.exists(artifacts, NOFOLLOW_LINKS) ||
            Files.list(artifacts).use { paths -> paths.noneMatch { it.fileName.toString()
                .startsWith("container-ownership-") && it.fileName.toString().endsWith(".json") } }) {
            return
        }
        val configuration = admittedRuntime()
        reconcileAbandoned(run, configuration, client(configuration), shell)
    }

    fun verifyPreGenerationHistory(
        run: DeliveryRun,
        platform: DeliveryTestPlatform,
        generationStartedAt: Instant,
    ) {
        store.controls()
        val retained = retainedHistory(run)
        if (retained.isEmpty()) return
        requirePreGenerationOnly(
            store.root,
            run,
            platform,
            admittedRuntime(),
            generationStartedAt,
            retained,
        )
    }

    fun retainedHistory(run: DeliveryRun): Map<String, String> {
        val directory = boundary.sourcePath(store.root, "Artifacts/" + run.id)
        if (!Files.exists(directory, NOFOLLOW_LINKS)) return emptyMap()
        val artifacts = Files.list(directory).use { paths ->
            paths.filter {
                // The "container-" prefix also matches ownership, recovery and
                // host-execution-ended records, so all of them count toward the 512 budget.
                it.fileName.toString().startsWith("container-") && it.fileName.toString().endsWith(".json")
            }.toList()
        }
        require(artifacts.size <= 512) {
            "Isolated pre-generation history exceeded its bounded run budget"
        }
        return artifacts.associate { path ->
            val owned = boundary.requireOwned(path)
            // Symlinked or oversized entries are rejected before being read, bounding total
            // history to 512 files of at most 64,000 bytes each.
            require(Files.isRegularFile(owned, NOFOLLOW_LINKS) && Files.size(path) <= 64_000L)
            path.fileName.toString() to
                store.readArtifact("Artifacts/${run.id}/${path.fileName}")
        }
    }

    fun verifyFailedCompilationHistory(
        run: DeliveryRun,
        original: DeliveryTestPlatform,
        platform: DeliveryTestPlatform,
        directory: Path,
        compiler: List<String>,
        generationStartedAt: Instant,
        result: DeliveryConfinedTestResult,
    ) {
        store.controls()
        requireFailedCompilationOnly(
            store.root,
            run,
            original,
            platform,
            directory,
            compiler,
            admittedRuntime(),
            generationStartedAt,
            result,
            retainedHistory(run),
        )
    }

    internal fun verifyFailedExecutionHistory(
        run: DeliveryRun,
        original: DeliveryTestPlatform,
        invocations: List<DeliveryRetainedInvocation>,
        generationStartedAt: Instant,
    ) {
        store.controls()
        requireFailedExecutionHistory(
            store.root,
            run,
            original,
            admittedRuntime(),
            invocations,
            generationStartedAt,
            retainedHistory(run),
        )
    }

    private fun admittedRuntime(): DeliveryIsolationConfiguration {
        // Missing runtime configuration is reported as an external block rather than a failure,
        // since no isolated executor can be used.
        if (!store.artifactExists("Artifacts/Isolation/runtime.json")) {
            throw DeliveryGate(
                DeliveryState.BLOCKED_EXTERNAL,
                "No validated process-isolated executor is available; host-process metadata must not be visible to generated code",
            )
        }
        val configuration = deliveryJson.decodeFromString(
            DeliveryIsolationConfiguration.serializer(),
            store.readArtifact("Artifacts/Isolation/runtime.json"),
        )
        // Only schema 1, Java feature 21 and an image pinned by a 64-hex sha256 digest are
        // accepted, so a mutable tag never reaches execution.
        require(
            configuration.schemaVersion == 1 &&
                configuration.javaFeature == 21 &&
                Regex("eclipse-temurin@sha256:[0-9a-f]{64}").matches(configuration.imageDigest),
        ) { "An immutable admitted JDK 21 container is required" }
        val client = Path.of(configuration.dockerBinary)
        // The client binary is rehashed on every admission, so any change to it after admission
        // stops execution.
        require(
            configuration.dockerBinary == "/opt/homebrew/bin/docker" &&
                Files.isExecutable(client) &&
                configuration.dockerBinaryHash == deliveryHash(Files.readAllBytes(client)),
        ) { "Admitted container client changed" }
        // The socket is checked against a default boundary, not the executor's own.
        val socket = ColterPathBoundary().requireOwned(Path.of(configuration.daemonSocket))
        require(
            socket.toString().startsWith("/Volumes/Colter Drive/Colter/VM/control/") &&
                socket.fileName.toString() == "docker.sock" &&
                Files.exists(socket, NOFOLLOW_LINKS) &&
                !Files.isRegularFile(socket, NOFOLLOW_LINKS) &&
                !Files.isDirectory(socket, NOFOLLOW_LINKS),
        ) { "Only the explicitly Colter-owned local daemon socket is authorised" }
        return configuration
    }

    private fun client(configuration: DeliveryIsolationConfiguration): List<String> {
        // A dedicated config directory under the store keeps the client from reading the user's
        // default container configuration.
        val directory = Files.createDirectories(
            boundary.requireOwned(store.root.resolve("State/Isolation/docker")),
        )
        return listOf(
            configuration.dockerBinary,
            "--config", directory.toString(),
            "--host", "unix://${configuration.daemonSocket}",
        )
    }


    private fun reconcileAbandoned(
        run: DeliveryRun,
        configuration: DeliveryIsolationConfiguration,
        client: List<String>,
        shell: ShellExecutionBoundary,
    ) {
        val artifacts = boundary.sourcePath(store.root, "Artifacts/" + run.id)
        if (!Files.exists(artifacts, NOFOLLOW_LINKS)) return
        val ownershipFiles = Files.list(artifacts).use { paths ->
            paths.filter {
                it.fileName.toString().startsWith("container-ownership-") &&
                    it.fileName.toString().endsWith(".json")
            }.toList()
        }
        // Ownership records are capped at 512 per run before any are parsed.
        require(ownershipFiles.size <= 512) {
            "Isolated invocation history exceeded its bounded run budget"
        }
        ownershipFiles.forEach { path ->
            val owned = boundary.requireOwned(path)
            require(Files.isRegularFile(owned, NOFOLLOW_LINKS) && Files.size(path) <= 64_000L)
            val ownership = deliveryJson.decodeFromString(
                DeliveryIsolatedOwnership.serializer(),
                Files.readString(path),
            )
            // The file name must embed the same key as its contents, so a renamed or copied
            // ownership record is rejected rather than driving cleanup of another invocation's
            // containers.
            require(
                ownership.schemaVersion == 1 &&
                    ownership.runId == run.id &&
                    ownership.configuration == configuration &&
                    path.fileName.toString() ==
                    "container-ownership-" + ownership.key + ".json" &&
                    Regex("[0-9a-f]{32}").matches(ownership.key) &&
                    ownership.parentPid > 0,
            )
            // Parsed only to reject a malformed start instant before it is compared as text
            // against the live process.
            Instant.parse(ownership.parentStartedAt)
            val owner = ProcessHandle.of(ownership.parentPid)
            if (owner.isPresent && owner.get().isAlive) {
                val observedStart = owner.get().info().startInstant()
                // A live process without a start instant cannot be told apart from a reused PID,
                // so recovery stops instead of guessing.
                require(observedStart.isPresent) {
                    "A live invocation owner cannot be safely identified for recovery"
                }
                // Leave a still-live original owner alone until it records the end of its host execution.
                if (observedStart.get().toString() == ownership.parentStartedAt &&
                    !store.artifactExists(
                        "Artifacts/" + run.id + "/container-host-execution-ended-" +
                            ownership.key + ".json",
                    )
                ) {
                    return@forEach
                }
            }
            // Cleanup runs before reclaim, and the recovery record is written last, so a failure
            // part way leaves no record claiming the owner was recovered.
            cleanup(ownership, client, shell)
            reclaim(ownership)
            val record = "Artifacts/" + run.id + "/container-recovery-" + ownership.key + ".json"
            store.saveArtifact(
                record,
                deliveryJson.encodeToString(
                    MapSerializer(
                        String.serializer(),
                        String.serializer(),
                    ),
                    mapOf(
                        "disposition" to "ABANDONED_OWNER_RECOVERED",
                        "observedAt" to deliveryNow(),
                    ),
                ),
            )
        }
    }
}
