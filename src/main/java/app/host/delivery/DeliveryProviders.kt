/*
 * Turns a delivery run into what its providers receive: a Trello status and list, a check on
 * whether a Trello publication may go out, Trello and pull-request call inputs, idempotency keys,
 * and paged provider results. deliveryTrelloStatus is the single projection that
 * deliveryTrelloExecutableRemaining, deliveryTrelloDestination and the publication check all read,
 * so changing one of its cases moves cards and changes gating together. Each key hashes the same
 * input map that the provider call receives, so any change to an input also changes its key.
 * collectPages drives a capability gateway from page to page by cursor.
 */
package app.host.delivery

import kotlinx.serialization.encodeToString

/**
 * Projects a run's execution state onto the status published on its Trello card.
 * Retryable human or external blockers are reported as waiting for a resource.
 */
fun deliveryTrelloStatus(run: DeliveryRun): String = when {
    run.state == DeliveryState.BLOCKED_INTERNAL -> "REQUIRES_BOUNDED_REPAIR"
    run.state == DeliveryState.STATE_CONFLICT -> "WAITING_FOR_RESOURCE"
    // The CI case comes before the retryable-blocker case, so an external blocker at the CI step
    // reports WAITING_FOR_CI even when it is retryable.
    run.state == DeliveryState.BLOCKED_EXTERNAL && run.currentStep == DeliveryStep.CI ->
        "WAITING_FOR_CI"
    // A human or external block with no blocker, or one that is not retryable, falls through to
    // the state name, for example "BLOCKED_HUMAN".
    run.state in setOf(DeliveryState.BLOCKED_HUMAN, DeliveryState.BLOCKED_EXTERNAL) &&
        run.blocker?.retryable == true -> "WAITING_FOR_RESOURCE"
    // FAILED_RETRYABLE with no next attempt scheduled falls through and reports
    // "FAILED_RETRYABLE".
    run.state == DeliveryState.FAILED_RETRYABLE && run.nextAttemptAt != null ->
        "RETRY_BACKOFF"
    else -> run.state.name
}

/** Whether the published status still leaves executable work for the run. */
fun deliveryTrelloExecutableRemaining(run: DeliveryRun): Boolean =
    deliveryTrelloStatus(run) !in setOf(
        "DONE",
        "RUNTIME_EVIDENCE",
        "IMPLEMENTED_NOT_PROVEN",
        "BLOCKED_HUMAN",
        "BLOCKED_EXTERNAL",
    )

/** Trello list the run's card belongs in for its current status and step. */
fun deliveryTrelloDestination(run: DeliveryRun): String =
    when (deliveryTrelloStatus(run)) {
        "DONE" -> "DONE"
        "BLOCKED_HUMAN", "BLOCKED_EXTERNAL" -> "BLOCKED"
        "WAITING_FOR_CI" -> "REVIEW"
        "RETRY_BACKOFF", "WAITING_FOR_RESOURCE", "REQUIRES_BOUNDED_REPAIR" ->
            "IN PROGRESS"
        "IMPLEMENTED_NOT_PROVEN", "RUNTIME_EVIDENCE" -> "RUNTIME / EVIDENCE PROOF"
        else -> if (run.currentStep in setOf(
                DeliveryStep.PR,
                DeliveryStep.CI,
                DeliveryStep.ACCEPTANCE,
            )
        ) {
            "REVIEW"
        } else {
            "IN PROGRESS"
        }
    }

/**
 * Blocked or conflicting runs whose card does not move to BLOCKED may only publish
 * when the card's builder-state block matches the observed execution state.
 */
