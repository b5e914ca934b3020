package app.host.delivery

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// This part validates the compiled source archive against its recorded identity and freezes
// the read-only context that a delivery run may show to the model.
//
// Members used here that are declared in other parts of the class:
//   fun requireBaselineSource(run: DeliveryRun, platform: DeliveryTestPlatform)
internal class DeliveryTestSandbox(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary,
    private val runGradle: (RawTerminalTask, Path) -> GradleRun = { task, markerEnvironment ->
        DeliveryGradleTestHarness(config, store).run(task, markerEnvironment)
    },
) {
    private fun compilationSource(run: DeliveryRun, origin: DeliveryCompilationSourceOrigin): Path {
        require(
            origin.sourceBaseSha == run.mission.sourceBaseSha && origin.sourceBaseSha.matches(Regex("[0-9a-f]{40}")) &&
                origin.candidateTree.matches(Regex("[0-9a-f]{40}")) && origin.candidateManifestHash.matches(Regex("[0-9a-f]{64}"))
        ) { "Compiled source origin does not bind the current frozen canonical base" }
        // The source root must be the "source" directory inside an attempt directory under the
        // owned publication candidate archive. Any other checkout is rejected even if its hashes
        // match.
        val source = boundary.requireOwned(Path.of(origin.sourceRoot)).also { path ->
            require(
                path.startsWith(store.root.resolve("Artifacts/PublicationCandidate")) && path.fileName.toString() == "source" &&
                    path.parent.fileName.toString().matches(Regex("attempt-[0-9]+(?:-solo-founder-[0-9a-f]{8})?"))
            ) { "Compiled source must be the existing immutable owned candidate archive, not another checkout" }
        }
        val manifest = boundary.requireOwned(source.parent.resolve("manifest.json"))
        // The manifest is re-hashed before it is parsed, so the identity fields below come from
        // exactly the recorded bytes.
        require(
            Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS) && Files.size(manifest) <= 2_000_000L &&
                deliveryHash(Files.readAllBytes(manifest)) == origin.candidateManifestHash
        ) { "Compilation source manifest changed" }
        val identity = deliveryJson.parseToJsonElement(Files.readString(manifest)).jsonObject
        require(
            identity["repository"]?.jsonPrimitive?.content == config.repositoryName &&
                identity["baseSha"]?.jsonPrimitive?.content == origin.sourceBaseSha &&
                identity["tree"]?.jsonPrimitive?.content == origin.candidateTree
        ) { "Compilation source identity changed" }
        return source
    }

    fun freezeReadOnlyContext(
        run: DeliveryRun,
        platform: DeliveryTestPlatform,
        hashes: Map<String, String>,
        lineRanges: Map<String, List<Int>>,
    ): List<DeliverySourceChange> {
        if (hashes.isEmpty()) {
            // An empty request after a context was frozen would drop references the run already
            // depends on, so it is refused rather than treated as no context.
            if (store.artifactExists("Runs/${run.id}/read-only-context.json")) {
                throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Frozen read-only context cannot be removed")
            }
            return emptyList()
        }
        config.authority.requireAction("READ", config.authority.tenantId, config.authority.actorId)
        require(
            hashes.size <= 8 && hashes.keys.none(run.mission.contract.scopePaths::contains)
        ) { "Read-only references cannot alias writable source or exceed the context bound" }
        require(lineRanges.keys.all(hashes::containsKey)) { "An excerpt must bind an exact approved read-only source" }
        requireBaselineSource(run, platform)
        val origin = platform.sourceOrigin ?: throw DeliveryGate(
            DeliveryState.BLOCKED_EXTERNAL, "Read-only context requires authenticated compiled-source provenance"
        )
        val repository = compilationSource(run, origin)
        // Sorting the paths fixes the file order, so rebuilding the context from the same inputs
        // compares equal to the frozen one.
        val files = hashes.toSortedMap().map { (relative, expected) ->
            require(
                relative.endsWith(".kt") && expected.matches(Regex("[0-9a-f]{64}")) && platform.sourceHashes[relative] == expected &&
                    platform.sourceRoots.any { relative.startsWith("$it/") }
            ) { "Read-only reference is not the exact compiled source" }
            val path = boundary.sourcePath(repository, relative)
            require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= 60_000L) {
                "Read-only context requires bounded regular source files"
            }
            // Reads one byte past the 60,000 limit, so a file that grew after the size check comes
            // back longer than 60,000 bytes and is rejected instead of being cut short.
            val bytes = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { it.readNBytes(60_001) }
            require(bytes.size <= 60_000 && deliveryHash(bytes) == expected) { "Read-only reference bytes changed" }
            val complete = bytes.toString(Charsets.UTF_8)
            val range = lineRanges[relative]
            val content = if (range == null) complete else {
                // Splitting on '\n' leaves any '\r' at the end of each line, and a trailing
                // newline adds a final empty line, which the range bound counts.
                val lines = complete.split('\n')
                require(
                    range.size == 2 && range[0] >= 1 && range[0] <= range[1] &&
                        range[1] <= minOf(lines.size, 20_000)
                ) { "Read-only excerpt must be an existing bounded inclusive line range" }
                // Ranges are 1-based and inclusive. For example, [3, 5] maps to subList(2, 5),
                // which is lines 3 to 5.
                lines.subList(range[0] - 1, range[1]).joinToString("\n")
            }
            DeliverySourceChange(relative, deliveryHash(content), content)
        }
        // Each file may be up to 60,000 bytes, but the whole context is capped at 80,000 bytes, so
        // two full files near the file limit cannot both be included.
        require(files.sumOf { it.content.toByteArray(Charsets.UTF_8).size } <= 80_000) { "Read-only context exceeded its byte bound" }
        val context = DeliveryReadOnlyContext(
            run.id,
            deliveryHash(deliveryJson.encodeToString(DeliveryMission.serializer(), run.mission)),
            origin,
            files = files,
            sourceHashes = hashes.toSortedMap(),
            lineRanges = lineRanges.toSortedMap(),
        )
        val ref = "Runs/${run.id}/read-only-context.json"
        if (store.artifactExists(ref)) {
            val frozen = deliveryJson.decodeFromString<DeliveryReadOnlyContext>(
                store.readArtifact(ref)
            ).let { current ->
                // Contexts frozen without source anchors are compared by their complete file image.
                if (current.sourceHashes.isEmpty() && current.lineRanges.isEmpty()) {
                    // Older contexts store only file images, so their source hashes are rebuilt
                    // from each file's beforeHash. An old full-file context can then still equal a
                    // new one built with no line ranges.
                    current.copy(sourceHashes = current.files.associate { it.path to it.beforeHash })
                } else current
            }
            // Equality covers the mission hash, origin, excerpts and anchors, so any later change
            // to the mission, source or ranges fails here instead of replacing what the model
            // already saw.
            require(frozen == context) {
                "Frozen read-only context cannot be replaced by later configuration or source"
            }
        } else {
            // The first freeze is only allowed before any step, worker reservation or changed path
            // exists, so every model invocation sees the same context from the start.
            require(
                run.currentStep == DeliveryStep.DISCOVER && run.completedSteps.isEmpty() &&
                    run.workerReservations.isEmpty() && run.changedPaths.isEmpty()
            ) { "Read-only references must be frozen before the first model invocation" }
            store.saveArtifact(ref, deliveryJson.encodeToString(context))
        }
        return files
    }

}
