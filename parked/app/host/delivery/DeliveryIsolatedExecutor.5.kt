package app.host.delivery

import java.nio.file.Path
import java.time.Instant

class DeliveryIsolatedExecutor {
    companion object {
        // Returns the artifacts of the single isolation probe a peer run recorded before generation started.
        fun sharedPreparationProbe(
            peer: DeliveryRun,
            artifacts: Map<String, String>,
            owner: DeliveryIsolatedOwnership,
            generationStartedAt: Instant
        ): Map<String, String> {
            // Ownership records are named by a 32-character lowercase hex key; any other artifact
            // name is not treated as an owner record.
            val ownershipArtifacts = artifacts.filterKeys { it.matches(Regex("""container-ownership-[0-9a-f]{32}\.json""")) }
            val owners = ownershipArtifacts.values.map {
                deliveryJson.decodeFromString(DeliveryIsolatedOwnership.serializer(), it)
            }
            // A probe must belong to the peer run, share this owner's parent process identity and
            // configuration, and have an execution receipt whose command names the probe class.
            val probes = owners.filter { candidate ->
                candidate.runId == peer.id &&
                    candidate.parentPid == owner.parentPid &&
                    candidate.parentStartedAt == owner.parentStartedAt &&
                    candidate.configuration == owner.configuration &&
                    run {
                        val value = artifacts["container-execution-${candidate.key}.json"] ?: return@run false
                        val receipt = deliveryJson.decodeFromString(DeliveryIsolatedExecutionReceipt.serializer(), value)
                        receipt.command.contains(DeliveryProcessIsolationProbe::class.java.name) &&
                            Instant.parse(receipt.observedAt) < generationStartedAt
                    }
            }
            // No matching probe is not an error; the caller receives an empty map.
            if (probes.isEmpty()) return emptyMap()
            // Two or more matching probes fail instead of picking one, since the result must come
            // from a single invocation.
            require(probes.size == 1) { "Shared-platform preparation provenance is ambiguous" }
            val key = probes.single().key
            // Every artifact for the chosen key is returned, whatever its kind, because all share
            // the "-key.json" suffix.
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
            // The artifact set must be non-empty and hold at most 512 entries before any decoding
            // starts.
            require(artifacts.isNotEmpty() && artifacts.size <= 512) { "Failed requirement." }
            val values = artifacts.filterKeys { it.matches(Regex("""container-ownership-[0-9a-f]{32}\.json""")) }
                .values.map { deliveryJson.decodeFromString(DeliveryIsolatedOwnership.serializer(), it) }
            // Every artifact name must be a known history kind for some recorded owner key, so no
            // unrecognized file can sit beside the failed compilation.
            require(values.isNotEmpty() && artifacts.keys.all { name -> values.any { value -> HISTORY_KINDS.any { kind -> name == "container-$kind-${value.key}.json" } } }) {
                "Failed compilation recovery cannot hide unknown invocation history"
            }
            val compiled = values.filter { value ->
                val receipt = artifacts["container-execution-${value.key}.json"]
                receipt != null && deliveryJson.decodeFromString(DeliveryIsolatedExecutionReceipt.serializer(), receipt)
                    .command.contains("org.jetbrains.kotlin.cli.jvm.K2JVMCompiler")
            }
            // Exactly one owner may have run the Kotlin compiler; zero or several fail.
            require(compiled.size == 1) { "Exactly one completed failed Kotlin compiler is required" }
            val owner = compiled.single()
            // The compiler invocation must keep all five lifecycle records, from start through
            // cleanup observation.
            require(listOf("execution-start", "execution", "host-execution-ended", "job-reclaimed", "cleanup-observation").all {
                artifacts.containsKey("container-$it-${owner.key}.json")
            }) { "Failed compilation must retain its complete original ended and reclaimed lifecycle" }
            // All owners, not only the compiler's, must share one parent process and
            // configuration, and that parent must have started no later than the run.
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
            val inputs = platform.artifacts.mapValues { (path, hash) ->
                require(hash.matches(Regex("""[0-9a-f]{64}"""))) { "Failed requirement." }
                "/inputs/$hash-${Path.of(path).fileName}"
            }
            val expected = containerCommand(
                root,
                configuration,
                run.id,
                owner.key,
                isolatedChild(compiler, directory, inputs),
                run.mission.contract.budget.timeBudgetMs.coerceAtMost(600_000L)
            )
            // The rebuilt command must match the recorded start, the receipt and the result
            // exactly, and the compiler must have exited with 1.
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
            // Artifacts under any other key are treated as earlier isolation probes and must be
            // present.
            val probes = artifacts.filterKeys { !it.endsWith("-${owner.key}.json") }
            require(probes.isNotEmpty()) { "Failed compilation requires its original trusted isolation admission" }
            requirePreGenerationOnly(root, run, original, configuration, Instant.parse(start.observedAt), probes)
        }
    }
}
