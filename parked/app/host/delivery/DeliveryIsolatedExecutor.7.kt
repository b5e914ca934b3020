package app.host.delivery

import app.shared.contracts.http.ToolOutputDto
import java.nio.file.Path
import java.time.Instant
import kotlinx.serialization.decodeFromString

class DeliveryIsolatedExecutor {
    companion object {
        // Artifact kinds a job may record as container-<kind>-<key>.json
        private val HISTORY_KINDS: Set<String> = setOf(
            "ownership",
            "execution-start",
            "execution",
            "host-execution-ended",
            "job-reclaimed",
            "cleanup-observation",
        )

        fun containerCommand(
            root: Path,
            config: DeliveryIsolationConfiguration,
            runId: String,
            key: String,
            child: List<String>,
            timeoutMs: Long,
        ): List<String> {
            // The key must be 32 lowercase hex characters, because it is embedded in paths and the
            // container name. The timeout must be between 1 s and 1 h.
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

        private fun cleanupContainerId(
            observation: ToolOutputDto,
            config: DeliveryIsolationConfiguration,
            runId: String,
            key: String,
        ): String? {
            // A failed inspection is accepted only when stderr confirms the container is gone; the
            // result is then null and there is no id to clean up.
            if (observation.exitCode != 0) {
                require(
                    (observation.stderrRedacted ?: "").contains("No such container") ||
                        (observation.stderrRedacted ?: "").contains("No such object"),
                ) { "Owned container absence was not confirmed" }
                return null
            }
            // Expected: container id, image digest, run label and container name, tab-separated
            val identity = (observation.stdoutRedacted ?: "").trim().split('\t')
            // The name field carries a leading slash, so the expected value is "/colter-delivery-"
            // plus the key rather than the bare container name.
            require(
                identity.size == 4 &&
                    Regex("[0-9a-f]{64}").matches(identity[0]) &&
                    identity[1] == config.imageDigest &&
                    identity[2] == runId &&
                    identity[3] == "/colter-delivery-$key",
            ) { "Container cleanup requires the exact invocation, owned run, pinned image and daemon identity" }
            return identity[0]
        }

        fun requirePreGenerationOnly(
            root: Path,
            run: DeliveryRun,
            platform: DeliveryTestPlatform,
            configuration: DeliveryIsolationConfiguration,
            generationStartedAt: Instant,
            artifacts: Map<String, String>,
        ) {
            // With no artifacts there is nothing to check, and the call returns without verifying
            // anything.
            if (artifacts.isEmpty()) return
            val ownerships = artifacts
                .filterKeys { Regex("container-ownership-[0-9a-f]{32}\\.json").matches(it) }
                .mapValues { deliveryJson.decodeFromString<DeliveryIsolatedOwnership>(it.value) }
            // At least one ownership record is required, and at most 512 artifacts are accepted in
            // total.
            require(ownerships.isNotEmpty() && artifacts.size <= 512)
            // Every artifact must be one of the history kinds for some recorded owner's key, so a
            // stray or differently named file rejects the whole set.
            require(
                artifacts.keys.all { name ->
                    ownerships.values.any { owner ->
                        HISTORY_KINDS.any { name == "container-$it-${owner.key}.json" }
                    }
                },
            ) { "A pre-execution refusal cannot hide unknown or generated-process execution" }
            // Entries are joined with ':' into one -cp value, and each must be an absolute path
            // inside the image.
            val classpath = platform.driverClasspath.joinToString(":") { path ->
                require(Path.of(path).isAbsolute) { "Driver classpath entries must be absolute image paths" }
                path
            }
            require(platform.driverClasspath.isNotEmpty() && platform.driverClasspath.distinct() == platform.driverClasspath)
            for ((name, owner) in ownerships) {
                // The file name must match the owner's own key, so an ownership record cannot be
                // filed under another job's name.
                require(
                    owner.schemaVersion == 1 &&
                        owner.runId == run.id &&
                        owner.configuration == configuration &&
                        Regex("[0-9a-f]{32}").matches(owner.key) &&
                        name == "container-ownership-${owner.key}.json" &&
                        owner.parentPid > 0L,
                )
                // Each owner needs its full lifecycle, from start through cleanup observation,
                // recorded under its own key.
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
                // Start admission may be retried, so the owner only has to predate the canonical
                // start, not equal it.
                require(Instant.parse(owner.parentStartedAt) <= Instant.parse(start.observedAt)) {
                    "Trusted probe owner must predate its exact canonical execution, including preserved-start admission retries"
                }
                // The recorded command ends with the probe's own argument, so the last element
                // must be the canary pid that the rebuilt child command repeats.
                val canaryPid = receipt.command.last().toLongOrNull()
                require(canaryPid != null && canaryPid > 0L)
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
                // The receipt must match a command rebuilt here with a 15000 ms timeout, which
                // renders as "15s", so any changed flag, image, key or classpath fails the match.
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
                        receipt.output.artifacts.isEmpty(),
                ) { "Only the exact successful immutable-driver isolation probe before any worker may precede restored source" }
                // The invocation must also be shown to have ended before this owner counts as
                // complete.
                requireEndedInvocation(owner, receipt, artifacts)
            }
        }
    }
}
