/*
 * Reads delivery cards from one configured Trello board through a capability gateway and writes a
 * run's delivery state back onto a card. `currentCards` and `card` fetch lists, labels and card
 * rows, and `toCard` turns each row into a `TrelloDeliveryCard` after checking it belongs to the
 * board. `publish` builds a state block, swaps it into the card description and picks a
 * destination list by name. It then either writes directly (update, then move) or freezes a
 * `DeliveryTrelloPublication` in the decision queue and applies it through `publishFrozen`.
 * `publishFrozen` calls `verifyFrozenPublication` before and after each write, so a move only
 * happens once the frozen description is observed.
 */
package app.host.delivery

class GovernedDeliveryTrello(
    private val config: DeliveryConfiguration,
    private val gateway: DeliveryCapabilityGateway,
    private val verification: DeliveryVerificationService,
    private val decisions: HumanDecisionQueue? = null,
) : DeliveryTrelloPort {
    override suspend fun currentCards(): List<TrelloDeliveryCard> {
        // `single()` throws unless the gateway returns exactly one board row, so the ownership
        // check below always inspects one board.
        val board = gateway.invoke("trello.boards.read", emptyMap(), null).items.single()
        require(board["id"] == config.boardId && board["shortLink"] == config.boardShortLink && board["closed"] != "true") { "Trello ownership or open-state mismatch" }
        // Builds a list-id to list-name map, failing on any list from another board or any row
        // missing its id or name.
        val lists = gateway.invoke("trello.lists.read", emptyMap(), null).items.associate { row ->
            require(row["boardId"] == config.boardId) { "Foreign list denied" }
            checkNotNull(row["id"]) to checkNotNull(row["name"])
        }
        val labels = boardLabels()
        val rows = collectPages(gateway, "trello.cards.read", emptyMap())
        // Duplicate ids across pages fail the read, for example rows with ids a, b, a (three rows,
        // two distinct ids).
        require(rows.map { it["id"] }.distinct().size == rows.size) { "Provider card pagination repeated an entity" }
        // Archived cards are dropped only after the duplicate check, so duplicates among closed
        // cards still fail.
        return rows.filter { it["closed"] != "true" }.map { toCard(it, lists, labels) }
    }

    override suspend fun card(cardId: String): TrelloDeliveryCard {
        val row = gateway.invoke("trello.cards.read", mapOf("cardId" to cardId), null).items.single()
        // Unlike `currentCards`, a closed card here fails instead of being skipped; board
        // ownership is checked later in `toCard`.
        require(row["closed"] != "true") { "Archived canonical card cannot authorise delivery" }
        val lists = gateway.invoke("trello.lists.read", emptyMap(), null).items.associate {
            require(it["boardId"] == config.boardId) { "Foreign list denied" }
            checkNotNull(it["id"]) to checkNotNull(it["name"])
        }
        val labels = boardLabels()
        return toCard(row, lists, labels)
    }

    override suspend fun publish(run: DeliveryRun, evaluations: List<AcceptanceEvaluation>) {
        // The authority check runs first, so no read or write happens for an actor without the
        // `UPDATE_TRELLO` mandate.
        config.authority.requireMandatedAction("UPDATE_TRELLO", config.authority.tenantId, config.authority.actorId)
        run.pendingTrelloPublication?.let {
            // A pending publication is resumed as frozen; the caller must pass exactly the
            // evaluations that were frozen with it.
            require(evaluations == it.evaluations) { "An incomplete publication cannot change its acceptance observation" }
            publishFrozen(run)
            return
        }
        val mission = run.mission
        val current = card(mission.cardId)
        // Refuses to publish when the card's item id or card hash differs from what the mission
        // recorded.
        require(ProductTruthService.itemId(current) == mission.itemId && ProductTruthService.cardHash(current) == mission.cardHash) {
            "Canonical card identity or acceptance changed; same-card publication denied"
        }
        require(run.state != DeliveryState.DONE || (verification.complete(evaluations) && run.ciState == "SUCCESS")) {
            "DONE without acceptance and CI evidence denied"
        }
        val block = buildString {
            appendLine("<!-- COLTER_BUILDER_STATE -->")
            appendLine("ITEM_ID=${mission.itemId}")
            // Priority is the bracket prefix of the card name, e.g. "[P1] Fix login" gives "P1"; a
            // name without ']' yields the whole name minus a leading '['.
            appendLine("PRIORITY=${current.name.substringBefore(']').removePrefix("[")}")
            appendLine("STATUS=${deliveryTrelloStatus(run)}")
            appendLine("EXECUTION_STATE=${run.state}")
            appendLine("PRODUCT_BLOCKED=${deliveryTrelloDestination(run) == "BLOCKED"}")
            appendLine("CURRENT_BLOCKER_TYPE=${run.blocker?.type ?: "NONE"}")
            appendLine("CURRENT_BLOCKER=${run.blocker?.reason ?: "NONE"}")
            // Joins `BLOCKED_BY` dependency item ids with commas, writing "NONE" when there are
            // none.
            appendLine("BLOCKED_BY=${mission.dependencies.filter { it.kind == DependencyKind.BLOCKED_BY }.joinToString(",") { it.toItemId }.ifBlank { "NONE" }}")
            appendLine("NEXT_ACTION=${if (run.state == DeliveryState.DONE) "Select next executable item" else run.currentStep}")
            appendLine("LAST_VERIFIED=${run.updatedAt}")
            appendLine("BOUNDED_ACCEPTANCE_PROVEN=${verification.complete(evaluations)}")
            appendLine("EXECUTABLE_REMAINING=${if (deliveryTrelloExecutableRemaining(run)) "YES" else "NO"}")
            appendLine("CI_STATE=${run.ciState}")
            appendLine("CI_RUNNER_REGISTRATION_NOT_AUTHORISED=YES")
            appendLine("SOURCE_SHA=${run.sourceFinalSha ?: mission.sourceBaseSha}")
            appendLine("PR=${run.pullRequest ?: "NONE"}")
            appendLine("MERGE_SHA=NOT_AUTHORISED")
            appendLine("TEST_RESULT=${run.evidence.filter { it.kind == "TEST" }.joinToString(",") { "${it.id}:${it.exitCode}" }}")
            appendLine("EVIDENCE=${run.evidence.joinToString(",") { it.id }}")
            append("<!-- /COLTER_BUILDER_STATE -->")
        }
        // Replace any previous state block with the freshly built one
        val description = current.description.replace(Regex("(?s)\\n?<!-- COLTER_BUILDER_STATE -->.*?<!-- /COLTER_BUILDER_STATE -->"), "").trimEnd() + "\n\n" + block
        // The destination list is found by name on the configured board; zero or several matches
        // raise a `BLOCKED_INTERNAL` gate.
        val destination = gateway.invoke("trello.lists.read", emptyMap(), null).items.singleOrNull {
            it["name"] == deliveryTrelloDestination(run) && it["boardId"] == config.boardId
        } ?: throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Authorised board is missing its ${deliveryTrelloDestination(run)} list")
        // Either approval being required or a decision queue being present routes publication
        // through a frozen, queued decision instead of direct writes.
        if ("UPDATE_TRELLO" in config.authority.approvalRequiredActions || decisions != null) {
            // Nothing is queued when the card already has this description and sits in the
            // destination list.
            if (description == current.description && current.listId == destination["id"]) return
            val queue = decisions
                ?: throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Canonical publication decision queue is unavailable")
            // The evaluations must equal a fresh evaluation of the mission and run, so the frozen
            // record holds current evidence.
            require(evaluations == verification.evaluate(mission, run)) {
                "Publication must use the current frozen evidence evaluation"
            }
            publishFrozen(
                queue.freezeTrelloPublication(
                    run,
                    DeliveryTrelloPublication(
                        config.boardId,
                        current.id,
                        deliveryTrelloRunHash(run),
                        deliveryHash(current.description),
                        current.listId,
                        description,
                        checkNotNull(destination["id"]),
                        run.state,
                        run.blocker,
                        run.nextAttemptAt,
                        run.updatedAt,
                        evaluations,
                    ),
                ),
            )
            return
        }
        // Direct path: description first, then list. The idempotency key hashes card id and new
        // description, so a repeated identical update reuses the key.
        if (description != current.description) gateway.invoke(
            "trello.cards.update",
            mapOf("cardId" to current.id, "description" to description),
            "delivery-card-${deliveryHash(current.id + ":" + description)}",
        )
        // Compares the card's list id with the destination row's `id`; when they match, no move
        // request is sent.
        if (current.listId == destination["id"]) return
        gateway.invoke(
            "trello.cards.move",
            mapOf("cardId" to current.id, "listId" to checkNotNull(destination["id"])),
            "delivery-move-${deliveryHash(current.id + ":" + destination["id"] + ":" + run.updatedAt)}",
        )
    }

    /**
     * Rebuilds the observed run from the frozen record and checks that board, card, run input
     * hash, authority and evaluations all still match. Returns the live card only if it is in the
     * frozen before-state or after-state and the destination list still carries the expected name.
     */
    internal suspend fun verifyFrozenPublication(run: DeliveryRun): TrelloDeliveryCard {
        val publication = checkNotNull(run.pendingTrelloPublication)
        val observed = deliveryTrelloRun(run, publication)
        require(
            publication.boardId == config.boardId &&
                publication.cardId == observed.mission.cardId &&
                publication.runInputHash == deliveryTrelloRunHash(observed) &&
                observed.mission.authority == config.authority &&
                publication.evaluations == verification.evaluate(observed.mission, observed),
        ) {
            "Publication no longer binds the exact frozen run and acceptance evidence"
        }
        require(deliveryTrelloExecutionPublicationAllowed(run)) {
            "Frozen execution-only publication would incorrectly block product work"
        }
        // A frozen DONE state is accepted only during the `TRELLO_RECONCILIATION` step with CI
        // `SUCCESS` and complete evaluations.
        require(publication.state != DeliveryState.DONE || (observed.currentStep == DeliveryStep.TRELLO_RECONCILIATION && observed.ciState == "SUCCESS" && verification.complete(publication.evaluations))) {
            "DONE publication still requires current-source acceptance and CI"
        }
        val current = card(publication.cardId)
        require(ProductTruthService.itemId(current) == observed.mission.itemId && ProductTruthService.cardHash(current) == observed.mission.cardHash) {
            "Canonical card changed before publication"
        }
        // The card may be either before or after the frozen update, but nothing else
        val afterUpdate = current.description == publication.description || deliveryHash(current.description) == publication.beforeDescriptionHash
        require(afterUpdate && current.listId in setOf(publication.beforeListId, publication.destinationListId)) {
            // The message lambda throws `DeliveryGate`, so a failed check surfaces as
            // `STATE_CONFLICT` rather than `IllegalArgumentException`.
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical description or list changed outside the frozen publication")
        }
        val destination = gateway.invoke("trello.lists.read", emptyMap(), null).items.singleOrNull {
            it["id"] == publication.destinationListId && it["boardId"] == config.boardId
        }
        // A missing destination row gives a null name, which fails this check.
        require(destination?.get("name") == deliveryTrelloDestination(observed)) { "Frozen publication destination changed" }
        return current
    }

    private suspend fun publishFrozen(run: DeliveryRun) {
        val queue = decisions
            ?: throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Canonical publication decision queue is unavailable")
        val publication = checkNotNull(run.pendingTrelloPublication)
        var current = verifyFrozenPublication(run)
        // The queue's action check sits between the first verification and any write.
        queue.requireTrelloAction(run)
        if (current.description != publication.description) {
            // The gateway receives the run and an operation name, not the payload; the text
            // written is the one frozen with the run.
            gateway.writeTrello(run, "trello.cards.update")
        }
        // Re-verifying after the update makes a partial or lost write stop before the move.
        current = verifyFrozenPublication(run)
        require(current.description == publication.description) {
            throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Frozen description update is not observed; card move denied",
            )
        }
        // The move is skipped when the card is already in the destination list, so a resumed
        // publication can finish with no writes.
        if (current.listId != publication.destinationListId) gateway.writeTrello(run, "trello.cards.move")
        // The final verification confirms both description and list, so the method returns only
        // when the whole frozen publication is observed.
        val final = verifyFrozenPublication(run)
        require(final.description == publication.description && final.listId == publication.destinationListId) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Frozen same-card publication is not fully observed")
        }
    }

    private suspend fun boardLabels(): Map<String, String> {
        // Labels are requested with a limit of 100 per request.
        val rows = collectPages(gateway, "trello.labels.read", mapOf("limit" to "100"))
        // A full page means more labels may exist beyond the limit
        require(rows.size < 100) {
            "Board label collection reached the provider limit; completeness is unproven"
        }
        val ids = rows.map { it["id"] }
        require(ids.size == ids.distinct().size) { "Duplicate board label identity" }
        // A label without a name maps to an empty string rather than failing.
        return rows.associate { checkNotNull(it["id"]) to (it["name"] ?: "") }
    }

    private fun toCard(
        row: Map<String, String>,
        lists: Map<String, String>,
        labels: Map<String, String>,
    ): TrelloDeliveryCard {
        require(row["boardId"] == config.boardId) { "Foreign card denied" }
        val id = checkNotNull(row["id"])
        val list = checkNotNull(row["listId"])
        // Label ids are comma-separated, e.g. "a1,,b2" gives a1 and b2; each must be in the board
        // inventory or the card read fails.
        val names = row["labels"].orEmpty().split(",").filter { it.isNotBlank() }.map {
            labels[it] ?: throw IllegalStateException(
                "Card label is absent from the complete authorised board inventory",
            )
        }
        return TrelloDeliveryCard(
            id,
            config.boardId,
            list,
            checkNotNull(lists[list]),
            checkNotNull(row["name"]),
            row["description"] ?: row["desc"] ?: "",
            names,
        )
    }
}
