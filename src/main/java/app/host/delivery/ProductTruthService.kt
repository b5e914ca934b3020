/*
 * Turns one Trello board's delivery cards into DeliveryItem records by checking each card against
 * the ratified configuration, source observations and earlier delivery runs. Each card gets an
 * item id and its leading KEY=VALUE fields are parsed. A prior run is matched by id, card and
 * content hash. The code then works out blockers and conflicts and picks one DeliveryState by a
 * fixed precedence. The companion helpers parse, hash and score card text without state, and the
 * built items go through DependencyGraphService.derive before they are returned.
 */
package app.host.delivery

class ProductTruthService(
    private val verification: DeliveryVerificationService
) {
    fun reconcile(
        config: DeliveryConfiguration,
        cards: List<TrelloDeliveryCard>,
        source: Map<String, DeliverySourceObservation>,
        runs: List<DeliveryRun>,
        observedAt: String
    ): List<DeliveryItem> {
        // The whole call fails with IllegalArgumentException if any card belongs to another board,
        // so no partial result is ever built.
        require(cards.all { it.boardId == config.boardId }) {
            "Foreign board data denied"
        }

        // A card without exactly one ITEM_ID gets its own placeholder id, so it still becomes an
        // item and later lands in the conflict branch.
        val identified = cards.map { card ->
            (itemId(card) ?: "UNMAPPED-${card.id}") to card
        }
        // Duplicates are found before deduplication; distinctBy keeps only the first card per id
        // in input order, and that kept card is still flagged as a duplicate.
        val duplicates = identified.groupBy { it.first }
            .filterValues { it.size > 1 }
            .keys
        val unique = identified.distinctBy { it.first }

        val items = unique.map { (id, card) ->
            val fields = currentFields(card.description)
            // A missing contract or capability does not stop processing, but it later gives
            // BLOCKED_INTERNAL unless an earlier state takes precedence.
            val contract = config.activeContract(id)
            val capability = config.intent.capabilities.firstOrNull {
                it.id == contract?.capabilityId
            }
            val observation = source[id]
            val physicalHash = cardHash(card)
            // The last matching run in list order wins, and it must have the same card hash, so
            // editing the name, labels or description outside the builder-state block stops older
            // runs from matching.
            val priorRun = runs.lastOrNull {
                it.mission.itemId == id &&
                        it.mission.cardId == card.id &&
                        it.mission.cardHash == physicalHash
            }
            // A prior run only counts while its frozen contract, intent and authority still match.
            val run = priorRun?.takeIf {
                it.mission.contract == contract &&
                        it.mission.intent == config.intent &&
                        it.mission.authority == config.authority
            }
            // Evaluations exist only for a run that is still valid; completion also needs no
            // pending Trello publication and a CI state of exactly "SUCCESS".
            val evaluations = run?.let { verification.evaluate(it.mission, it) }.orEmpty()
            val complete = run != null &&
                    run.pendingTrelloPublication == null &&
                    verification.complete(evaluations) &&
                    run.ciState == "SUCCESS"

            // CURRENT_BLOCKER_TYPE overrides BLOCKER_TYPE, and uppercasing makes the match
            // case-insensitive: "none_for_mvp" becomes NONE_FOR_MVP and counts as NONE.
            val blockerType = (fields["CURRENT_BLOCKER_TYPE"]
                ?: fields["BLOCKER_TYPE"].orEmpty()).uppercase()
            val blockerKind = when {
                blockerType.isBlank() -> "NONE"
                blockerType in setOf("NONE", "NO", "N/A") -> "NONE"
                blockerType.startsWith("NONE_FOR_") -> "NONE"
                blockerType in setOf("HUMAN", "HUMAN_APPROVAL", "OWNER_DECISION", "DESIGN", "BLOCKED_HUMAN") -> "HUMAN"
                blockerType in setOf("EXTERNAL", "EXTERNAL_PROVIDER", "PHYSICAL_DEVICE", "REAL_CUSTOMER", "BLOCKED_EXTERNAL") -> "EXTERNAL"
                blockerType in setOf("INTERNAL", "SOURCE_GAP", "TEST_GAP", "BLOCKED_INTERNAL") -> "INTERNAL"
                else -> "UNCLASSIFIED"
            }
            // The fallback text is built from the type, e.g. SOURCE_GAP gives "Resolve the current
            // card's source gap gate".
            val blocker = gate(fields["CURRENT_BLOCKER"])
                ?: gate(fields["BLOCKER"])
                ?: "Resolve the current card's ${blockerType.lowercase().replace('_', ' ')} gate"
            // An explicit gate field wins; otherwise the blocker text becomes the gate only when
            // the blocker kind matches.
            val human = gate(fields["HUMAN_GATE"])
                ?: if (blockerKind == "HUMAN") blocker else null
            val external = gate(fields["EXTERNAL_GATE"])
                ?: if (blockerKind == "EXTERNAL") blocker else null
            val currentStatus = fields["STATUS"]
                ?: fields["STATE"]
                ?: card.listName
            // Status values are compared case-sensitively, so "done" in a field does not count as
            // board-done, while a DONE list name always does.
            val boardDone = currentStatus in setOf("DONE", "COMPLETED") ||
                    card.listName == "DONE"

            // The first matching reason wins, so identity problems hide contract drift, which
            // hides source problems, which hide unsupported DONE claims.
            val conflict = when {
                id.startsWith("UNMAPPED-") -> "Canonical card has no single valid ITEM_ID"
                id in duplicates -> "Duplicate canonical ITEM_ID on the authorised board"
                contract?.expectedCardHash != null && contract.expectedCardHash != physicalHash ->
                    "Current card acceptance differs from the ratified contract"
                // This means a run existed for this exact card hash but was dropped because its
                // frozen contract, intent or authority no longer matches.
                priorRun != null && run == null ->
                    "Frozen mission contract, product intent or authority differs from current ratification"
                observation?.problem != null -> observation.problem
                boardDone && !complete && observation?.state == "PRIOR_DOCUMENTS_AND_LOCAL_TESTS_VERIFIED" ->
                    "Prior documents and current local tests are verified; bounded historical acceptance is not yet imported"
                boardDone && !complete -> "Board says DONE without current bounded acceptance evidence"
                else -> null
            }

            val dependencies = dependencies(id, fields)
            // A SUPERSEDED_BY dependency outranks every state except a conflict, even a completed
            // run.
            val preliminarySuperseded = dependencies.any { it.kind == DependencyKind.SUPERSEDED_BY }
            val preliminary = when {
                conflict != null -> DeliveryState.STATE_CONFLICT
                preliminarySuperseded -> DeliveryState.SUPERSEDED
                complete -> DeliveryState.DONE
                human != null -> DeliveryState.BLOCKED_HUMAN
                external != null -> DeliveryState.BLOCKED_EXTERNAL
                // When there is no run, run?.state is null, which is in neither set, so the
                // non-null assertion is reached only when a run exists.
                run?.state in setOf(
                    DeliveryState.IN_PROGRESS,
                    DeliveryState.FAILED_RETRYABLE
                ) -> run!!.state
                run?.state in setOf(
                    DeliveryState.WAITING_FOR_CI,
                    DeliveryState.RUNTIME_EVIDENCE,
                    DeliveryState.WAITING_FOR_RESOURCE
                ) -> run!!.state
                // The run's own state is kept whenever it carries a blocker, after the explicit
                // human and external gates have been checked.
                run?.blocker != null -> run.state
                blockerKind == "UNCLASSIFIED" -> DeliveryState.BLOCKED_INTERNAL
                contract == null || capability == null -> DeliveryState.BLOCKED_INTERNAL
                observation?.state == "IMPLEMENTED" -> DeliveryState.IMPLEMENTED_NOT_PROVEN
                else -> DeliveryState.READY_NOW
            }

            DeliveryItem(
                itemId = id,
                cardId = card.id,
                cardHash = physicalHash,
                title = card.name,
                product = capability?.product ?: label(card, "PRODUCT") ?: fields["PRODUCT"] ?: "UNMAPPED",
                domain = capability?.domain ?: label(card, "DOMAIN") ?: fields["DOMAIN"] ?: "UNMAPPED",
                priority = Regex("\\[P([0-3])]").find(card.name)?.groupValues?.get(1)?.toInt()
                    ?: fields["PRIORITY"]?.removePrefix("P")?.toIntOrNull()?.takeIf { it in 0..3 } ?: 3,
                objective = fields["OBJECTIVE"] ?: card.name,
                why = fields["WHY"] ?: config.intent.objective,
                customerValue = fields["CUSTOMER_VALUE"]
                    ?: capability?.outcomeIds?.mapNotNull { outcome ->
                        config.intent.outcomes.firstOrNull { it.id == outcome }?.customerValue
                    }?.joinToString("; ").orEmpty(),
                trelloState = currentStatus,
                sourceState = observation?.state ?: "UNKNOWN",
                runtimeProofState = if (run?.evidence?.any {
                        // Passing runtime-level evidence only marks the item for acceptance; it
                        // never changes the state to DONE.
                        it.passed && it.proofLevel.ordinal >= ProofLevel.RUNTIME_PROVEN.ordinal
                    } == true) "EVIDENCE_REQUIRES_ACCEPTANCE" else "NOT_PROVEN",
                state = preliminary,
                dependencies = dependencies,
                humanGate = human,
                externalGate = external,
                stateConflict = conflict,
                nextSafeAction = when (preliminary) {
                    // The conflict advice depends only on the source observation state, not on
                    // which conflict reason was chosen.
                    DeliveryState.STATE_CONFLICT -> if (observation?.state == "PRIOR_DOCUMENTS_AND_LOCAL_TESTS_VERIFIED")
                        "Map preserved prior evidence to the exact bounded acceptance without fabricating a delivery run"
                    else "Resolve the explicit board/source/acceptance conflict"
                    DeliveryState.BLOCKED_HUMAN -> human ?: "Independent operator decision required"
                    DeliveryState.BLOCKED_EXTERNAL -> external ?: run?.blocker?.reason ?: "External provider proof required"
                    // An unclassified blocker and a missing contract or capability both give
                    // BLOCKED_INTERNAL, so the blocker type is checked again to pick the message.
                    DeliveryState.BLOCKED_INTERNAL -> if (blockerKind == "UNCLASSIFIED") "Reconcile the unclassified current card blocker: $blockerType" else "Compile a source-backed bounded capability contract"
                    DeliveryState.IMPLEMENTED_NOT_PROVEN -> "Run the missing bounded acceptance proof"
                    DeliveryState.DONE -> "Preserve evidence and continue independent work"
                    else -> "Execute the frozen governed delivery mission"
                },
                evidenceRefs = (observation?.evidenceRefs ?: emptyList()) +
                        (run?.evidence?.map { it.id }.orEmpty()),
                lastReconciledAt = observedAt,
                releaseCriticality = metric(fields, "RELEASE_CRITICALITY"),
                revenueImpact = metric(fields, "REVENUE_IMPACT"),
                journeyImpact = metric(fields, "CUSTOMER_JOURNEY_IMPACT"),
                estimatedEffort = metric(fields, "ESTIMATED_EFFORT").coerceAtLeast(1),
                risk = metric(fields, "RISK"),
                successProbability = metric(fields, "SUCCESS_PROBABILITY").let { if (it == 0) 50 else it },
                parallelSafe = fields["PARALLEL_SAFE"] == "YES"
            )
        }

        // Items are passed on in unique-card order; any further changes to them are left to the
        // dependency graph service.
        return DependencyGraphService().derive(items)
    }

    companion object {
        /**
         * Only whole lines of the form "ITEM_ID = X" anywhere in the description count; a repeated
         * identical value collapses to one, while two different values give null.
         */
        fun itemId(card: TrelloDeliveryCard): String? {
            val matches = Regex("(?m)^ITEM_ID\\s*=\\s*([A-Z][A-Z0-9_-]{2,100})\\s*$")
                .findAll(card.description)
                .map { it.groupValues[1] }
                .distinct()
                .toList()
            return matches.singleOrNull()
        }

        /**
         * The builder-state block is removed first so that state written back to the card does not
         * change the hash, and labels are deduplicated and sorted so their order does not matter.
         */
        fun cardHash(card: TrelloDeliveryCard): String {
            val withoutState = card.description.replace(
                Regex("(?s)\\n?<!-- COLTER_BUILDER_STATE -->.*?<!-- /COLTER_BUILDER_STATE -->"),
                ""
            )
            return deliveryHash(
                listOf(
                    card.id,
                    card.name,
                    withoutState.trimEnd(),
                    card.labels.distinct().sorted().joinToString("\u001F")
                ).joinToString("\u001E")
            )
        }

        fun currentFields(description: String): Map<String, String> {
            val current = description
                .replace(Regex("(?s)<!-- COLTER_BUILDER_STATE -->.*?<!-- /COLTER_BUILDER_STATE -->"), "")
                .trimStart()
                .lineSequence()
                .takeWhile { it.isNotBlank() }
                .joinToString("\n")
            return Regex("(?m)^([A-Z][A-Z0-9_]+)\\s*=\\s*([^\\r\\n]*)")
                .findAll(current)
                .groupBy { it.groupValues[1] }
                .mapValues { (_, values) -> values.first().groupValues[2].trim() }
        }

        // Blank values and explicit "none" markers mean there is no gate.
        private fun gate(value: String?): String? =
            value?.takeIf { it.isNotBlank() && it !in setOf("NONE", "NO", "N/A") }

        /**
         * The label prefix match ignores case, so "product: Billing" gives "Billing".
         */
        private fun label(card: TrelloDeliveryCard, type: String) =
            card.labels.firstOrNull { it.startsWith("$type: ", true) }
                ?.substringAfter(": ")

        /**
         * Missing or non-numeric values give 0 and others are clamped to 0..100; callers then
         * raise effort to at least 1 and turn a success probability of 0 into 50.
         */
        private fun metric(fields: Map<String, String>, key: String) =
            fields[key]?.toIntOrNull()?.coerceIn(0, 100) ?: 0

        /**
         * Each dependency kind reads the field with its own name, e.g. "SUPERSEDED_BY = NEW-10;
         * NEW-11, NONE" gives two SUPERSEDED_BY dependencies, and repeated pairs are removed.
         */
        private fun dependencies(id: String, fields: Map<String, String>): List<DeliveryDependency> =
            DependencyKind.entries.flatMap { kind ->
                fields[kind.name].orEmpty()
                    .split(Regex("[,;\\s]+"))
                    .filter { it.matches(Regex("[A-Z][A-Z0-9_-]{2,100}")) && it != "NONE" }
                    .map { DeliveryDependency(id, it, kind) }
            }.distinct()
    }
}
