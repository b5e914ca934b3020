/*
 * Tracks per-worker token reservations for a delivery run as a small state machine. Each step
 * returns an updated copy of the DeliveryRun rather than changing the one passed in. reserve adds
 * a worker's upper bounds to the run totals and checks them, plus bounds inherited from ancestor
 * runs, against the mission budget. invoked marks the call as started, noInvocation refunds an
 * unstarted reservation, and measured replaces the reserved bounds with the provider's actual
 * usage. inheritedBounds walks the continuation chain to produce the inherited bounds that reserve
 * accepts. Steps taken out of order fail their require checks.
 */
package app.host.delivery

object DeliveryUsageAccounting {
    fun reserve(
        run: DeliveryRun,
        workerId: String,
        modelId: String,
        input: Long,
        output: Long,
        inherited: DeliveryTokenBounds = DeliveryTokenBounds(),
    ): DeliveryRun {
        // require throws IllegalArgumentException when the model differs from the contract or
        // either bound is zero or negative.
        require(modelId == run.mission.contract.modelId && input > 0 && output > 0)
        val prior = run.workerReservations[workerId]
        // A worker may reserve again only after its earlier reservation was refunded; a
        // reservation in any other state blocks a new one.
        require(prior == null || prior.state == DeliveryInvocationUsageState.NO_INVOCATION) {
            "Invocation already reserved"
        }
        // addExact throws ArithmeticException on Long overflow instead of wrapping to a negative
        // total.
        val nextInput = Math.addExact(run.inputTokenUpperBoundReserved, input)
        val nextOutput = Math.addExact(run.outputTokenUpperBoundReserved, output)
        val budget = run.mission.contract.budget
        // Inherited bounds count toward the budget but are not added to the run's own reserved
        // totals. For example, with 100 reserved, 50 requested, 30 inherited and a 200 limit, 180
        // is charged and allowed, and 150 is stored.
        val chargedInput = Math.addExact(nextInput, inherited.input)
        val chargedOutput = Math.addExact(nextOutput, inherited.output)
        // All three limits must hold, and the total limit compares the sum of charged input and
        // charged output.
        val mayReserve = chargedInput <= budget.maxInputTokens &&
            chargedOutput <= budget.maxOutputTokens &&
            Math.addExact(chargedInput, chargedOutput) <= budget.maxTotalTokens
        if (!mayReserve) {
            // Budget exhaustion is raised as a DeliveryGate carrying BLOCKED_INTERNAL, not as a
            // require failure.
            throw DeliveryGate(
                DeliveryState.BLOCKED_INTERNAL,
                "Mission token reservation budget exhausted before model invocation",
            )
        }
        return run.copy(
            inputTokenUpperBoundReserved = nextInput,
            outputTokenUpperBoundReserved = nextOutput,
            workerReservations = run.workerReservations + (
                workerId to DeliveryInvocationReservation(modelId, input, output)
            ),
            updatedAt = deliveryNow(),
        )
    }

    fun invoked(run: DeliveryRun, workerId: String): DeliveryRun {
        // getValue throws NoSuchElementException if this worker never reserved.
        val reservation = run.workerReservations.getValue(workerId)
        require(reservation.state == DeliveryInvocationUsageState.RESERVED) {
            "Invocation already started or settled"
        }
        return run.copy(
            workerReservations = run.workerReservations + (
                workerId to reservation.copy(state = DeliveryInvocationUsageState.INVOKED)
            ),
            updatedAt = deliveryNow(),
        )
    }

    fun noInvocation(run: DeliveryRun, workerId: String): DeliveryRun {
        val reservation = run.workerReservations.getValue(workerId)
        // A second refund returns the run unchanged, so the bounds are never subtracted twice.
        if (reservation.state == DeliveryInvocationUsageState.NO_INVOCATION) return run
        // Once the call is INVOKED or MEASURED, its usage may already be spent, so it cannot be
        // refunded.
        require(reservation.state == DeliveryInvocationUsageState.RESERVED) {
            "Unknown started-call usage cannot be refunded"
        }
        return run.copy(
            inputTokenUpperBoundReserved = run.inputTokenUpperBoundReserved - reservation.inputUpperBound,
            outputTokenUpperBoundReserved = run.outputTokenUpperBoundReserved - reservation.outputUpperBound,
            workerReservations = run.workerReservations + (
                workerId to reservation.copy(state = DeliveryInvocationUsageState.NO_INVOCATION)
            ),
            updatedAt = deliveryNow(),
        )
    }

