/*
 * Checks a GitHub repository and its CI cost policy before opening or reusing pull requests, and
 * reports CI status for exact commits. Repository facts and the current main SHA come from
 * sourceObservation. The private verifyZeroCashSource compares them with the pinned workflow blob
 * catalogue, and each PR path runs it before any create call. Every PR path first looks for an
 * open PR on the branch and reuses it when one exists, creating a new one only when none is found.
 * Failures surface as DeliveryGate states or as require/check exceptions.
 */
package app.host.delivery

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

public class GovernedDeliveryGitHub(
    private val config: DeliveryConfiguration,
    private val gateway: DeliveryCapabilityGateway,
    private val decisions: HumanDecisionQueue? = null,
) : DeliveryGitHubPort {
    /**
     * Returns the repository row with a mainSha entry added, which later steps compare against a
     * snapshot base SHA.
     */
    override suspend fun sourceObservation(): Map<String, String> {
        // single() throws unless the gateway returns exactly one repository row.
        val repository = gateway.invoke("github.repository.read", emptyMap(), null).items.single()
        require(repository["fullName"] == config.repositoryName && repository["archived"] != "true") {
            "GitHub Example repository identity mismatch"
        }
        // Visibility must be exactly "true" or "false" because verifyZeroCashSource branches on
        // the private flag.
        require(repository["private"] in setOf("true", "false") && repository["defaultBranch"] == "main") {
            "Repository visibility or canonical base is unproven"
        }
        val sha = gateway.invoke("github.commits.read", mapOf("branch" to "main", "limit" to "1"), null).items
            .singleOrNull()
            ?.get("sha")
            ?: throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Canonical main SHA is unavailable")
        // The map on the right wins on key clashes, so mainSha always holds the SHA just read.
        return repository + mapOf("mainSha" to sha)
    }

    override suspend fun verifyZeroCashDelivery(run: DeliveryRun, workflows: DeliveryWorkflowSnapshot) {
        // Binds the snapshot to this run's frozen final and base SHAs before the shared source
        // checks run.
        require(workflows.sourceSha == run.sourceFinalSha && workflows.baseSha == run.mission.sourceBaseSha) {
            "CI policy is not bound to the exact frozen mission source"
        }
        verifyZeroCashSource(workflows)
    }

    internal suspend fun verifyZeroCashFoundation(
        candidate: DeliveryFoundationCandidate,
        commit: String,
        workflows: DeliveryWorkflowSnapshot,
    ) {
        // The attestation is checked both before and after the awaited gateway calls, so a
        // candidate whose attestation fails by the time those calls return is still rejected.
        candidate.requireTestAttestation()
        require(workflows.sourceSha == commit && workflows.baseSha == candidate.baseSha) {
            "CI policy does not bind the exact foundation source"
        }
        verifyZeroCashSource(workflows)
        candidate.requireTestAttestation()
    }

    /**
     * Checks run in order: main still equals the snapshot base, one policy row exists for that
     * base, the row attests the same source, its blob catalogue decodes, and the catalogue equals
     * the committed workflow blobs.
     */
    private suspend fun verifyZeroCashSource(workflows: DeliveryWorkflowSnapshot) {
        val source = sourceObservation()
        // If main has moved since the snapshot was taken, the result is a state conflict rather
        // than an external block.
        if (source["mainSha"] != workflows.baseSha) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical main changed before CI cost preflight")
        }
        val policyRow = gateway.invoke("github.ci_configuration.read", mapOf("sourceSha" to workflows.baseSha), null)
            .items.singleOrNull()
            ?: throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Exact workflow cost policy is unavailable")
        if (policyRow["workflowSourceSha"] != workflows.baseSha) {
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "CI policy does not attest the pinned workflow source")
        }
        val policy = policyRow["workflowBlobs"]
            ?: throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "CI policy has no exact workflow blob catalogue")
        val approved = try {
            // The catalogue is stored as a JSON string-to-string map, so a decode error becomes
            // BLOCKED_EXTERNAL instead of escaping as a SerializationException.
            deliveryJson.decodeFromString(MapSerializer(String.serializer(), String.serializer()), policy)
        } catch (error: SerializationException) {
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "CI workflow blob catalogue is malformed")
        }
        // Map equality means any added, removed or changed workflow blob sends the case to a
        // human.
        if (approved != workflows.blobs) {
            throw DeliveryGate(
                DeliveryState.BLOCKED_HUMAN,
                "Committed workflows differ from the pinned cost policy; changed workflows require a new zero-cash assessment",
            )
        }
        // Public repositories skip this routing proof, and private ones need the policy row to
        // declare zero-cash routing.
        if (source["private"] == "true" && policyRow["zeroCashRunnerRouting"] != "true") {
            throw DeliveryGate(
                DeliveryState.BLOCKED_HUMAN,
                "Existing CI is not proven routed only to owned self-hosted runners; PR may incur unapproved spend",
            )
        }
    }

    internal suspend fun ensureFoundationPullRequest(
        candidate: DeliveryFoundationCandidate,
        commit: String,
        workflows: DeliveryWorkflowSnapshot,
    ): String {
        // When CREATE_PR is listed as needing approval, the foundation path always stops here,
        // because it has no decision queue step.
        if (config.authority.approvalRequiredActions.contains("CREATE_PR")) {
            throw DeliveryGate(
                DeliveryState.BLOCKED_HUMAN,
                "Separate independent exact foundation CREATE_PR authority is required",
            )
        }
        config.authority.requireAction("CREATE_PR", config.authority.tenantId, config.authority.actorId)
        verifyZeroCashFoundation(candidate, commit, workflows)
        val existing = collectPages(
            gateway,
            "github.pull_requests.read",
            mapOf("state" to "open", "head" to candidate.publication.branch),
        ).filter { it["headBranch"] == candidate.publication.branch && it["baseBranch"] == "main" }
        if (existing.size > 1) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Duplicate open foundation PR conflict")
        }
        // Reusing an open PR still goes through confirmation, so a stale head SHA fails as a state
        // conflict.
        if (existing.isNotEmpty()) return ensureFoundationPullRequestConfirmed(commit, candidate, existing.single())
        val input = deliveryFoundationPullRequestInput(candidate, commit)
        // Verification runs again right before creation, so a main update that lands after the
        // first check still blocks the write.
        verifyZeroCashFoundation(candidate, commit, workflows)
        // The third argument is a key built from a hash of the serialized input, so the same input
        // always yields the same key.
        val created = gateway.invoke(
            "github.pull_requests.create",
            input,
            "foundation-pr-${
                deliveryHash(
                    deliveryJson.encodeToString(
                        MapSerializer(String.serializer(), String.serializer()),
                        input,
                    ),
                )
            }",
        ).items
        // Zero or several returned rows leave the outcome unknown, so it is reported as a conflict
        // and not guessed at.
        if (created.size != 1) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Foundation PR outcome requires provider observation")
        }
        return ensureFoundationPullRequestConfirmed(commit, candidate, created.single())
    }

    override suspend fun ensurePullRequest(run: DeliveryRun, workflows: DeliveryWorkflowSnapshot): String {
        // Here the mandate is checked first and an approval requirement is routed to the decision
        // queue, unlike the foundation path, which refuses outright.
        config.authority.requireMandatedAction("CREATE_PR", config.authority.tenantId, config.authority.actorId)
        verifyZeroCashDelivery(run, workflows)
        // A null decision queue becomes BLOCKED_INTERNAL only when approval is actually required.
        if (config.authority.approvalRequiredActions.contains("CREATE_PR")) {
            (decisions ?: throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Canonical PR decision queue is unavailable"))
                .requirePullRequestAction(run, workflows)
        }
        val existing = collectPages(gateway, "github.pull_requests.read", mapOf("state" to "open", "head" to run.mission.branch))
            .filter { it["headBranch"] == run.mission.branch && it["baseBranch"] == "main" }
        require(existing.size <= 1) { "Duplicate open PR conflict" }
        if (existing.isNotEmpty()) {
            val item = existing.single()
            require(item["headSha"] == run.sourceFinalSha) { "Existing PR HEAD differs from the mission commit" }
            // With no url, the link is built from the PR number, and checkNotNull throws if the
            // number is missing too.
            return item["url"] ?: "https://github.com/ExampleOrg/example-app/pull/${checkNotNull(item["number"])}"
        }
        return checkNotNull(gateway.createPullRequest(run).items.single()["url"])
    }

    internal suspend fun ensureWriterPullRequest(
        grant: DeliveryWriterGrant,
        commit: String,
        workflows: DeliveryWorkflowSnapshot,
        summary: String,
    ): String {
        config.authority.requireAction("CREATE_PR", config.authority.tenantId, config.authority.actorId)
        // All five conditions are required together: a MOBILE turn, an unreleased grant, a
        // snapshot bound to this commit, a 40-hex SHA and a delivery/ branch.
        require(
            grant.turn.workstream == "MOBILE" &&
                grant.releasedAt == null &&
                workflows.sourceSha == commit &&
                Regex("[0-9a-f]{40}").matches(commit) &&
                grant.turn.branch.startsWith("delivery/"),
        ) { "A writer PR must bind its active bounded Mobile source" }
        verifyZeroCashSource(workflows)
        val existing = collectPages(
            gateway,
            "github.pull_requests.read",
            mapOf("state" to "open", "head" to grant.turn.branch),
        ).filter { it["headBranch"] == grant.turn.branch }
        require(existing.size <= 1) { "Duplicate Mobile feature PRs cannot be treated as one delivery" }
        if (existing.isNotEmpty()) return ensureWriterPullRequestConfirmed(commit, grant, existing.single())
        val storedInput = mapOf(
            "head" to grant.turn.branch,
            "base" to "main",
            "title" to "Mobile: repair the native authentication browser",
            "body" to "$summary\n\nSource: $commit\nOriginal Mobile cards: ${grant.turn.cardIds.joinToString(", ")}",
        )
        // Source verification repeats just before creation, as on the foundation path.
        verifyZeroCashSource(workflows)
        val created = gateway.invoke(
            "github.pull_requests.create",
            storedInput,
            "native-writer-pr-${
                deliveryHash(
                    deliveryJson.encodeToString(
                        MapSerializer(String.serializer(), String.serializer()),
                        storedInput,
                    ),
                )
            }",
        )
        require(created.items.size == 1) { "Writer PR creation requires a confirmed provider outcome" }
        return ensureWriterPullRequestConfirmed(commit, grant, created.items.single())
    }

    internal suspend fun observeWriterCi(branch: String, commit: String): DeliveryCiObservation {
        config.authority.requireAction("READ_CI", config.authority.tenantId, config.authority.actorId)
        // Only delivery/ branches with a full lowercase 40-hex SHA are observed.
        require(branch.startsWith("delivery/") && Regex("[0-9a-f]{40}").matches(commit))
        return try {
            observeCi(branch, commit)
        } catch (external: DeliveryGate) {
            // Only BLOCKED_EXTERNAL gates become an observation, and other gates and require
            // failures inside observeCi propagate unchanged.
            if (external.state != DeliveryState.BLOCKED_EXTERNAL) throw external
            DeliveryCiObservation(
                "BLOCKED_EXTERNAL",
                emptyList(),
                "Exact-commit CI observation unavailable: ${external.message}; " +
                    "CI_RUNNER_REGISTRATION_NOT_AUTHORISED=YES",
            )
        }
    }

    override suspend fun observeCi(run: DeliveryRun): DeliveryCiObservation =
        observeCi(run.mission.branch, checkNotNull(run.sourceFinalSha))

    internal suspend fun observeFoundationCi(
        candidate: DeliveryFoundationCandidate,
        commit: String,
    ): DeliveryCiObservation {
        candidate.requireTestAttestation()
        config.authority.requireAction("READ_CI", config.authority.tenantId, config.authority.actorId)
        // The attestation is checked before the READ_CI authority.
        return observeCi(candidate.publication.branch, commit)
    }

    private suspend fun observeCi(branch: String, commit: String): DeliveryCiObservation {
        val rows = collectPages(
            gateway,
            "github.actions.read",
            mapOf("branch" to branch, "headSha" to commit, "limit" to "100"),
        ).filter { it["headBranch"] == branch && it["headSha"] == commit }
        // Latest run per workflow name, by numeric run id
        val latest = rows.groupBy { it["name"] }.mapValues { entries ->
            entries.value.maxBy { it["id"]?.toLongOrNull() ?: 0L }
        }
        // Workflows that have no run are dropped, so the size check below detects missing runs.
        val required = config.requiredCiWorkflows.mapNotNull { latest[it] }
        // Order matters. For example, with required [build, test], a completed failed build gives
        // FAILURE even if test has not started. With build completed as success and test absent,
        // the sizes are 1 and 2, so the result is PENDING. If every workflow has completed and one
        // ended neutral, the third branch gives FAILURE.
        val finalState = when {
            required.any { it["status"] == "completed" && it["conclusion"] !in setOf("success", "neutral", "skipped") } ->
                "FAILURE"
            required.size != config.requiredCiWorkflows.size || required.any { it["status"] != "completed" } ->
                "PENDING"
            required.any { it["conclusion"] != "success" } -> "FAILURE"
            else -> "SUCCESS"
        }
        var summary = required.joinToString("; ") { "${it["name"]}:${it["status"]}:${it["conclusion"]}" }
            .ifBlank { "Required current-commit CI has not started" }
        var observationState = finalState
        // Runner availability is checked only when nothing is running, so an in-progress workflow
        // keeps the state PENDING.
        if (
            finalState == "PENDING" &&
                config.operationPolicy != null &&
                required.none { it["status"] == "in_progress" }
        ) {
            val policy = gateway.invoke(
                "github.ci_configuration.read",
                mapOf("sourceSha" to commit),
                null,
            ).items.single()
            require(policy["workflowSourceSha"] == commit) { "CI availability must bind the current committed source" }
            // The state changes only when routing is declared and the runners are reported offline
            // as the literal "false", and a missing flag leaves it PENDING.
            if (policy["zeroCashRunnerRouting"] == "true" && policy["matchingRunnersOnline"] == "false") {
                observationState = "BLOCKED_EXTERNAL"
                summary +=
                    "; existing routed runners offline=${policy["runnerIds"]}; " +
                        "CI_RUNNER_REGISTRATION_NOT_AUTHORISED=YES"
            }
        }
        // checkNotNull throws if any selected run row lacks an id.
        return DeliveryCiObservation(observationState, required.map { checkNotNull(it["id"]) }, summary)
    }

    private fun ensureFoundationPullRequestConfirmed(
        commit: String,
        candidate: DeliveryFoundationCandidate,
        row: Map<String, String>,
    ): String {
        val url = row["url"]
        // The returned row must match the commit, branch and main base, and its URL must point at
        // the configured repository's pull path.
        if (
            row["headSha"] == commit &&
            row["headBranch"] == candidate.publication.branch &&
            row["baseBranch"] == "main" &&
            url != null &&
            url.matches(Regex("https://github\\.com/ExampleOrg/example-app(\\.[a-z.]+)?/pull/[0-9]+"))
        ) {
            return url
        }
        // Any mismatch, including a missing url, is a state conflict and not an argument error.
        throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "Foundation PR outcome does not confirm this exact source and repository",
        )
    }

    private fun ensureWriterPullRequestConfirmed(
        commit: String,
        grant: DeliveryWriterGrant,
        row: Map<String, String>,
    ): String {
        val url = row["url"]
        // Same conditions as the foundation check, but a failure throws IllegalArgumentException
        // instead of a DeliveryGate.
        require(
            row["headSha"] == commit &&
                row["headBranch"] == grant.turn.branch &&
                row["baseBranch"] == "main" &&
                url?.matches(Regex("https://github\\.com/ExampleOrg/example-app(\\.[a-z.]+)?/pull/[0-9]+")) == true,
        ) { "The real writer PR must confirm the exact repository, branch and committed source" }
        // The require above has already proved url is not null, so this check does not fail.
        return checkNotNull(url)
    }
}
