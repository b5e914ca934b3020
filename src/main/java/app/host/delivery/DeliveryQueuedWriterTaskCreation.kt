/*
 * Checks a queued writer task request against the given plan and stored evidence, then creates or
 * reloads a signed task plan and returns an admission for it. The request, authorisation,
 * acceptance and card are each read and checked before anything is saved. The task plan is keyed
 * by the request id, so a repeated call with the same request reloads it. If an admission already
 * exists for the plan, that admission is returned.
 */
package app.host.delivery

internal suspend fun DeliveryQueuedWriterTasks.createQueuedTask(plan: DeliveryWriterPlan, requestRef: String): DeliveryWriterTaskAdmission {
    requireOperator(plan.operatorId)
    val requestText = store.readArtifact(requestRef)
    val request = deliveryJson.decodeFromString(DeliveryWriterTaskRequest.serializer(), requestText)
    val authority = store.readArtifact(request.authorisationRef)
    // Every condition must hold: the request is tied to this plan by hash and by its stored copy,
    // and the authorisation matches its hash and contains each marker and policy path. Plans with
    // fewer than two turns throw on turns[1].
    require(
        request.parentPlanHash == DeliverySerializedWriters.planHash(plan) &&
            deliveryJson.decodeFromString(DeliveryWriterPlan.serializer(), store.readArtifact(request.parentPlanRef)) == plan &&
            request.sessionId == plan.turns[1].sessionId &&
            deliveryHash(authority) == request.authorisationSha256 &&
            listOf("COL-CORE-ATTACHMENT-CLIENT-CONTRACTS", request.sessionId, "Node 22").plus(DeliveryAttachmentTaskPolicy.PATHS).all(authority::contains)
    ) { "Queued replacement requires the exact operator-authorised attachment task and Desktop recipient" }
    val acceptanceText = store.readArtifact(request.acceptanceRef)
    require(deliveryHash(acceptanceText) == request.acceptanceSha256) { "Original Desktop acceptance evidence changed" }
    val acceptance = deliveryJson.decodeFromString(DeliveryWriterAcceptanceEvidence.serializer(), acceptanceText)
    require(acceptance.sessionId == request.sessionId) { "Failed requirement." }
    val candidateTurn = plan.turns[1].copy(
        branch = request.branch,
        cardIds = listOf("6ac7ec24e1256298fe73e80c"),
        scopePaths = DeliveryAttachmentTaskPolicy.PATHS,
        checks = DeliveryAttachmentTaskPolicy.CHECKS
    )
    // The candidate keeps the second turn's session, which must still be alive, and its branch
    // must differ from every branch in the plan.
    require(sessionAlive(candidateTurn) && plan.turns.map { it.branch }.contains(request.branch).not()) {
        "Replacement must retain the exact live Desktop session/PID and use its own new mission branch"
    }
    val trustedTools = tools(request)
    verifyTools(trustedTools)
    val card = currentCards().single { it.id == acceptance.cardId && it.boardId == config.boardId }
    require(card.description.contains(acceptance.verbatim) && card.description.contains("ITEM_ID=${acceptance.itemId}")) {
        "The same original card must retain the exact nine-clause acceptance"
    }
    val sourceObservation = observeQueuedSource(plan, trustedTools)
    val ref = DeliveryQueuedWriterTasks.taskRef(request.id)
    val existing = admission(plan)
    // Only one replacement is allowed per plan; a retry with the same request id passes.
    require(existing == null || existing.taskPlanRef == ref) { "A different queued replacement already exists" }
    // A saved plan is never rewritten; a differing request under the same id fails instead.
    val taskPlan = if (store.artifactExists(ref)) {
        loadTask(plan, ref).also { require(it.requestSha256 == deliveryHash(requestText) && it.request == request) { "A task plan is immutable" } }
    } else {
        DeliveryQueuedWriterTaskPlan(
            requestRef,
            deliveryHash(requestText),
            request,
            DeliveryQueuedWriterTasks.turnHash(plan.turns[1]),
            candidateTurn,
            acceptance,
            card.description,
            sourceObservation,
            deliveryNow()
        ).let { it.copy(signature = sign(deliveryJson.encodeToString(DeliveryQueuedWriterTaskPlan.serializer(), it))) }.also {
            store.saveArtifact(ref, deliveryJson.encodeToString(DeliveryQueuedWriterTaskPlan.serializer(), it))
        }
    }
    // The request is read again so a change during creation fails the call.
    require(store.readArtifact(requestRef) == requestText) { "Task request changed during creation" }
    // The admission hash covers the whole plan, signature included.
    return existing ?: preserve(
        plan,
        DeliveryWriterTaskAdmission(
            ref,
            deliveryHash(deliveryJson.encodeToString(DeliveryQueuedWriterTaskPlan.serializer(), taskPlan)),
            DeliverySerializedWriters.planHash(plan),
            "CREATED_PENDING_ADMISSION",
            sourceObservation,
            deliveryNow()
        )
    )
}
