/*
 * Runs a Kotlin compiler, a generated JUnit main or an isolation probe as a JVM child inside a
 * locked-down container, and checks the durable artifact trail those runs leave. execute first
 * writes an ownership record, then stages hashed read-only JAR copies and a work tree under a
 * per-key job directory and records a start. It then runs the container through the shell
 * boundary, and on every path writes an ended tombstone, removes the container and reclaims the
 * job directories. The companion's verifiers rebuild the expected container command with the same
 * builders and require every retained container-*.json artifact to match it. reconcileAbandoned
 * runs before each execution and from recoverAbandoned, and cleans jobs whose owning host process
 * is gone.
 */
package app.host.delivery

import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.ToolOutputDto
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.util.Comparator
import java.util.UUID
import java.util.jar.JarFile

/**
 * Main class of the Kotlin compiler. For this entry, execute copies sources into the container and
 * copies compiled classes back out afterwards.
 */
internal const val DELIVERY_HOST_ENTRY_COMPILER = "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler"
/**
 * Entry of the generated test main. For this entry, execute stages native SQLite libraries and
 * copies the junit.json report back into the host directory.
 */
internal const val DELIVERY_HOST_ENTRY_JUNIT = "app.host.delivery.DeliveryGeneratedJunitMain"
/**
 * Entry of the isolation probe. requirePreGenerationOnly expects it to print a fixed canary string
 * for the process id passed as its last argument, and sharedPreparationProbe finds probes by
 * looking for this name in a recorded command.
 */
internal const val DELIVERY_HOST_ENTRY_ISOLATION_PROBE = "app.host.delivery.DeliveryProcessIsolationProbe"

/**
 * Holds the store that owns every artifact and job path and the boundary that checks every
 * filesystem path. The optional hook receives the final container command and the control
 * directory after staging and before the container starts.
 */
