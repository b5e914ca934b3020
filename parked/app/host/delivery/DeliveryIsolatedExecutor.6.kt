package app.host.delivery

import java.nio.file.Path
import java.time.Instant

class DeliveryIsolatedExecutor {
    companion object {
        private val HISTORY_KINDS: Set<String>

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
            require(invocations.size in 1..9 && artifacts.isNotEmpty() && artifacts.size <= 512)
            val owners = artifacts.filterKeys { it.matches("container-ownership-[0-9a-f]{32}\\.json".toRegex()) }.values.map {
                deliveryJson.decodeFromString<DeliveryIsolatedOwnership>(it)
            }
            // With n invocations, owners must number between n + 1 and 2n + 1: one owner per
            // invocation, one pre-generation probe, and at most one repeated probe per invocation.
            // Every artifact must be a known history kind for some owner.
            require(owners.size in invocations.size + 1..(invocations.size * 2 + 1) && owners.map { it.key }.distinct().size == owners.size &&
                artifacts.keys.all { name -> owners.any { owner -> HISTORY_KINDS.any { kind -> name == "container-$kind-${owner.key}.json" } } }) {
                "Failed execution recovery must retain every original invocation and bounded trusted admission probes"
            }
            val anchor = owners.first()
            // All owners must share one parent process identity, taken from the first owner, whose
            // start precedes the run's start.
            require(owners.all { it.schemaVersion == 1 && it.runId == run.id && it.configuration == configuration &&
                it.key.matches("[0-9a-f]{32}".toRegex()) && it.parentPid == anchor.parentPid && it.parentPid > 0 &&
                it.parentStartedAt == anchor.parentStartedAt && java.time.Instant.parse(it.parentStartedAt) <= java.time.Instant.parse(run.startedAt) })
            require(owners.all { owner ->
                listOf("execution-start", "execution", "host-execution-ended", "job-reclaimed", "cleanup-observation")
                    .all { artifacts.containsKey("container-$it-${owner.key}.json") }
            }) {
                "Every retained invocation or trusted probe needs its complete ended and reclaimed lifecycle"
            }
            // The deadline is the run start plus the mission's time budget in milliseconds; every
            // interval must end by it.
            val limit = java.time.Instant.parse(run.startedAt).plusMillis(run.mission.contract.budget.timeBudgetMs)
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
            // Sorted by start time, each interval must end no later than the next begins; touching
            // endpoints are allowed, so with n = 2 and one probe, three back-to-back intervals
            // pass.
            require(timeline.values.sortedBy { it.first }.zipWithNext().all { (left, right) -> left.second <= right.first }) {
                "Original isolated invocations and trusted admission probes cannot overlap"
            }

            val consumed = mutableSetOf<String>()
            var previousEnd = generationStartedAt
            invocations.forEach { invocation ->
                val owner = requireNotNull(owners.singleOrNull { candidate ->
                    artifacts["container-execution-${candidate.key}.json"]?.let {
                        deliveryJson.decodeFromString<DeliveryIsolatedExecutionReceipt>(it).command == invocation.executedCommand
                    } == true
                }) { "Each original execution needs one exact recorded owner" }
                // Adding to the consumed set rejects two invocations resolving to the same owner.
                require(consumed.add(owner.key) && listOf("execution-start", "execution", "host-execution-ended", "job-reclaimed", "cleanup-observation")
                    .all { artifacts.containsKey("container-$it-${owner.key}.json") }) {
                    "Each actual compiler or generated test requires its distinct ended and reclaimed lifecycle"
                }
                val start = deliveryJson.decodeFromString<DeliveryIsolatedExecutionStart>(
                    artifacts.getValue("container-execution-start-${owner.key}.json"))
                val receipt = deliveryJson.decodeFromString<DeliveryIsolatedExecutionReceipt>(
                    artifacts.getValue("container-execution-${owner.key}.json"))
                // Input paths are rewritten to their in-container name, keyed by a 64-hex hash
                // plus the file name.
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
            val trusted = owners.filter { it.key !in consumed }
            // Owners not consumed by an invocation are trusted probes; exactly one of them must
            // have ended before generation started.
            val preGenerationProbes = trusted.filter { timeline.getValue(it.key).second < generationStartedAt }
            require(preGenerationProbes.size == 1) {
                "Failed source needs its exact original pre-generation admission probe"
            }
            val mappedAdmissions = mutableSetOf<String>()
            trusted.forEach { probe ->
                val (probeStart, probeEnd) = timeline.getValue(probe.key)
                // Each probe maps to the earliest recorded invocation that begins after the probe
                // ends; a probe with no later invocation fails here.
                val ownerKey = requireNotNull(consumed.filter { timeline.getValue(it).first > probeEnd }.minByOrNull { timeline.getValue(it).first }) {
                    "A repeated trusted probe must precede an actual original source invocation"
                }
                // The single pre-generation probe may share its invocation; every later probe must
                // start at or after generation and claim a distinct invocation, so at most one
                // repeated admission precedes each.
                require(probe == preGenerationProbes.single() || probeStart >= generationStartedAt && mappedAdmissions.add(ownerKey)) {
                    "Only one repeated trusted admission may precede each original source invocation"
                }
                // Each probe's own artifacts are checked against the start of the invocation it
                // precedes.
                requirePreGenerationOnly(root, run, original, configuration, timeline.getValue(ownerKey).first, artifacts.filterKeys { it.endsWith("-${probe.key}.json") })
            }
        }
    }
}
