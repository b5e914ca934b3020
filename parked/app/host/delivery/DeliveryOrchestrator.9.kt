package app.host.delivery

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

class DeliveryOrchestrator(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val now: () -> String = { java.time.Instant.now().toString() }
) {
    // Runs the action under the caller's checkout lease when one is given, otherwise claims the repository lease itself.
    private suspend fun <T> withRepositoryLease(
        checkoutLease: DeliveryCheckoutLease?,
        action: suspend () -> T
    ): T {
        if (checkoutLease != null) {
            checkoutLease.requireHeld(config.repositoryName)
            return action()
        }
        val lease = store.claimRepository(config.repositoryName)
            ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Controlled repository lease is already held")
        return lease.use { action() }
    }

    private suspend fun runUntilIdleClaimed(
        retryPristineAdmissions: Boolean = false,
        continuations: Map<String, String> = emptyMap(),
        checkoutLease: DeliveryCheckoutLease? = null
    ): List<DeliveryRun> {
        val results = mutableListOf<DeliveryRun>()
        val seenPending = linkedSetOf<String>()
        // Bounded number of passes: every contract may use all its retries plus some slack.
        val maxPasses = config.contracts.size *
            (config.contracts.maxOfOrNull { it.budget.retryLimit + 2 } ?: 2) + 10
        for (pass in 0 until maxPasses) {
            // A null run means nothing is left to do, so the runs gathered so far are returned.
            val run = runOnceClaimed(seenPending, retryPristineAdmissions, continuations, checkoutLease)
                ?: return results
            results += run
            // Only runs at CI, or in a state other than in-progress or retryable, are added to
            // seenPending.
            if (run.currentStep == DeliveryStep.CI ||
                run.state !in setOf(DeliveryState.IN_PROGRESS, DeliveryState.FAILED_RETRYABLE)
            ) {
                seenPending += run.mission.itemId
            }
            if (run.state == DeliveryState.FAILED_RETRYABLE && run.nextAttemptAt != null) {
                // A nextAttemptAt already past gives a negative gap, clamped to 0; no single wait
                // exceeds 32 seconds.
                delay(
                    Duration.between(Instant.parse(now()), Instant.parse(run.nextAttemptAt))
                        .toMillis()
                        .coerceIn(0L, 32_000L)
                )
            }
        }
        throw DeliveryGate(
            DeliveryState.BLOCKED_INTERNAL,
            "Until-idle bounded pass limit reached; no infinite execution"
        )
    }

    suspend fun daemon() {
        val lease = store.claimDaemon()
            ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another delivery daemon owns the process lease")
        lease.use { daemonClaimed() }
    }

    private suspend fun daemonClaimed() {
        while (true) {
            val before = store.read()
            if (before.stopped || before.killSwitch) return
            if (!before.paused) {
                try {
                    runWhenCheckoutAvailable()
                } catch (g: DeliveryGate) {
                    store.update { state ->
                        state.copy(schedule = state.schedule.copy(pauseReason = g.code))
                    }
                }
            }
            val nextRunAt = Instant.parse(now())
                .plusMillis(config.scheduleIntervalMs)
                .toString()
            store.update { state ->
                state.copy(
                    schedule = state.schedule.copy(
                        nextRunAt = nextRunAt,
                        pauseReason = null
                    )
                )
            }
            val sleepStarted = System.nanoTime()
            // Elapsed time uses the monotonic nanoTime clock, and the store is polled every 250 ms
            // so a stop or kill switch ends the daemon without waiting out the full interval.
            while (((System.nanoTime() - sleepStarted) / 1_000_000) < config.scheduleIntervalMs) {
                val current = store.read()
                if (current.stopped || current.killSwitch) return
                delay(250)
            }
        }
    }

    // single throws unless exactly one run has this id.
    private fun latest(id: String) = store.read().runs.single { it.id == id }
}