internal class DeliveryIsolatedExecutor(
    private val store: DeliveryStore,
    private val boundary: ColterPathBoundary = ColterPathBoundary(),
    private val afterPrepared: ((List<String>, Path) -> Unit)? = null,
) {
    companion object {
        /**
         * execute requires exactly one argument of the host command to equal one of these entries,
         * and that entry picks the staging and copy-back branches.
         */
        private val ENTRIES = setOf(
            DELIVERY_HOST_ENTRY_COMPILER,
            DELIVERY_HOST_ENTRY_JUNIT,
            DELIVERY_HOST_ENTRY_ISOLATION_PROBE,
        )
        /**
         * Artifact kinds a verifier accepts. A retained name must be container-<kind>-<key>.json
         * for a recorded owner key, so any other container record makes history verification fail,
         * including an execution-failure or execution-interrupted record written by execute.
         */
        private val HISTORY_KINDS = setOf(
            "ownership",
            "execution-start",
            "execution",
            "host-execution-ended",
            "job-reclaimed",
            "cleanup-observation",
            "cleanup",
            "recovery",
        )

        /**
         * Rewrites a host java command for the container. The values after -cp/-classpath and -d
         * are translated, as are the paths in -Xfriend-paths and -Xplugin, while any unlisted -D
         * property is refused. Translation looks up admitted inputs first and otherwise
         * relativizes under /work. Example: with directory /r/d and /r/x.jar mapped to
         * /inputs/h-x.jar, [hostjava, -cp, /r/x.jar:/r/d/lib, Main] becomes
         * [/opt/java/openjdk/bin/java, -cp, /inputs/h-x.jar:/work/lib, Main].
         */
        fun isolatedChild(actual: List<String>, directory: Path, translated: Map<String, String>): List<String> {
            // Maps a host path onto its location inside the isolated container.
            fun translate(value: String): String =
                translated[value] ?: ("/work/" + directory.relativize(Path.of(value)).joinToString("/"))

            // These flags record that the previous argument was -cp/-classpath or -d, so the
            // current argument is a path value to translate rather than an option.
            var classpath = false
            var output = false
            val arguments = mutableListOf("/opt/java/openjdk/bin/java")
            // The first element is the host java binary, which execute has already pinned, so it
            // is dropped and replaced by the image JDK rather than translated.
            actual.drop(1).forEach { argument ->
                arguments += when {
                    classpath -> {
                        classpath = false
                        // Classpath entries are split on the host separator and rejoined with ':'
                        // for the Linux container.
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
                    // tmpdir and user.home are rewritten to the container tmpfs whatever their
                    // host value. These two branches and the security-manager branch must stay
                    // above the general -D branch, which rejects every other system property.
                    argument.startsWith("-Djava.io.tmpdir=") -> "-Djava.io.tmpdir=/work/temporary"
                    argument.startsWith("-Duser.home=") -> "-Duser.home=/work/temporary"
                    argument == "-Djava.security.manager=allow" -> argument
                    argument.startsWith("-D") -> throw IllegalArgumentException("Unadmitted generated-process property")
                    // Any other absolute argument, such as a source file, is translated as a path.
                    // Relative arguments and plain options pass through unchanged.
                    argument.startsWith("/") -> translate(argument)
                    else -> argument
                }
            }
            // A trailing -cp or -d with no value leaves a flag set, which is rejected here.
            require(!classpath && !output)
            return arguments
        }

        /**
         * Decodes every container-ownership record in the given artifacts and requires exactly
         * one. It throws when there are none or several.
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

        // Returns the artifacts of the single isolation probe a peer run recorded before generation started.
        fun sharedPreparationProbe(
            peer: DeliveryRun,
            artifacts: Map<String, String>,
            owner: DeliveryIsolatedOwnership,
            generationStartedAt: Instant
        ): Map<String, String> {
            // Only ownership records are candidates. Their receipts and lifecycle files are looked
            // up by key below.
            val ownershipArtifacts = artifacts.filterKeys { it.matches(Regex("""container-ownership-[0-9a-f]{32}\.json""")) }
            val owners = ownershipArtifacts.values.map {
                deliveryJson.decodeFromString(DeliveryIsolatedOwnership.serializer(), it)
            }
            // A candidate counts only if it belongs to the peer run and has the same host parent
            // identity and configuration as the given owner. Its receipt must also have run the
            // isolation probe strictly before generation began. A candidate with no receipt is
            // dropped.
            val probes = owners.filter { candidate ->
                candidate.runId == peer.id &&
                    candidate.parentPid == owner.parentPid &&
                    candidate.parentStartedAt == owner.parentStartedAt &&
                    candidate.configuration == owner.configuration &&
                    run {
                        val value = artifacts["container-execution-${candidate.key}.json"] ?: return@run false
                        val receipt = deliveryJson.decodeFromString(DeliveryIsolatedExecutionReceipt.serializer(), value)
                        receipt.command.contains(DELIVERY_HOST_ENTRY_ISOLATION_PROBE) &&
                            Instant.parse(receipt.observedAt) < generationStartedAt
                    }
            }
            // No matching probe gives an empty result. Two or more matches are treated as
            // ambiguous and throw.
            if (probes.isEmpty()) return emptyMap()
            require(probes.size == 1) { "Shared-platform preparation provenance is ambiguous" }
            val key = probes.single().key
            // Returns every artifact of that invocation key, matched by the -<key>.json suffix:
            // the ownership, start, receipt and lifecycle files alike.
            return artifacts.filterKeys { it.endsWith("-$key.json") }
        }

        // Verifies that the recorded artifacts describe exactly one failed Kotlin compilation with its full lifecycle.
        fun requireFailedCompilationOnly(
            root: Path,
            run: DeliveryRun,
            original: DeliveryTestPlatform,
            platform: DeliveryTestPlatform,
            directory: Path,
            compiler: List<String>,
            configuration: DeliveryIsolationConfiguration,
            generationStartedAt: Instant,
            result: DeliveryConfinedTestResult,
            artifacts: Map<String, String>
        ) {
            // Between 1 and 512 artifacts are accepted, the same bound retainedHistory applies
            // when reading them.
            require(artifacts.isNotEmpty() && artifacts.size <= 512) { "Failed requirement." }
            val values = artifacts.filterKeys { it.matches(Regex("""container-ownership-[0-9a-f]{32}\.json""")) }
                .values.map { deliveryJson.decodeFromString(DeliveryIsolatedOwnership.serializer(), it) }
            // Every artifact name must be a known history kind for some recorded owner key. So no
            // unrecorded invocation or unknown record can sit alongside the compilation.
            require(values.isNotEmpty() && artifacts.keys.all { name -> values.any { value -> HISTORY_KINDS.any { kind -> name == "container-$kind-${value.key}.json" } } }) {
                "Failed compilation recovery cannot hide unknown invocation history"
            }
            // Owners whose receipt command names the compiler entry count as compilations. Owners
            // without a receipt are not counted.
            val compiled = values.filter { value ->
                val receipt = artifacts["container-execution-${value.key}.json"]
                receipt != null && deliveryJson.decodeFromString(DeliveryIsolatedExecutionReceipt.serializer(), receipt)
                    .command.contains("org.jetbrains.kotlin.cli.jvm.K2JVMCompiler")
            }
            require(compiled.size == 1) { "Exactly one completed failed Kotlin compiler is required" }
            val owner = compiled.single()
            // The compilation must have all five lifecycle records. The container-cleanup and
            // container-recovery records stay optional and are checked in requireEndedInvocation.
            require(listOf("execution-start", "execution", "host-execution-ended", "job-reclaimed", "cleanup-observation").all {
                artifacts.containsKey("container-$it-${owner.key}.json")
            }) { "Failed compilation must retain its complete original ended and reclaimed lifecycle" }
            // All owners, the compiler and the probes alike, must come from the same host parent
            // process. That process must have started no later than the run.
            require(values.all { value ->
                value.schemaVersion == 1 &&
                    value.runId == run.id &&
                    value.configuration == configuration &&
                    value.key.matches(Regex("""[0-9a-f]{32}""")) &&
                    value.parentPid == owner.parentPid &&
                    value.parentPid > 0L &&
                    value.parentStartedAt == owner.parentStartedAt &&
                    Instant.parse(value.parentStartedAt) <= Instant.parse(run.startedAt)
            }) { "Failed requirement." }
            val start = deliveryJson.decodeFromString(
                DeliveryIsolatedExecutionStart.serializer(),
                artifacts.getValue("container-execution-start-${owner.key}.json")
            )
            val receipt = deliveryJson.decodeFromString(
                DeliveryIsolatedExecutionReceipt.serializer(),
                artifacts.getValue("container-execution-${owner.key}.json")
            )
            // Each frozen platform artifact maps to its content-addressed name under /inputs. This
            // is the same name execute gives the copied JAR, so the rebuilt command can match what
            // actually ran.
            val inputs = platform.artifacts.mapValues { (path, hash) ->
                require(hash.matches(Regex("""[0-9a-f]{64}"""))) { "Failed requirement." }
                "/inputs/$hash-${Path.of(path).fileName}"
            }
            // The timeout is the budget capped at 600000 ms, so the command only matches if the
            // original run used that same capped value. For example, a budget of 900000 ms yields
            // a 600s timeout.
            val expected = containerCommand(
                root,
                configuration,
                run.id,
                owner.key,
                isolatedChild(compiler, directory, inputs),
                run.mission.contract.budget.timeBudgetMs.coerceAtMost(600_000L)
            )
            // The compilation must have failed with exit code 1 in both the result and the
            // receipt. It must have started at or after generation began and ended within the run
            // start plus the full budget.
            require(
                start.configuration == configuration &&
                    receipt.configuration == configuration &&
                    start.command == expected &&
                    receipt.command == expected &&
                    result.executedCommands == listOf(expected) &&
                    result.outputs == listOf(receipt.output) &&
                    result.exitCode == 1 && receipt.output.exitCode == 1 &&
                    result.summary == null &&
                    Instant.parse(start.observedAt) >= generationStartedAt &&
                    Instant.parse(receipt.observedAt) >= Instant.parse(start.observedAt) &&
                    Instant.parse(receipt.observedAt) <= Instant.parse(run.startedAt)
                        .plusMillis(run.mission.contract.budget.timeBudgetMs)
            ) { "Failed compilation must retain exact frozen inputs, hardened command, output and original deadline" }
            requireEndedInvocation(owner, receipt, artifacts)
            // Every artifact under another key is a probe. These are checked as pre-generation
            // probes against the original platform, with the compilation start as their cutoff.
            val probes = artifacts.filterKeys { !it.endsWith("-${owner.key}.json") }
            require(probes.isNotEmpty()) { "Failed compilation requires its original trusted isolation admission" }
            requirePreGenerationOnly(root, run, original, configuration, Instant.parse(start.observedAt), probes)
        }

        /**
         * Checks that the retained artifacts of a failed execution record every original invocation
         * together with its bounded trusted admission probes, in order and within the run's deadline.
         */
        fun requireFailedExecutionHistory(
            root: Path,
            run: DeliveryRun,
            original: DeliveryTestPlatform,
            configuration: DeliveryIsolationConfiguration,
            invocations: List<DeliveryRetainedInvocation>,
            generationStartedAt: Instant,
            artifacts: Map<String, String>,
        ) {
            // Accepts one to nine invocations and at most 512 artifacts.
            require(invocations.size in 1..9 && artifacts.isNotEmpty() && artifacts.size <= 512)
            val owners = artifacts.filterKeys { it.matches("container-ownership-[0-9a-f]{32}\\.json".toRegex()) }.values.map {
                deliveryJson.decodeFromString<DeliveryIsolatedOwnership>(it)
            }
            // Each invocation may be preceded by at most one repeated probe, on top of the single
            // pre-generation probe. So n invocations need between n+1 and 2n+1 distinct owners;
            // for 3 invocations that is 4 to 7.
            require(owners.size in invocations.size + 1..(invocations.size * 2 + 1) && owners.map { it.key }.distinct().size == owners.size &&
                artifacts.keys.all { name -> owners.any { owner -> HISTORY_KINDS.any { kind -> name == "container-$kind-${owner.key}.json" } } }) {
                "Failed execution recovery must retain every original invocation and bounded trusted admission probes"
            }
            // The first decoded owner fixes the host parent identity that every other owner must
            // share.
            val anchor = owners.first()
            require(owners.all { it.schemaVersion == 1 && it.runId == run.id && it.configuration == configuration &&
                it.key.matches("[0-9a-f]{32}".toRegex()) && it.parentPid == anchor.parentPid && it.parentPid > 0 &&
                it.parentStartedAt == anchor.parentStartedAt && java.time.Instant.parse(it.parentStartedAt) <= java.time.Instant.parse(run.startedAt) })
            require(owners.all { owner ->
                listOf("execution-start", "execution", "host-execution-ended", "job-reclaimed", "cleanup-observation")
                    .all { artifacts.containsKey("container-$it-${owner.key}.json") }
            }) {
                "Every retained invocation or trusted probe needs its complete ended and reclaimed lifecycle"
            }
            val limit = java.time.Instant.parse(run.startedAt).plusMillis(run.mission.contract.budget.timeBudgetMs)
            // Builds a map from key to (start, receipt) times for each owner. Each span must lie
            // between the run start and the run start plus its budget.
            val timeline = owners.associate { owner ->
                val start = deliveryJson.decodeFromString<DeliveryIsolatedExecutionStart>(
                    artifacts.getValue("container-execution-start-${owner.key}.json"))
                val receipt = deliveryJson.decodeFromString<DeliveryIsolatedExecutionReceipt>(
                    artifacts.getValue("container-execution-${owner.key}.json"))
                val began = java.time.Instant.parse(start.observedAt)
                val ended = java.time.Instant.parse(receipt.observedAt)
                require(began >= java.time.Instant.parse(run.startedAt) && ended >= began && ended <= limit)
                owner.key to (began to ended)
            }
            // Sorted by start, each span must end no later than the next one starts, so no two
            // recorded containers ran at the same time.
            require(timeline.values.sortedBy { it.first }.zipWithNext().all { (left, right) -> left.second <= right.first }) {
                "Original isolated invocations and trusted admission probes cannot overlap"
            }

            // consumed holds owner keys already matched to invocations. previousEnd forces each
            // invocation to start after the previous one ended, beginning from the generation
            // start.
            val consumed = mutableSetOf<String>()
            var previousEnd = generationStartedAt
            // Each invocation is matched to the one owner whose receipt command equals its
            // executed command. Zero or several matches throw, and a key already used by an
            // earlier invocation fails the add below.
            invocations.forEach { invocation ->
                val owner = requireNotNull(owners.singleOrNull { candidate ->
                    artifacts["container-execution-${candidate.key}.json"]?.let {
                        deliveryJson.decodeFromString<DeliveryIsolatedExecutionReceipt>(it).command == invocation.executedCommand
                    } == true
                }) { "Each original execution needs one exact recorded owner" }
                require(consumed.add(owner.key) && listOf("execution-start", "execution", "host-execution-ended", "job-reclaimed", "cleanup-observation")
                    .all { artifacts.containsKey("container-$it-${owner.key}.json") }) {
                    "Each actual compiler or generated test requires its distinct ended and reclaimed lifecycle"
                }
                val start = deliveryJson.decodeFromString<DeliveryIsolatedExecutionStart>(
                    artifacts.getValue("container-execution-start-${owner.key}.json"))
                val receipt = deliveryJson.decodeFromString<DeliveryIsolatedExecutionReceipt>(
                    artifacts.getValue("container-execution-${owner.key}.json"))
                // Inputs are translated with the invocation's own platform, so each retained
                // command is rebuilt from the artifacts it actually used.
                val translated = invocation.platform.artifacts.mapValues { (path, hash) ->
                    require(hash.matches(Regex("[0-9a-f]{64}")))
                    "/inputs/$hash-${Path.of(path).fileName}"
                }
                val expected = containerCommand(root, configuration, run.id, owner.key,
                    isolatedChild(invocation.command, invocation.directory, translated), run.mission.contract.budget.timeBudgetMs.coerceAtMost(600_000L))
                require(start.configuration == configuration && receipt.configuration == configuration &&
                    start.command == expected && receipt.command == expected && receipt.command == invocation.executedCommand &&
                    receipt.output == invocation.output &&
                    java.time.Instant.parse(start.observedAt) >= previousEnd && java.time.Instant.parse(receipt.observedAt) >= java.time.Instant.parse(start.observedAt) &&
                    java.time.Instant.parse(receipt.observedAt) <= java.time.Instant.parse(run.startedAt).plusMillis(run.mission.contract.budget.timeBudgetMs)) {
                    "Every historical execution must retain exact inputs, hardened command, output, order and original deadline"
                }
                requireEndedInvocation(owner, receipt, artifacts)
                previousEnd = java.time.Instant.parse(receipt.observedAt)
            }
            // Owners not matched to any invocation are probes. Exactly one of them must have ended
            // before generation began.
            val trusted = owners.filter { it.key !in consumed }
            val preGenerationProbes = trusted.filter { timeline.getValue(it.key).second < generationStartedAt }
            require(preGenerationProbes.size == 1) {
                "Failed source needs its exact original pre-generation admission probe"
            }
            val mappedAdmissions = mutableSetOf<String>()
            trusted.forEach { probe ->
                val (probeStart, probeEnd) = timeline.getValue(probe.key)
                // Each probe is assigned to the earliest invocation that starts after the probe
                // ends. A probe after the last invocation throws.
                val ownerKey = requireNotNull(consumed.filter { timeline.getValue(it).first > probeEnd }.minByOrNull { timeline.getValue(it).first }) {
                    "A repeated trusted probe must precede an actual original source invocation"
                }
                // The pre-generation probe is exempt from this rule. Any other probe must start
                // after generation, and mappedAdmissions allows at most one such repeated probe
                // per invocation. Example: with the order P0, A, P1, B, P0 maps to A and P1 maps
                // to B.
                require(probe == preGenerationProbes.single() || probeStart >= generationStartedAt && mappedAdmissions.add(ownerKey)) {
                    "Only one repeated trusted admission may precede each original source invocation"
                }
                // Each probe is verified on its own, with the start of its assigned invocation as
                // the cutoff it must finish before.
                requirePreGenerationOnly(root, run, original, configuration, timeline.getValue(ownerKey).first, artifacts.filterKeys { it.endsWith("-${probe.key}.json") })
            }
        }

        /**
         * Builds the full container run command: pinned image, no pull, no network or IPC,
         * read-only root, all capabilities dropped and a fixed user. It also sets process, memory,
         * CPU and file-descriptor limits, a 64 MB noexec tmpfs, and bind mounts from the job
         * directory for read-only inputs and writable work. timeout is the entrypoint and sends
         * KILL. The container name and cidfile derive from the key, which cleanup uses to find the
         * container again.
         */
        fun containerCommand(
            root: Path,
            config: DeliveryIsolationConfiguration,
            runId: String,
            key: String,
            child: List<String>,
            timeoutMs: Long,
        ): List<String> {
            // The key must be 32 lowercase hex characters and the timeout 1 to 3600 seconds. For
            // example, 1500 ms gives 2s and 1000 ms gives 1s. The verifiers rebuild this exact
            // command, so any change here also changes what retained history they accept.
            require(Regex("[0-9a-f]{32}").matches(key) && timeoutMs in 1000L..3_600_000L)
            val job = root.resolve("State/Isolation/jobs/$key")
            return listOf(
                config.dockerBinary,
                "--config",
                root.resolve("State/Isolation/docker").toString(),
                "--host",
                "unix://${config.daemonSocket}",
                "container",
                "run",
                "--pull=never",
                "--rm",
                "--name",
                "colter-delivery-$key",
                "--cidfile",
                job.resolve("control/container.id").toString(),
                "--label",
                "colter.delivery.run=$runId",
                "--network=none",
                "--ipc=none",
                "--read-only",
                "--cap-drop=ALL",
                "--security-opt=no-new-privileges",
                "--pids-limit=96",
                "--memory=1536m",
                "--memory-swap=1536m",
                "--cpus=2",
                "--ulimit=nofile=1024:1024",
                "--user=65532:65532",
                "--tmpfs=/work/temporary:rw,noexec,nosuid,nodev,size=64m,uid=65532,gid=65532,mode=1777",
                "--env=HOME=/work/temporary",
                "--env=LANG=C.UTF-8",
                "--workdir=/work",
                "--mount",
                "type=bind,source=${job.resolve("inputs")},target=/inputs,readonly",
                "--mount",
                "type=bind,source=${job.resolve("work")},target=/work",
                "--entrypoint=/usr/bin/timeout",
                config.imageDigest,
                "--signal=KILL",
                // Whole seconds, rounded up
                "${(timeoutMs + 999) / 1000}s",
            ) + child
        }

        /**
         * Interprets the container inspect output produced by cleanup. A non-zero exit is accepted
         * only when the daemon reports the container or object missing, and returns null because
         * nothing is left to remove. Otherwise the four tab-separated fields must be a 64-hex id,
         * the admitted image, this run's label and the key-derived name prefixed with '/'; the id
         * is returned.
         */
        private fun cleanupContainerId(
            observation: ToolOutputDto,
            config: DeliveryIsolationConfiguration,
            runId: String,
            key: String,
        ): String? {
            if (observation.exitCode != 0) {
                require(
                    (observation.stderrRedacted ?: "").contains("No such container") ||
                        (observation.stderrRedacted ?: "").contains("No such object"),
                ) { "Owned container absence was not confirmed" }
                return null
            }
            // Expected: container id, image digest, run label and container name, tab-separated
            val identity = (observation.stdoutRedacted ?: "").trim().split('\t')
            require(
                identity.size == 4 &&
                    Regex("[0-9a-f]{64}").matches(identity[0]) &&
                    identity[1] == config.imageDigest &&
                    identity[2] == runId &&
                    identity[3] == "/colter-delivery-$key",
            ) { "Container cleanup requires the exact invocation, owned run, pinned image and daemon identity" }
            return identity[0]
        }

        /**
         * Verifies that the given artifacts hold only successful isolation probes that finished
         * before generationStartedAt. An empty map passes at once.
         */
        fun requirePreGenerationOnly(
            root: Path,
            run: DeliveryRun,
            platform: DeliveryTestPlatform,
            configuration: DeliveryIsolationConfiguration,
            generationStartedAt: Instant,
            artifacts: Map<String, String>,
        ) {
            if (artifacts.isEmpty()) return
            val ownerships = artifacts
                .filterKeys { Regex("container-ownership-[0-9a-f]{32}\\.json").matches(it) }
                .mapValues { deliveryJson.decodeFromString<DeliveryIsolatedOwnership>(it.value) }
            // A non-empty map must hold at least one ownership record and no more than 512
            // entries.
            require(ownerships.isNotEmpty() && artifacts.size <= 512)
            require(
                artifacts.keys.all { name ->
                    ownerships.values.any { owner ->
                        HISTORY_KINDS.any { name == "container-$it-${owner.key}.json" }
                    }
                },
            ) { "A pre-execution refusal cannot hide unknown or generated-process execution" }
            // The probe classpath is the platform's driver entries joined with ':' as given,
            // without any translation to /inputs. Each entry must be absolute.
            val classpath = platform.driverClasspath.joinToString(":") { path ->
                require(Path.of(path).isAbsolute) { "Driver classpath entries must be absolute image paths" }
                path
            }
            // The driver classpath must be non-empty and free of duplicates.
            require(platform.driverClasspath.isNotEmpty() && platform.driverClasspath.distinct() == platform.driverClasspath)
            for ((name, owner) in ownerships) {
                // The ownership file name must match the key it contains, so a record cannot be
                // filed under another invocation's key.
                require(
                    owner.schemaVersion == 1 &&
                        owner.runId == run.id &&
                        owner.configuration == configuration &&
                        Regex("[0-9a-f]{32}").matches(owner.key) &&
                        name == "container-ownership-${owner.key}.json" &&
                        owner.parentPid > 0L,
                )
                require(
                    listOf("execution-start", "execution", "host-execution-ended", "job-reclaimed", "cleanup-observation")
                        .all { artifacts.containsKey("container-$it-${owner.key}.json") },
                ) { "The trusted baseline probe cannot omit its canonical execution and ended lifecycle" }
                val start = deliveryJson.decodeFromString<DeliveryIsolatedExecutionStart>(
                    artifacts.getValue("container-execution-start-${owner.key}.json"),
                )
                val receipt = deliveryJson.decodeFromString<DeliveryIsolatedExecutionReceipt>(
                    artifacts.getValue("container-execution-${owner.key}.json"),
                )
                // Unlike the execution verifiers, probes here are not tied to one shared host
                // parent process. Only the owner's start must precede the probe start.
                require(Instant.parse(owner.parentStartedAt) <= Instant.parse(start.observedAt)) {
                    "Trusted probe owner must predate its exact canonical execution, including preserved-start admission retries"
                }
                // The probe's last argument is the canary process id. It is read back from the
                // receipt, must be a positive number, and is then used to rebuild the expected
                // command.
                val canaryPid = receipt.command.last().toLongOrNull()
                require(canaryPid != null && canaryPid > 0L)
                // The expected probe child uses a fixed heap and processor count and a 15 second
                // timeout. The recorded command must equal it element for element.
                val child = listOf(
                    "/opt/java/openjdk/bin/java",
                    "-Xmx1024m",
                    "-XX:ActiveProcessorCount=2",
                    "-Djava.io.tmpdir=/work/temporary",
                    "-Duser.home=/work/temporary",
                    "-cp",
                    classpath,
                    "app.host.delivery.DeliveryProcessIsolationProbe",
                    canaryPid.toString(),
                )
                // The probe must have exited 0 with exactly the canary stdout, empty stderr and no
                // produced files. Its receipt must fall between the run start and
                // generationStartedAt.
                require(
                    start.configuration == configuration &&
                        receipt.configuration == configuration &&
                        start.command == receipt.command &&
                        receipt.command == containerCommand(root, configuration, run.id, owner.key, child, 15_000L) &&
                        Instant.parse(start.observedAt) >= Instant.parse(run.startedAt) &&
                        Instant.parse(receipt.observedAt) >= Instant.parse(start.observedAt) &&
                        Instant.parse(receipt.observedAt) < generationStartedAt &&
                        receipt.output.exitCode == 0 &&
                        (receipt.output.stdoutRedacted ?: "").trim() == "OWNED_PROCESS_CANARY_ISOLATED" &&
                        (receipt.output.stderrRedacted ?: "").isEmpty() &&
                        receipt.output.filesProduced.isEmpty(),
                ) { "Only the exact successful immutable-driver isolation probe before any worker may precede restored source" }
                requireEndedInvocation(owner, receipt, artifacts)
            }
        }

    /**
     * Checks the tail of one invocation's lifecycle. The ended and reclaimed tombstones must carry
     * the exact dispositions and times no earlier than the receipt. The cleanup observation is
     * re-parsed with cleanupContainerId, so a container that was still present needs a cleanup
     * receipt showing it was removed or already gone. A recovery record, when present, must show
     * the recovered disposition and a time after the receipt.
     */
    private fun requireEndedInvocation(
      owner: DeliveryIsolatedOwnership,
      receipt: DeliveryIsolatedExecutionReceipt,
      artifacts: Map<String, String>
    ) {
      for ((kind, disposition) in listOf(
        "host-execution-ended" to "HOST_EXECUTION_ENDED",
        "job-reclaimed" to "EPHEMERAL_INPUTS_AND_COMPILER_STATE_REMOVED"
      )) {
        // getValue throws if either tombstone is missing, and a missing observedAt fails
        // checkNotNull.
        val tombstone = deliveryJson.decodeFromString<Map<String, String>>(artifacts.getValue("container-$kind-${owner.key}.json"))
        require(
          tombstone["disposition"] == disposition &&
            Instant.parse(checkNotNull(tombstone["observedAt"])) >= Instant.parse(receipt.observedAt)
        ) { "An isolated invocation must retain its exact ended and reclaimed lifecycle" }
      }
      val observation = deliveryJson.decodeFromString<ToolOutputDto>(
        artifacts.getValue("container-cleanup-observation-${owner.key}.json")
      )
      // Replays the same identity checks cleanup made, so an observation of a foreign container,
      // run or image fails verification as well.
      val container = cleanupContainerId(observation, owner.configuration, owner.runId, owner.key)
      val cleanup = artifacts["container-cleanup-${owner.key}.json"]?.let { deliveryJson.decodeFromString<ToolOutputDto>(it) }
      require(!(container != null && cleanup == null)) { "Observed containers need an exact cleanup receipt" }
      if (cleanup != null) {
        // A container that is already gone counts as removed.
        require(cleanup.exitCode == 0 || cleanup.stderrRedacted.orEmpty().contains("No such container")) {
          "Container removal was not confirmed"
        }
      }
      artifacts["container-recovery-${owner.key}.json"]?.let {
        val recovery = deliveryJson.decodeFromString<Map<String, String>>(it)
        require(
          recovery["disposition"] == "ABANDONED_OWNER_RECOVERED" &&
            Instant.parse(checkNotNull(recovery["observedAt"])) >= Instant.parse(receipt.observedAt)
        ) { "Recovery must retain its canonical ended-invocation disposition" }
      }
    }

    // Maps a host path of an admitted input to its location inside the isolated container.
    private fun translateIsolatedPath(translated: Map<String, String>, directory: Path, value: String): String =
      when {
        translated.containsKey(value) -> translated.getValue(value)
        value == directory.toString() -> "/work"
        else -> {
          require(value.startsWith("$directory/")) { "An isolated command path is not an exact admitted input" }
          "/work/" + directory.relativize(Path.of(value))
        }
      }

    private fun isolatedChildArgument(translated: Map<String, String>, directory: Path, value: String): CharSequence =
      translateIsolatedPath(translated, directory, value)

    private fun preGenerationInputPath(platform: DeliveryTestPlatform, path: String): CharSequence {
      val hash = platform.artifacts.getValue(path)
      require(hash.matches(Regex("[0-9a-f]{64}")) && Path.of(path).fileName.toString().endsWith(".jar"))
      return "/inputs/$hash-${Path.of(path).fileName}"
    }
    }

  /**
   * Runs one host java command inside a fresh container and returns the command and its output.
   * The steps keep a fixed order: admission and recovery, ownership record, input staging, start
   * record, container run, cleanup, input re-hashing, copy-back and receipt. The outer finally
   * always writes the ended tombstone, retries cleanup if the inner one did not finish, and
   * reclaims the job directories.
   */
  fun execute(
    run: DeliveryRun,
    directory: Path,
    actual: List<String>,
    reads: List<Path>,
    shell: ShellExecutionBoundary,
    timeoutMs: Long,
  ): DeliverySandboxExecution {
    store.controls()
    val admitted = admittedRuntime()
    val client = client(admitted)
    // Abandoned containers from earlier invocations of this run are cleaned up before a new one
    // starts.
    reconcileAbandoned(run, admitted, client, shell)
    val owned = boundary.requireOwned(directory)
    // The working directory must be a real directory. The first argument must be this JVM's own
    // java binary with symlinks resolved, which isolatedChild then drops.
    require(
      Files.isDirectory(owned, LinkOption.NOFOLLOW_LINKS) &&
        actual.firstOrNull() == Path.of(System.getProperty("java.home")).toRealPath().resolve("bin/java").toString()
    ) { "Only a canonical Java compiler or exact trusted driver may enter the isolated runtime" }
    // Exactly one argument must be a known entry, and it decides which staging and copy-back
    // branches run below.
    val entry = actual.firstOrNull { it in ENTRIES }
    require(entry != null && actual.count { it in ENTRIES } == 1)
    // Same 1 s to 1 h range that containerCommand enforces, checked before any job state is
    // created.
    require(timeoutMs in 1000..3_600_000) { "An isolated process requires a bounded positive runtime budget" }
    // The key hashes the run id, the arguments and a random UUID joined by a 0x1E separator,
    // keeping 32 characters. The UUID gives repeated identical commands distinct keys.
    // containerCommand later requires the key to be lowercase hex.
    val key = deliveryHash("${run.id}\u001e${actual.joinToString("\u001e")}\u001e${UUID.randomUUID()}").take(32)
    val job = boundary.requireOwned(
      store.root.resolve("State/Isolation/jobs/$key")
    )
    // A fresh key must not collide with an existing job directory, because cleanup and reclaim
    // find jobs by key.
    require(!Files.exists(job, LinkOption.NOFOLLOW_LINKS)) {
      "An invocation cannot reuse another durable job identity"
    }
    val control = Files.createDirectories(boundary.requireOwned(job.resolve("control")))
    // The control directory holds the cidfile named in the container command and is the shell's
    // working directory. Only the owner can access it.
    Files.setPosixFilePermissions(control, PosixFilePermissions.fromString("rwx------"))
    val parent = ProcessHandle.current()
    // Stores this host process's pid and native start time. reconcileAbandoned compares both
    // against a live process to decide whether the owner still exists. A process with no start
    // time cannot run here.
    val ownership = DeliveryIsolatedOwnership(
      1,
      admitted,
      run.id,
      key,
      parent.pid(),
      parent.info().startInstant()
        .orElseThrow { IllegalStateException("Native process start identity is required") }.toString(),
    )
    // Saved before any staging, so if the host dies later, reconcileAbandoned can find and clean
    // this job.
    store.saveArtifact(
      "Artifacts/${run.id}/container-ownership-$key.json",
      deliveryJson.encodeToString(DeliveryIsolatedOwnership.serializer(), ownership),
    )
    // Set only after the inner cleanup returns. If that cleanup throws, the outer finally tries
    // again.
    var cleanupConfirmed = false
    try {
      val inputs = Files.createDirectories(boundary.requireOwned(job.resolve("inputs")))
      // Inputs are world readable and work is world writable because the container runs as user
      // 65532 rather than the host user.
      Files.setPosixFilePermissions(inputs, PosixFilePermissions.fromString("rwxr-xr-x"))
      val work = Files.createDirectories(boundary.requireOwned(job.resolve("work")))
      Files.setPosixFilePermissions(work, PosixFilePermissions.fromString("rwxrwxrwx"))
      // One to 192 distinct JARs may be staged, each 1 byte to 100 MB, with at most 1 GB in total.
      require(reads.isNotEmpty() && reads.distinct().size <= 192)
      var inputBytes = 0L
      val translated = linkedMapOf<String, String>()
      reads.distinct().forEach { path ->
        store.controls()
        val original = boundary.requireOwned(path)
        require(
          Files.isRegularFile(original, LinkOption.NOFOLLOW_LINKS) &&
            original.fileName.toString().endsWith(".jar") && Files.size(original) in 1..100_000_000L
        )
        inputBytes += Files.size(original)
        require(inputBytes <= 1_000_000_000L) { "Isolated immutable input budget exceeded" }
        // Each JAR is stored under its content hash plus its file name, so equal content shares
        // one file. An existing file must hash the same before it is reused.
        val hash = deliveryHash(Files.readAllBytes(original))
        val name = "$hash-${original.fileName}"
        // The name pattern also rejects file names containing characters other than letters,
        // digits, '_', '.' and '-'.
        require(name.matches(Regex("[0-9a-f]{64}-[A-Za-z0-9_.-]+\\.jar")))
        val target = boundary.requireOwned(inputs.resolve(name))
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
          require(
            Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) &&
              deliveryHash(Files.readAllBytes(target)) == hash
          )
        } else {
          Files.copy(original, target)
          // Copies are made read-only. After the run, every copy is re-hashed against its host
          // original.
          Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("r--r--r--"))
        }
        // translated maps each host path string to its guest path. isolatedChild uses it to
        // rewrite classpath and other path arguments.
        translated[original.toString()] = "/inputs/$name"
      }
      // Only the generated test main gets native SQLite libraries. Their hashes are kept for the
      // post-run check.
      val nativeInputs =
        if (entry == "app.host.delivery.DeliveryGeneratedJunitMain") {
          prepareSqliteInputs(reads, inputs, run.id, key)
        } else {
          emptyMap()
        }
      val child = isolatedChild(actual, owned, translated)
      if (entry == "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler") {
        // For the compiler, only .kt files under source are copied into work. An empty writable
        // classes directory is created to receive the -d output.
        copyTree(owned.resolve("source"), work.resolve("source"), sourceOnly = true)
        val classes = Files.createDirectories(boundary.requireOwned(work.resolve("classes")))
        Files.setPosixFilePermissions(classes, PosixFilePermissions.fromString("rwxrwxrwx"))
      }
      if (entry == "app.host.delivery.DeliveryGeneratedJunitMain") {
        // A stale host report is deleted first, so any report present afterwards can only come
        // from this run.
        Files.deleteIfExists(boundary.requireOwned(owned.resolve("junit.json")))
      }
      val command = containerCommand(store.root, admitted, run.id, key, child, timeoutMs)
      // The start record is saved before the container runs, holding the exact command the
      // verifiers later rebuild.
      store.saveArtifact(
        "Artifacts/${run.id}/container-execution-start-$key.json",
        deliveryJson.encodeToString(
          DeliveryIsolatedExecutionStart.serializer(),
          DeliveryIsolatedExecutionStart(admitted, command, deliveryNow()),
        ),
      )
      // The hook sees the final command and the control directory after all staging and before the
      // container starts.
      afterPrepared?.invoke(command, control)
      // A shell failure is saved as an execution-failure artifact and turned into a retryable
      // gate.
      val result = try {
        when (
          val executed = shell.runControlledDeliveryTest(control.toFile(), command, control.toFile(), timeoutMs)
        ) {
          is ShellExecutionBoundary.Result.Ok -> executed.value
          is ShellExecutionBoundary.Result.Failure -> {
            store.saveArtifact(
              "Artifacts/${run.id}/container-execution-failure-$key.json",
              deliveryJson.encodeToString(
                mapOf(
                  "code" to executed.code,
                  "message" to executed.message,
                  "observedAt" to deliveryNow(),
                )
              ),
            )
            throw DeliveryGate(
              DeliveryState.FAILED_RETRYABLE,
              "Isolated generated process failed: ${executed.code}: ${executed.message}",
              true,
            )
          }
        }
      } catch (interrupted: InterruptedException) {
        // Clears the interrupt flag so the interrupted record can be written, restores the flag
        // afterwards, and rethrows the original exception.
        val restore = Thread.interrupted()
        try {
          store.saveArtifact(
            "Artifacts/${run.id}/container-execution-interrupted-$key.json",
            deliveryJson.encodeToString(
              mapOf(
                "observedAt" to deliveryNow(),
                "disposition" to "INTERRUPTED",
              )
            ),
          )
        } finally {
          if (restore) Thread.currentThread().interrupt()
        }
        throw interrupted
      } finally {
        // Cleanup runs whether the container exited normally, failed or was interrupted.
        cleanup(ownership, client, shell)
        cleanupConfirmed = true
      }
      // Admitted inputs must be byte-identical after the isolated run.
      translated.forEach { (original, guest) ->
        val copied = boundary.requireOwned(
          inputs.resolve(guest.substringAfter("/inputs/"))
        )
        // The guest copy is compared with its host original, so a change to either side during the
        // run throws.
        if (deliveryHash(Files.readAllBytes(copied)) !=
          deliveryHash(Files.readAllBytes(Path.of(original)))
        ) {
          throw IllegalArgumentException("Isolated execution modified an immutable admitted artifact")
        }
      }
      // The native SQLite libraries are re-hashed against the hashes taken when they were
      // extracted.
      nativeInputs.forEach { (path, expected) ->
        if (deliveryHash(Files.readAllBytes(path)) != expected) {
          throw IllegalArgumentException(
            "Isolated execution modified an immutable SQLite native input"
          )
        }
      }
      // Compiled classes are copied back only on exit code 0, after the host classes tree has been
      // emptied. copyTree accepts only app/host/ and META-INF/ entries.
      if (entry == "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler" && result.exitCode == 0) {
        resetTree(owned.resolve("classes"))
        copyTree(work.resolve("classes"), owned.resolve("classes"), sourceOnly = false)
      }
      if (entry == "app.host.delivery.DeliveryGeneratedJunitMain") {
        val report = boundary.requireOwned(work.resolve("junit.json"))
        // An exit code of 0 without a report file is treated as a blocked internal failure. The
        // receipt is saved first so the history stays complete.
        if (result.exitCode == 0 && !Files.isRegularFile(report, LinkOption.NOFOLLOW_LINKS)) {
          store.saveArtifact(
            "Artifacts/${run.id}/container-execution-$key.json",
            deliveryJson.encodeToString(
              DeliveryIsolatedExecutionReceipt(
                admitted,
                command,
                result,
                deliveryNow(),
              )
            ),
          )
          throw DeliveryGate(
            DeliveryState.BLOCKED_INTERNAL,
            "Generated process exited successfully without a trusted JUnit report",
          )
        }
        if (Files.isRegularFile(report, LinkOption.NOFOLLOW_LINKS)) {
          // A report larger than 256000 bytes throws; otherwise it replaces the host junit.json.
          require(Files.size(report) <= 256_000)
          Files.copy(report, boundary.requireOwned(owned.resolve("junit.json")), StandardCopyOption.REPLACE_EXISTING)
        }
      }
      // The receipt holds the command, the output and the observation time. The verifiers check
      // these against the start record and the run deadline.
      store.saveArtifact(
        "Artifacts/${run.id}/container-execution-$key.json",
        deliveryJson.encodeToString(
          DeliveryIsolatedExecutionReceipt(
            admitted,
            command,
            result,
            deliveryNow(),
          )
        ),
      )
      return DeliverySandboxExecution(command = command, output = result)
    } finally {
      // The interrupt flag is cleared while the tombstone, cleanup and reclaim run, and is
      // restored at the end.
      val interrupted = Thread.interrupted()
      try {
        // The ended tombstone is written on every exit path, including failures before the
        // container started. reconcileAbandoned uses it to tell that a live owner is finished with
        // this job.
        store.saveArtifact(
          "Artifacts/${run.id}/container-host-execution-ended-$key.json",
          deliveryJson.encodeToString(
            mapOf(
              "disposition" to "HOST_EXECUTION_ENDED",
              "observedAt" to deliveryNow(),
            )
          ),
        )
        if (!cleanupConfirmed) cleanup(ownership, client, shell)
        reclaim(ownership)
      } finally {
        if (interrupted) Thread.currentThread().interrupt()
      }
    }
  }

    /**
     * Extracts the Linux aarch64 and x86_64 native libraries from the single admitted JAR whose
     * name contains -sqlite-jdbc-. They become read-only files under inputs, and the JAR hash plus
     * per-file hashes are saved as an artifact. Returns a map from target path to hash. Zero or
     * several matching JARs make single throw.
     */
    private fun prepareSqliteInputs(
        reads: List<Path>,
        inputs: Path,
        runId: String,
        key: String,
    ): Map<Path, String> {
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
                // Each entry must be a file of 1 byte to 2 MB. Reading at most one byte past that
                // limit and comparing with the declared size rejects content whose length differs
                // from the entry header.
                require(!entry.isDirectory && entry.size in 1..2_000_000L)
                val bytes = jar.getInputStream(entry).use { it.readNBytes(2_000_001) }
                require(bytes.size.toLong() == entry.size)

                val target = boundary.requireOwned(
                    inputs.resolve("sqlite-native/$architecture/libsqlitejdbc.so"),
                )
                Files.createDirectories(target.parent)
                Files.write(target, bytes)
                Files.setPosixFilePermissions(
                    target,
                    PosixFilePermissions.fromString("r--r--r--"),
                )
                input[target] = deliveryHash(bytes)
            }
        }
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

    /**
     * Runs recovery only when the run's artifact directory already holds an ownership record. A
     * run that never started a container therefore needs no admitted runtime.
     */
    fun recoverAbandoned(run: DeliveryRun, shell: ShellExecutionBoundary) {
        store.controls()
        val artifacts = boundary.sourcePath(store.root, "Artifacts/${run.id}")
        if (!Files.exists(artifacts, NOFOLLOW_LINKS) ||
            Files.list(artifacts).use { paths -> paths.noneMatch { it.fileName.toString()
                .startsWith("container-ownership-") && it.fileName.toString().endsWith(".json") } }) {
            return
        }
        val configuration = admittedRuntime()
        reconcileAbandoned(run, configuration, client(configuration), shell)
    }

    /**
     * Checks that the run's retained container history holds only pre-generation isolation probes.
     * A run with no such history passes.
     */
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

    /**
     * Reads every container-*.json artifact of the run into a map from file name to text, at most
     * 512 files of at most 64000 bytes each. The verifiers receive exactly this map.
     */
    fun retainedHistory(run: DeliveryRun): Map<String, String> {
        val directory = boundary.sourcePath(store.root, "Artifacts/" + run.id)
        if (!Files.exists(directory, NOFOLLOW_LINKS)) return emptyMap()
        val artifacts = Files.list(directory).use { paths ->
            paths.filter {
                it.fileName.toString().startsWith("container-") && it.fileName.toString().endsWith(".json")
            }.toList()
        }
        require(artifacts.size <= 512) {
            "Isolated pre-generation history exceeded its bounded run budget"
        }
        return artifacts.associate { path ->
            val owned = boundary.requireOwned(path)
            require(Files.isRegularFile(owned, NOFOLLOW_LINKS) && Files.size(path) <= 64_000L)
            path.fileName.toString() to
                store.readArtifact("Artifacts/${run.id}/${path.fileName}")
        }
    }

    /**
     * Reads the run's retained history and requires it to show one failed compilation preceded
     * only by probes.
     */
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

    /**
     * Reads the run's retained history and checks it against the given invocations, in order.
     */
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

    /**
     * Loads the admitted runtime configuration and rejects it unless it is schema 1, Java feature
     * 21 and a digest-pinned image. The client binary must be at its fixed path with the recorded
     * hash, and the daemon socket must be the docker.sock under a fixed control directory. A
     * missing configuration blocks externally.
     */
    private fun admittedRuntime(): DeliveryIsolationConfiguration {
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
        require(
            configuration.schemaVersion == 1 &&
                configuration.javaFeature == 21 &&
                Regex("eclipse-temurin@sha256:[0-9a-f]{64}").matches(configuration.imageDigest),
        ) { "An immutable admitted JDK 21 container is required" }
        val client = Path.of(configuration.dockerBinary)
        require(
            configuration.dockerBinary == "/opt/homebrew/bin/docker" &&
                Files.isExecutable(client) &&
                configuration.dockerBinaryHash == deliveryHash(Files.readAllBytes(client)),
        ) { "Admitted container client changed" }
        // The socket is checked against a default boundary, not the executor's own.
        val socket = ColterPathBoundary().requireOwned(Path.of(configuration.daemonSocket))
        // The socket must exist and be neither a regular file nor a directory, which a Unix socket
        // satisfies.
        require(
            socket.toString().startsWith("/Volumes/Colter Drive/Colter/VM/control/") &&
                socket.fileName.toString() == "docker.sock" &&
                Files.exists(socket, NOFOLLOW_LINKS) &&
                !Files.isRegularFile(socket, NOFOLLOW_LINKS) &&
                !Files.isDirectory(socket, NOFOLLOW_LINKS),
        ) { "Only the explicitly Colter-owned local daemon socket is authorised" }
        return configuration
    }

    /**
     * Base client command for cleanup inspection and removal, creating the shared config directory
     * and pointing at the admitted daemon socket. containerCommand builds the same prefix itself.
     */
    private fun client(configuration: DeliveryIsolationConfiguration): List<String> {
        val directory = Files.createDirectories(
            boundary.requireOwned(store.root.resolve("State/Isolation/docker")),
        )
        return listOf(
            configuration.dockerBinary,
            "--config", directory.toString(),
            "--host", "unix://${configuration.daemonSocket}",
        )
    }


    /**
     * For each ownership record of the run, cleans and reclaims the job and writes a recovery
     * record. The one exception is an owner process that is alive with the same start time and has
     * not yet written its ended tombstone.
     */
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
        require(ownershipFiles.size <= 512) {
            "Isolated invocation history exceeded its bounded run budget"
        }
        ownershipFiles.forEach { path ->
            val owned = boundary.requireOwned(path)
            // Each ownership file must be a regular file of at most 64000 bytes.
            require(Files.isRegularFile(owned, NOFOLLOW_LINKS) && Files.size(path) <= 64_000L)
            val ownership = deliveryJson.decodeFromString(
                DeliveryIsolatedOwnership.serializer(),
                Files.readString(path),
            )
            // The record must match the run, the currently admitted configuration and its own file
            // name.
            require(
                ownership.schemaVersion == 1 &&
                    ownership.runId == run.id &&
                    ownership.configuration == configuration &&
                    path.fileName.toString() ==
                    "container-ownership-" + ownership.key + ".json" &&
                    Regex("[0-9a-f]{32}").matches(ownership.key) &&
                    ownership.parentPid > 0,
            )
            // Parsed only to reject a malformed start time before any cleanup runs.
            Instant.parse(ownership.parentStartedAt)
            val owner = ProcessHandle.of(ownership.parentPid)
            // A live process with the recorded pid but a different start time does not match the
            // owner, so the job counts as abandoned.
            if (owner.isPresent && owner.get().isAlive) {
                val observedStart = owner.get().info().startInstant()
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
            // A job whose owner has already ended its host execution is cleaned and reclaimed here
            // again and gets a recovery record.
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

    /**
     * Finds the invocation's container by the cidfile id when that id is 64 hex characters, and
     * otherwise by its key-derived name. It inspects the container and saves the inspection. It
     * force-removes the container only if cleanupContainerId confirms it is this run's container
     * of the admitted image. Shell failures during inspection or removal become blocked internal
     * gates.
     */
    private fun cleanup(job: DeliveryIsolatedOwnership, client: List<String>, shell: ShellExecutionBoundary) {
        val token = job.key
        val run = job.runId
        val configuration = job.configuration
        val control = boundary.requireOwned(store.root.resolve("State/Isolation/jobs/$token/control"))
        val identity = boundary.requireOwned(control.resolve("container.id"))
        val stableName = "colter-delivery-$token"
        val interrupted = Thread.interrupted()
        try {
            val id = if (Files.exists(identity, LinkOption.NOFOLLOW_LINKS)) {
                require(Files.isRegularFile(identity, LinkOption.NOFOLLOW_LINKS) && Files.size(identity) <= 65)
                Files.readString(identity).trim().also {
                    // An empty or shorter id passes this check but falls back to the stable name
                    // below.
                    require(it.matches(Regex("[0-9a-f]{0,64}"))) { "Invalid owned container identity" }
                }
            } else null
            val selector = id?.takeIf { it.length == 64 } ?: stableName
            val inspection = when (
                val result = shell.runControlledDeliveryTest(control.toFile(), client + listOf("container", "inspect", "--format", "{{.Id}}\t{{.Config.Image}}\t{{index .Config.Labels \"colter.delivery.run\"}}\t{{.Name}}", selector), control.toFile(), 10_000)
            ) {
                is ShellExecutionBoundary.Result.Ok -> result.value
                is ShellExecutionBoundary.Result.Failure -> throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Owned container cleanup inspection failed: ${result.code}")
            }
            // The observation is saved before any removal, and requireEndedInvocation later
            // re-parses it.
            store.saveArtifact("Artifacts/$run/container-cleanup-observation-$token.json", deliveryJson.encodeToString(ToolOutputDto.serializer(), inspection))
            val target = cleanupContainerId(inspection, configuration, run, token)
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
                    throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Owned container termination was not confirmed")
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * Deletes the staged inputs and the job's work source, classes and temporary trees, then
     * records the reclaimed tombstone. The control directory and any other work contents remain.
     */
    private fun reclaim(job: DeliveryIsolatedOwnership) {
        val root = boundary.requireOwned(store.root.resolve("State/Isolation/jobs/${job.key}"))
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

    /**
     * Copies a tree through the boundary, creating directories and copying regular files. Source
     * mode takes only .kt files, at most 24 files and 4 MB. Class mode takes only paths under
     * app/host/ or META-INF/, at most 10000 files and 64 MB. Any other file throws.
     */
    private fun copyTree(input: Path, output: Path, sourceOnly: Boolean) {
        val source = boundary.requireOwned(input)
        require(Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS))
        Files.createDirectories(boundary.requireOwned(output))
        var count = 0
        var bytes = 0L
        // The walk includes the root itself, whose empty relative path maps to output.
        Files.walk(source).use { files ->
            files.forEach { input ->
                val current = boundary.requireOwned(input)
                val relative = source.relativize(current)
                val target = boundary.requireOwned(output.resolve(relative))
                if (Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(target)
                } else {
                    require(Files.isRegularFile(current, LinkOption.NOFOLLOW_LINKS) &&
                        if (sourceOnly) current.toString().endsWith(".kt") else
                            relative.toString().startsWith("app/host/") || relative.toString().startsWith("META-INF/")
                    )
                    count += 1
                    bytes += Files.size(current)
                    require(count <= if (sourceOnly) 24 else 10_000)
                    require(bytes <= if (sourceOnly) 4_000_000L else 64_000_000L)
                    Files.copy(current, target, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    /**
     * Deletes a directory tree. Reverse path order visits children before their parents, so each
     * directory is already empty when deleted. A missing path is a no-op.
     */
    private fun resetTree(directory: Path) {
        val path = boundary.requireOwned(directory)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        require(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
        Files.walk(path).use { files ->
            files.sorted(Comparator.reverseOrder()).forEach { Files.delete(boundary.requireOwned(it)) }
        }
    }

  /**
   * Final record of an invocation: the configuration, the exact container command, the captured
   * output and the observation time.
   */
  @Serializable
  data class DeliveryIsolatedExecutionReceipt(
    val configuration: DeliveryIsolationConfiguration,
    val command: List<String>,
    val output: ToolOutputDto,
    val observedAt: String
  )

    /**
     * Record written just before the container starts. The verifiers require its command to equal
     * the receipt's.
     */
    @Serializable
    internal data class DeliveryIsolatedExecutionStart(
        val configuration: DeliveryIsolationConfiguration,
        val command: List<String>,
        val observedAt: String,
    )

    /**
     * Record saved before staging that ties a job key to a run, a configuration and a host process
     * identity made of pid and native start time.
     */
    @Serializable
    data class DeliveryIsolatedOwnership(
        val schemaVersion: Int,
        val configuration: DeliveryIsolationConfiguration,
        val runId: String,
        val key: String,
        val parentPid: Long,
        val parentStartedAt: String,
    )
}