fun deliveryTrelloExecutionPublicationAllowed(run: DeliveryRun): Boolean {
    // With no pending publication, nothing may be published.
    val publication = run.pendingTrelloPublication ?: return false
    val observed = deliveryTrelloRun(run, publication)
    // Non-blocked states pass at once, and so do non-retryable human or external blocks, whose
    // status is their state name and whose destination is BLOCKED. Only the internal, conflict and
    // retryable-blocker cases reach the marker check below.
    if (
        observed.state !in
        setOf(
            DeliveryState.BLOCKED_INTERNAL,
            DeliveryState.STATE_CONFLICT,
            DeliveryState.BLOCKED_HUMAN,
            DeliveryState.BLOCKED_EXTERNAL,
        ) || deliveryTrelloDestination(observed) == "BLOCKED"
    ) return true
    // Exactly one marker block must be present. Zero blocks or several blocks both deny
    // publication. The captured text is split into lines without trimming.
    val state = Regex(
        "(?s)<!-- COLTER_BUILDER_STATE -->\\s*(.*?)" +
            "<!-- /COLTER_BUILDER_STATE -->",
    ).findAll(publication.description).singleOrNull()
        ?.groupValues?.get(1)?.lineSequence()?.toList()
        ?: return false
    // The card must say the work is still executable and not blocked on the product, because these
    // cases stay in IN PROGRESS or REVIEW.
    val expected = mapOf(
        "STATUS" to deliveryTrelloStatus(observed),
        "EXECUTION_STATE" to observed.state.name,
        "PRODUCT_BLOCKED" to "false",
        "EXECUTABLE_REMAINING" to "YES",
    )
    // Each key must occur on exactly one line that starts with "KEY=", and that line must match
    // exactly. For STATE_CONFLICT the lines must read "STATUS=WAITING_FOR_RESOURCE" and
    // "EXECUTION_STATE=STATE_CONFLICT". A trailing space or a repeated key fails.
    return expected.all { (key, value) ->
        state.filter { it.startsWith("$key=") }.singleOrNull() == "$key=$value"
    }
}

fun deliveryTrelloInput(
    run: DeliveryRun,
    capability: String,
): Map<String, String> {
    // Throws IllegalStateException when the run has no pending publication.
    val publication = checkNotNull(run.pendingTrelloPublication)
    // Throws IllegalArgumentException when the publication targets a different card from the run's
    // mission.
    require(publication.cardId == run.mission.cardId) { "Foreign publication card denied" }
    // Only the update and move capabilities map to inputs, and each carries just the card id and
    // the one field it changes.
    return when (capability) {
        "trello.cards.update" -> mapOf("cardId" to publication.cardId, "description" to publication.description)
        "trello.cards.move" -> mapOf("cardId" to publication.cardId, "listId" to publication.destinationListId)
        else -> throw IllegalArgumentException("Publication cannot grant another Trello capability")
    }
}

/**
 * Combines the publication's run input hash, the capability and the JSON-encoded call input. A
 * retry of the same publication and capability gets the same key, and a changed description or
 * list gets a new one.
 */
fun deliveryTrelloKey(
    run: DeliveryRun,
    capability: String,
): String =
    "delivery-trello-${
        deliveryHash("${checkNotNull(run.pendingTrelloPublication).runInputHash}:" +
            "$capability:${deliveryJson.encodeToString(deliveryTrelloInput(run, capability))}")
    }"