    fun measured(
        run: DeliveryRun,
        workerId: String,
        usage: DeliveryMeasuredUsage,
    ): DeliveryRun {
        val reservation = run.workerReservations.getValue(workerId)
        // This validation runs before the replay check, so a replay whose usage breaks the bounds
        // still fails.
        require(usage.modelId == reservation.modelId &&
            usage.inputTokens in 0..reservation.inputUpperBound &&
            usage.outputTokens in 0..reservation.outputUpperBound
        ) { "Provider usage exceeded or changed its reservation" }
        // A replay with identical usage returns the run unchanged, which keeps repeated delivery
        // of the same measurement harmless.
        if (reservation.state == DeliveryInvocationUsageState.MEASURED) {
            require(run.observedWorkerUsage[workerId] == usage) { "Measured usage changed on replay" }
            return run
        }
        require(reservation.state == DeliveryInvocationUsageState.INVOKED) {
            "Usage has no durable invocation marker"
        }
        val observed = run.observedWorkerUsage + (workerId to usage)
        // The reserved total swaps this worker's bound for its real usage. For example, 500
        // reserved with a 200 bound and 120 used gives 420. Actual totals are recomputed from
        // every observed entry rather than incremented.
        return run.copy(
            workerReservations = run.workerReservations + (
                workerId to reservation.copy(state = DeliveryInvocationUsageState.MEASURED)
            ),
            observedWorkerUsage = observed,
            inputTokenUpperBoundReserved =
                run.inputTokenUpperBoundReserved - reservation.inputUpperBound + usage.inputTokens,
            outputTokenUpperBoundReserved =
                run.outputTokenUpperBoundReserved - reservation.outputUpperBound + usage.outputTokens,
            actualInputTokens = observed.values.sumOf { it.inputTokens },
            actualOutputTokens = observed.values.sumOf { it.outputTokens },
            updatedAt = deliveryNow(),
        )
    }

    /**
     * Sums the token bounds already charged by every ancestor in the run's
     * continuation chain, validating that each link is an admitted continuation
     * of the same mission and that the chain has no cycles.
     */
    fun inheritedBounds(state: DeliveryRuntimeState, run: DeliveryRun): DeliveryTokenBounds {
        var child = run
        var input = 0L
        var output = 0L
        // Seeding the set with the starting run's id makes a chain that loops back to it fail the
        // visited check.
        val visited = mutableSetOf(run.id)
        while (true) {
            val parentId = child.continuationOf ?: return DeliveryTokenBounds(input, output)
            // single throws if the parent id matches no run or more than one run.
            val parent = state.runs.single { it.id == parentId }
            // A run that names a parent must carry a request hash, or checkNotNull throws
            // IllegalStateException.
            val hash = checkNotNull(child.continuationRequestHash)
            require(
                visited.add(parent.id) &&
                    hash.matches(Regex("[0-9a-f]{64}")) &&
                    parent.mission.itemId == run.mission.itemId &&
                    parent.mission.cardId == run.mission.cardId &&
                    parent.mission.authority == run.mission.authority &&
                    parent.mission.intent == run.mission.intent &&
                    parent.mission.contract.modelId == run.mission.contract.modelId &&
                    parent.mission.contract.budget == run.mission.contract.budget &&
                    state.operations.count {
                        // Exactly one admission operation must record this parent-to-child link
                        // with a matching hash and status.
                        it.key == "admission-continuation:$parentId:$hash" &&
                            it.runId == child.id &&
                            it.step == DeliveryStep.DISCOVER &&
                            it.requestHash == hash &&
                            it.status == "ADMITTED_NEW_CONTINUATION"
                    } == 1
            ) { "Recovery budget requires the exact acyclic native continuation lineage" }
            var reservedInput = 0L
            var reservedOutput = 0L
            for ((workerId, reservation) in parent.workerReservations) {
                require(
                    reservation.modelId == run.mission.contract.modelId &&
                        reservation.inputUpperBound > 0 &&
                        reservation.outputUpperBound > 0,
                )
                // Measured calls contribute their real usage and refunded calls contribute
                // nothing. Any other state contributes the full upper bounds, because its usage is
                // not yet known.
                val bounds = when (reservation.state) {
                    DeliveryInvocationUsageState.MEASURED -> parent.observedWorkerUsage
                        .getValue(workerId)
                        .also {
                            require(
                                it.modelId == reservation.modelId &&
                                    it.inputTokens in 0..reservation.inputUpperBound &&
                                    it.outputTokens in 0..reservation.outputUpperBound,
                            )
                        }.let { DeliveryTokenBounds(it.inputTokens, it.outputTokens) }
                    DeliveryInvocationUsageState.NO_INVOCATION ->
                        DeliveryTokenBounds()
                    else -> DeliveryTokenBounds(
                        reservation.inputUpperBound,
                        reservation.outputUpperBound,
                    )
                }
                reservedInput = Math.addExact(reservedInput, bounds.input)
                reservedOutput = Math.addExact(reservedOutput, bounds.output)
            }
            require(
                parent.inputTokenUpperBoundReserved >= 0 &&
                    parent.outputTokenUpperBoundReserved >= 0 &&
                    parent.actualInputTokens >= 0 &&
                    parent.actualOutputTokens >= 0,
            )
            // The largest of the three views is charged, so the inheritance never undercounts any
            // of them. For example, reserved 300, actual 250 and per-worker sum 320 adds 320.
            input = Math.addExact(
                input,
                maxOf(parent.inputTokenUpperBoundReserved, parent.actualInputTokens, reservedInput),
            )
            output = Math.addExact(
                output,
                maxOf(parent.outputTokenUpperBoundReserved, parent.actualOutputTokens, reservedOutput),
            )
            // The walk continues to the grandparent and ends at the first run with no
            // continuationOf.
            child = parent
        }
    }
}
