package app.host.delivery

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class DeliveryTestSandbox(private val config: DeliveryConfiguration, private val store: DeliveryStore, private val boundary: ColterPathBoundary) {
    internal fun retainedReadOnlyContext(run: DeliveryRun, platform: DeliveryTestPlatform): List<DeliverySourceChange> {
        val expected = config.readOnlyContextHashes[run.mission.itemId].orEmpty()
        val reference = "Runs/${run.id}/read-only-context.json"
        // A run with no retained context artifact is accepted only when the mission has no
        // configured read-only hashes, so one cannot be created after the fact.
        if (!store.artifactExists(reference)) require(expected.isEmpty()) { "Historical read-only context cannot be backfilled" }
        else {
            val retained = DeliveryJson.decodeFromString<DeliveryReadOnlyContext>(store.readArtifact(reference))
            // A retained context with empty hashes and empty line ranges is still accepted, and it
            // is then frozen against the configured hashes.
            require(retained.runId == run.id && retained.missionHash == deliveryHash(DeliveryJson.encodeToString(run.mission)) &&
                retained.sourceOrigin == platform.sourceOrigin && (
                    retained.sourceHashes == expected.toSortedMap() ||
                        (retained.sourceHashes.isEmpty() && retained.lineRanges.isEmpty())
                )) { "Historical read-only context must retain the original mission, compiled source and full source identities" }
            return freezeReadOnlyContext(run, platform, expected, retained.lineRanges)
        }
        return emptyList()
    }

    fun requireBaselineSource(repository: Path, ignored: Set<String>, platform: DeliveryTestPlatform) {
        // Baseline provenance is bounded: schema 2, between 1 and 10,000 hashes, between 1 and 64
        // distinct roots.
        if (platform.schemaVersion != 2 || platform.sourceHashes.isEmpty() || platform.sourceHashes.size > 10_000 || platform.sourceRoots.isEmpty() || platform.sourceRoots.size > 64 || platform.sourceRoots.distinct().size != platform.sourceRoots.size) {
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Trusted compilation baseline has no bounded source provenance")
        }
        boundary.requireOwned(repository)
        val expected = platform.sourceHashes.filterKeys { it !in ignored }
        // Each hash must be 64 lowercase hex characters and each path must sit strictly below one
        // of the declared roots.
        require(platform.sourceHashes.all { (path, hash) ->
            Regex("[0-9a-f]{64}").matches(hash) && platform.sourceRoots.any { path.startsWith("$it/") }
        }) { "Compiled baseline source identity is invalid" }
        val current = linkedSetOf<String>()
        platform.sourceRoots.forEach { root ->
            require(root.startsWith("services/host/src/") || root.startsWith("shared/domain/src/") ||
                root.startsWith("shared/contracts/src/") || root.startsWith("shared/mail/src/")) { "Compiled source root is outside the admitted JVM modules" }
            val sourceRoot = boundary.sourcePath(repository, root)
            // A missing root contributes no files, so any baseline entries under it then fail the
            // catalogue comparison.
            if (Files.exists(sourceRoot, LinkOption.NOFOLLOW_LINKS)) {
                require(Files.isDirectory(sourceRoot, LinkOption.NOFOLLOW_LINKS))
                Files.walk(sourceRoot).use { paths ->
                    // Catalogue every non-ignored source file by its repository-relative path
                    paths.forEach { entry ->
                        val name = entry.fileName.toString()
                        if ((name.endsWith(".kt") || name.endsWith(".java")) && Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                            // Backslashes are normalised so the catalogue keys compare equal to
                            // the forward-slash baseline paths on any file system.
                            val path = repository.relativize(entry).toString().replace('\\', '/')
                            if (path !in ignored) current += path
                        }
                    }
                }
            }
        }
        // The walked catalogue must equal the baseline key set exactly, so an added or a removed
        // source file both raise STATE_CONFLICT before any bytes are hashed.
        if (current != expected.keys) throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "Unscoped compilation source catalogue differs from the immutable baseline; rebuild trusted artifacts before generation",
        )
        expected.forEach { (relative, hash) ->
            require(relative.split('/').all { it.isNotBlank() && it != "." && it != ".." && !it.startsWith(".") } &&
                (relative.endsWith(".kt") || relative.endsWith(".java"))
            ) { "Invalid compiled source path" }
            val source = boundary.requireOwned(repository.resolve(relative))
            require(source.startsWith(repository))
            // Files over 2,000,000 bytes are refused before they are read fully into memory.
            require(Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) && Files.size(source) <= 2_000_000L)
            val bytes = Files.readAllBytes(source)
            if (deliveryHash(bytes) != hash) throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Unscoped compilation source bytes differ from the immutable baseline: $relative",
            )
        }
    }

    fun temporaryDirectory(run: DeliveryRun, command: List<String>): Path {
        // The directory is keyed by run, repair count and the first 16 hex characters of the
        // command hash; arguments are joined with a record separator.
        val candidate = store.root.resolve("State/TestTmp/${run.id}/${run.repairCount}-${deliveryHash(command.joinToString("\u001e")).take(16)}")
        return boundary.requireOwned(candidate)
    }

    fun scopedPlatform(run: DeliveryRun, platform: DeliveryTestPlatform, snapshotHash: String): DeliveryTestPlatform =
        scopedPlatform(run, platform, snapshotHash, DeliveryBaselinePruner::prune)
}
