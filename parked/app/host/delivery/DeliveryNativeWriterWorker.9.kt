package app.host.delivery

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

class DeliveryNativeWriterWorker {
    companion object {
        fun run(
            request: DeliveryNativeWorkerRequest,
            provider: DeliveryNativeWorkerProvider,
            persistence: DeliveryNativeWorkerPersistence,
            plan: DeliveryWriterPlan,
            coordinator: ModelStateCoordinator = ModelStateCoordinator()
        ): DeliveryNativeWorkerOutcome = coordinator.run(
            registerRequest = persistence::recover,
            transaction = { initial, completeRegistration ->
                val guarded = object : DeliveryNativeWorkerProvider {
                    override fun propose(
                        persistenceBinding: DeliveryNativeWorkerPersistence,
                        role: WorkerRole,
                        outboundTag: String,
                        modelStateBeforeHash: String,
                        callerRequest: DeliveryNativeWorkerRequest,
                        transientSourceHashes: List<String>,
                        priorInvocations: List<DeliveryNativeModelInvocation>
                    ) = try {
                        provider.propose(
                            persistenceBinding = persistenceBinding,
                            role = role,
                            outboundTag = outboundTag,
                            modelStateBeforeHash = modelStateBeforeHash,
                            callerRequest = callerRequest,
                            transientSourceHashes = transientSourceHashes,
                            priorInvocations = priorInvocations
                        )
                    } finally {
                        // Registration completes once the provider call returns or throws, so a
                        // failed proposal still leaves the request registered.
                        completeRegistration()
                    }
                }
                DeliveryNativeWorkerEngine(initial, guarded, persistence, plan).run(request)
            }
        )

        private fun requireContributionSourceBounds(
            request: DeliveryNativeWorkerRequest,
            value: DeliveryNativeSourceContribution
        ) {
            // A contribution must match the request's operator, plan and grant, name at least one
            // and at most all requested paths without duplicates, and stay within 200,000 UTF-8
            // bytes in total.
            require(request.contributionRef != null &&
                value.operatorId == request.operatorId &&
                value.planHash == request.planHash &&
                value.grantId == request.grantId &&
                value.sources.size in 1..request.sourcePaths.size &&
                value.sources.map { it.path }.distinct().size == value.sources.size &&
                value.sources.sumOf { it.content.toByteArray(Charsets.UTF_8).size.toLong() } <= 200_000L &&
                value.sources.all {
                    // Contributions carry whole file content only, no replacements, and their
                    // beforeHash is either MISSING or a 64-character lowercase hex digest.
                    it.path in request.sourcePaths &&
                        it.replacements.isEmpty() &&
                        it.content.isNotBlank() &&
                        '\u0000' !in it.content &&
                        (it.beforeHash == "MISSING" || Regex("[0-9a-f]{64}").matches(it.beforeHash))
                }
            ) { "Contributed code is complete bounded source data, never new path or execution authority" }
        }

        fun boundedSources(
            request: DeliveryNativeWorkerRequest,
            root: Path,
            boundary: ColterPathBoundary
        ): List<DeliverySourceChange> = request.sourcePaths.map { relative ->
            val path = boundary.sourcePath(root, relative)
            // Existence is tested without following links, so a dangling symlink counts as
            // existing and is rejected below rather than read as an absent file.
            val exists = Files.exists(path, LinkOption.NOFOLLOW_LINKS)
            // Each file may hold up to 200,000 bytes, but the set as a whole is capped at 80,000
            // UTF-8 bytes further down.
            require(!Files.isSymbolicLink(path) &&
                (!exists || (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= 200_000L))
            ) { "A worker may read only its exact bounded regular source files" }
            // An absent file reads as empty content; its hash is replaced by the MISSING marker.
            val content = if (exists) Files.readString(path) else ""
            // Files that do not exist yet are marked so the worker may only create them whole
            DeliverySourceChange(relative, if (exists) deliveryHash(content) else "MISSING", content)
        }.also { files ->
            require(files.sumOf { file -> file.content.toByteArray(Charsets.UTF_8).size.toLong() } <= 80_000L)
        }

        fun requireCumulativeAllowance(
            prior: List<DeliveryNativeModelInvocation>,
            budget: DeliveryBudget,
            nextInput: Long,
            nextOutput: Long
        ) {
            require(nextInput >= 0L && nextOutput >= 0L)
            val totals = chargedTotals(prior)
            // addExact throws on overflow instead of wrapping to a negative total that would pass
            // the budget checks.
            val input = Math.addExact(totals.first, nextInput)
            val output = Math.addExact(totals.second, nextOutput)
            // The input, output and combined limits are all checked against the cumulative totals
            // including the next call, so the call that would cross a limit is refused before it
            // runs.
            if (input > budget.maxInputTokens || output > budget.maxOutputTokens ||
                Math.addExact(input, output) > budget.maxTotalTokens
            ) {
                throw DeliveryGate(
                    DeliveryState.BLOCKED_HUMAN,
                    "The original cumulative native model allowance is exhausted; prior failed or unknown charges cannot be refunded"
                )
            }
        }

        // Every prior invocation is charged at its reserved upper bounds, measured or not
        fun chargedTotals(prior: List<DeliveryNativeModelInvocation>): Pair<Long, Long> {
            var input = 0L
            var output = 0L
            for (invocation in prior) {
                // Any state other than these two, or a non-positive reservation, fails here rather
                // than being counted as free.
                require(invocation.state in setOf("MEASURED", "INVOKED_USAGE_UNSETTLED") &&
                    invocation.inputUpperBound > 0L && invocation.outputUpperBound > 0L
                )
                if (invocation.state == "MEASURED") {
                    val inputTokens = invocation.inputTokens
                    val outputTokens = invocation.outputTokens
                    // Measured counts are only checked to lie within the reservation; they never
                    // lower the charge.
                    require(inputTokens != null && outputTokens != null &&
                        inputTokens in 0L..invocation.inputUpperBound &&
                        outputTokens in 0L..invocation.outputUpperBound
                    )
                }
                // Each invocation is charged at its reserved upper bound even when measured usage
                // is lower, so the sum never shrinks. Two prior invocations reserved at 8,000 and
                // 1,200 output tokens charge 9,200, whatever they reported.
                input = Math.addExact(input, invocation.inputUpperBound)
                output = Math.addExact(output, invocation.outputUpperBound)
            }
            return input to output
        }

        /**
         * Each request gets its own directory under the plan's writer directory, keyed by request
         * id.
         */
        fun directory(plan: DeliveryWriterPlan, request: DeliveryNativeWorkerRequest): String =
            "${DeliverySerializedWriters.directory(plan)}/workers/${request.id}"

        fun proposalInstructions(role: WorkerRole): String =
            if (role == WorkerRole.BUILDER) {
                "Your task is to AUTHOR ACTUAL COMPILABLE SOURCE CHANGES, not review unchanged source or provide advice.\n" +
                    "APPROVE means your proposed edits implement the objective and are ready for independent review, not already tested.\n" +
                    "Emit each changed path exactly once. Copy its exact path and beforeHash from the supplied source inputs.\n" +
                    "Existing files require content=\"\" and one or more replacements with exact unique before text and complete after text.\n" +
                    "New files require beforeHash=\"MISSING\", complete nonempty content and replacements=[].\n" +
                    "Do not emit placeholder comments, ellipses, fragments of a full file, duplicate paths or a tests-only substitute.\n" +
                    "An APPROVE verdict MUST contain nonempty genuine source changes. Approving unchanged input is invalid.\n" +
                    "If unable to implement, return REVISE or BLOCKED with changes=[] and specific findings instead of false approval.\n" +
                    "Unchanged files need no change entry. Successful implementation has findings=[].\n" +
                    "Implementation response shape, with placeholders replaced by exact supplied input and actual repaired source:\n" +
                    "{\"role\":\"BUILDER\",\"summary\":\"Actual bounded implementation\",\"verdict\":\"APPROVE\",\"changes\":[{\"path\":\"EXACT_SUPPLIED_PATH\",\"beforeHash\":\"EXACT_SUPPLIED_HASH\",\"content\":\"\",\"replacements\":[{\"before\":\"EXACT_UNIQUE_SOURCE_FRAGMENT\",\"after\":\"COMPLETE_REPAIRED_SOURCE_FRAGMENT\"}]}],\"findings\":[]}"
            } else {
                "Your task is independent review of the supplied proposed or tested source, not source implementation.\n" +
                    "Return changes=[]. APPROVE requires no unresolved significant findings; otherwise return REVISE or BLOCKED.\n" +
                    "Do not invent test, device, provider or deployment evidence and do not supply repair code."
            }

        fun outputReservation(role: WorkerRole, maximum: Long): Int {
            // The builder leaves room for the two review outputs
            val reservation = if (role == WorkerRole.BUILDER) minOf(8_000L, maximum - 2_400L) else 1_200L
            // Reviewers always reserve 1,200, so a maximum under 1,200 is rejected for them as
            // well.
            require(reservation in 1L..maximum) {
                "The native budget must reserve builder output and both independent review outputs"
            }
            return reservation.toInt()
        }

        fun materialize(
            request: DeliveryNativeWorkerRequest,
            role: WorkerRole,
            proposal: DeliveryWorkerProposal,
            source: List<DeliverySourceChange>
        ): DeliveryWorkerProposal {
            // Reviewers must return no changes, and every change path must already be one of the
            // requested source paths.
            require(proposal.role == role &&
                proposal.verdict in setOf("APPROVE", "REVISE", "BLOCKED") &&
                proposal.summary.isNotBlank() && proposal.summary.length <= 4_000 &&
                proposal.findings.size <= 30 &&
                proposal.findings.all { it.isNotBlank() && it.length <= 4_000 } &&
                proposal.changes.all { it.path in request.sourcePaths } &&
                (role == WorkerRole.BUILDER || proposal.changes.isEmpty())
            ) { "Worker proposals cannot acquire action or path authority" }
            require(proposal.changes.all {
                // New files are sent whole with no replacements; existing files are sent only as
                // replacements with empty content.
                if (it.beforeHash == "MISSING") {
                    it.content.isNotBlank() && it.replacements.isEmpty()
                } else {
                    it.content.isEmpty() && it.replacements.isNotEmpty()
                }
            }) {
                "Native source proposals require exact replacements for existing files and complete content only for new files"
            }
            // The size and NUL checks run after materializing, so they apply to the full resulting
            // file content, not to the replacement fragments.
            return proposal.materialize(source).also {
                require(
                    it.changes.sumOf { change -> change.content.toByteArray(Charsets.UTF_8).size.toLong() } <= 200_000L &&
                        it.changes.all { change -> '\u0000' !in change.content }
                )
                // Only an approving builder has its changes resolved against the sources here, so
                // a bad replacement surfaces before review.
                if (role == WorkerRole.BUILDER && it.verdict == "APPROVE") {
                    it.applicableChanges()
                }
            }
        }
    }
}