fun deliveryFoundationPullRequestInput(
    candidate: DeliveryFoundationCandidate,
    commit: String,
): Map<String, String> {
    // The commit must be exactly 40 lowercase hexadecimal characters, and anything else throws
    // IllegalArgumentException.
    require(Regex("[0-9a-f]{40}").matches(commit))
    val body = buildString {
        appendLine("FOUNDATION_OPERATION=${candidate.operationId}")
        appendLine("SOURCE_BASE_SHA=${candidate.baseSha}")
        appendLine("SOURCE_FINAL_SHA=$commit")
        appendLine("CANDIDATE_TREE=${candidate.publication.tree}")
        // getValue throws when the main artifact has no entry in the artifact map.
        appendLine(
            "INSTALLED_IMAGE_SHA256=${
                candidate.platformIdentity.artifacts.getValue(
                    candidate.platformIdentity.mainArtifact,
                )
            }",
        )
        appendLine("INDEPENDENT_STATIC_REVIEW=${candidate.reviewId}")
        appendLine("NATIVE_TEST_CASES=${candidate.nativeTestCount}")
        appendLine("NATIVE_TEST_REPORT=${candidate.nativeReport}")
        appendLine("NATIVE_TEST_REPORT_SHA256=${candidate.nativeReportSha256}")
        appendLine()
        appendLine(
            "Headless delivery foundation with canonical provider, authority, " +
                "recovery and exact-source boundaries.",
        )
        appendLine(
            "The local publication preserves the sole mixed checkout, shared " +
                "index and unrelated working bytes.",
        )
        appendLine(
            "Overall orchestrator acceptance and two-item dogfood remain " +
                "incomplete. Generated execution is blocked.",
        )
        appendLine("This is not a generated-worker delivery run or completed product card.")
        appendLine("No merge, deployment, public release, production, billing or customer-contact authority is granted.")
    }
    // The request is always a draft against main, with the candidate's publication branch as head.
    return mapOf(
        "title" to "Build governed headless Colter delivery foundation",
        "head" to candidate.publication.branch,
        "base" to "main",
        "body" to body,
        "draft" to "true",
    )
}

/** Collect exact-source proof and limitations without inventing authority. */
fun deliveryPullRequestInput(run: DeliveryRun): Map<String, String> {
    val body = buildString {
        appendLine("ITEM_ID=${run.mission.itemId}")
        appendLine("MISSION_ID=${run.mission.id}")
        appendLine("RUN_ID=${run.id}")
        appendLine("SOURCE_BASE_SHA=${run.mission.sourceBaseSha}")
        appendLine("SOURCE_FINAL_SHA=${run.sourceFinalSha}")
        appendLine()
        appendLine(run.mission.objective)
        appendLine()
        appendLine(
            "Bounded source and test evidence: " +
                run.evidence.joinToString(", ") { it.id } + ".",
        )
        appendLine(
            "No merge, deployment, public release, production, billing or " +
                "customer-contact authority is granted.",
        )
    }
    // The title is cut to 200 characters, including the item id prefix.
    return mapOf(
        "title" to "${run.mission.itemId}: ${run.mission.objective}".take(200),
        "head" to run.mission.branch,
        "base" to "main",
        "body" to body,
        "draft" to "true",
    )
}

/** The run identity and the actually delivered source identify the request. */
fun deliveryPullRequestKey(run: DeliveryRun): String =
    "delivery-pr-${deliveryHash("${run.mission.branch}:${deliveryPullRequestInput(run).getValue("body")}")}"

/**
 * Repeats the capability call, adding each returned cursor, until the provider reports no further
 * page, and then returns every item in order.
 */
internal suspend fun collectPages(
    gateway: DeliveryCapabilityGateway,
    capability: String,
    input: Map<String, String>,
): List<Map<String, String>> {
    val result = mutableListOf<Map<String, String>>()
    // Remembers every cursor already followed, so a provider that hands back an earlier cursor is
    // rejected and cannot loop forever.
    val cursors = linkedSetOf<String>()
    var cursor: String? = null
    do {
        // The first call sends no cursor, and later calls add the previous page's cursor to the
        // caller's input.
        val page = gateway.invoke(
            capability,
            input + cursor?.let { mapOf("cursor" to it) }.orEmpty(),
            null,
        )
        result += page.items
        // The cap applies to the running total, so a single oversized page fails as well.
        require(result.size <= 10_000) {
            "Provider collection exceeds the bounded delivery inventory"
        }
        cursor = page.cursor
        // A page that claims more results must give a cursor that has not been seen before, and a
        // final page must give no cursor. Together these mean the loop stops exactly when hasMore
        // is false.
        val malformedOne = page.hasMore && (cursor == null || !cursors.add(cursor))
        val malformedTwo = !page.hasMore && cursor != null
        require(!malformedOne) { "Provider pagination is incomplete or cyclic" }
        require(!malformedTwo) { "Provider pagination contradicts its completion state" }
    } while (cursor != null)
    return result
}
