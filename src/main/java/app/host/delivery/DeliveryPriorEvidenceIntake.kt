/*
 * Turns a bounded prior-evidence request into receipts that bind each delivery card to specific
 * hashed documents and passed local test cases, then later re-verifies those stored receipts
 * against current cards and main. prepare reads the request and checks its foundation test request
 * through nativeProof. It checks each item with verifyScope and serialises a receipt whose SHA-256
 * names its artifact path. persist rechecks the prepared receipts, writes each at most once and
 * merges their references into stored state. observations reloads every reference and reports
 * verified, drift or invalid without throwing, except when the reference list itself is malformed.
 */
package app.host.delivery

import app.host.HostRuntime
import app.host.security.SecureCredentialStore

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** Verifies historical local-test evidence as exact scoped facts per card, not as inferred acceptance. */
class DeliveryPriorEvidenceIntake(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val artifactReader: (Path) -> ByteArray = { Files.newInputStream(it, LinkOption.NOFOLLOW_LINKS).use { stream -> stream.readNBytes(2_000_001) } },
    private val credentials: () -> SecureCredentialStore = { HostRuntime.credentialStore },
) {
    // Resolves relative artifact paths under the store root and checks ownership of absolute
    // paths.
    private val boundary = store.ownershipBoundary
    // Lenient decoder used only for the candidate manifest, so extra fields there do not fail
    // decoding; every other decode goes through deliveryJson.
    private val manifestJson = Json { ignoreUnknownKeys = true }

    /** Verifies a bounded prior-evidence request and builds one hashed receipt per item. */
    fun prepare(
        relative: String, cards: List<TrelloDeliveryCard>, mainSha: String,
    ): List<DeliveryPreparedPriorEvidence> {
        store.controls()
        // The configured actor must hold PLAN within its own configured tenant before any artifact
        // is read.
        config.authority.requireAction(
            "PLAN", config.authority.tenantId, config.authority.actorId,
        )
        // Allows only a single file name made of letters, digits, '_', '.' or '-' directly under
        // Artifacts/PriorEvidence, so a path such as Artifacts/PriorEvidence/a/b.json is rejected
        // before anything is read.
        proof(Regex("Artifacts/PriorEvidence/[A-Za-z0-9_.-]+\\.json").matches(relative), "An explicit bounded prior-evidence request is required")
        val request = deliveryJson.decodeFromString(DeliveryPriorEvidenceRequest.serializer(), read(relative))
        // Allows 1 to 32 items with unique itemIds and unique cardIds, so two items pointing at
        // the same card are rejected.
        proof(request.schemaVersion == 1 && request.items.size in 1..32 && request.items.map { it.itemId }.distinct().size == request.items.size && request.items.map { it.cardId }.distinct().size == request.items.size, "Prior-evidence intake requires distinct bounded item and card identities")
        proof(
            Regex("Artifacts/FoundationPublication/[A-Za-z0-9_.-]+\\.json")
                .matches(request.foundationRequest),
            "Prior evidence requires an explicit native foundation test request",
        )
        val decoded = deliveryJson.decodeFromString(
            DeliveryFoundationRequest.serializer(),
            read(request.foundationRequest),
        )
        // Sorting makes the same set of required cases, in any input order, give an equal
        // foundation value and so the same receipt bytes and hash.
        val foundation = decoded.copy(
            requiredPassedCases = decoded.requiredPassedCases.sorted(),
        )
        // Checked once and shared by every item in this request.
        val proof = nativeProof(foundation)
        // A difference between the signed source and the caller's main is reported as
        // STATE_CONFLICT rather than BLOCKED_INTERNAL.
        proof(proof.candidate.baseSha == mainSha && mainSha.matches(Regex("[0-9a-f]{40}")), "Current main differs from the signed local-test source", DeliveryState.STATE_CONFLICT)
        // Sorting by itemId makes the output order independent of the request order.
        return request.items.sortedBy { it.itemId }.map { raw ->
            val scope = raw.copy(documents = raw.documents.toSortedMap(), passedTestCases = raw.passedTestCases.sorted())
            // Exactly one card must carry the id; zero or several matches both throw.
            val card = cards.singleOrNull { it.id == scope.cardId }
                ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Prior evidence requires one current canonical card")
            verifyScope(scope, card, proof)
            val content = deliveryJson.encodeToString(
                DeliveryPriorEvidenceReceipt.serializer(),
                DeliveryPriorEvidenceReceipt(1, scope, foundation),
            )
            val hash = deliveryHash(content)
            // The path is the content hash, which persist and observations both recompute and
            // compare against.
            val path = "Artifacts/PriorEvidence/$hash.json"
            DeliveryPreparedPriorEvidence(
                DeliveryPriorEvidenceReference(scope.itemId, scope.cardId, scope.cardHash, path, hash),
                content,
            )
        }
    }

    /** Rechecks the prepared receipts, stores them immutably and records their references. */
    fun persist(prepared: List<DeliveryPreparedPriorEvidence>): List<DeliveryPriorEvidenceReference> {
        store.controls()
        // Receipts prepared under one configuration cannot be stored after the stored
        // configuration has changed.
        proof(store.loadConfiguration() == config, "Prior-evidence configuration changed", DeliveryState.STATE_CONFLICT)
        val references = prepared.map { it.reference }
        proof(references.isNotEmpty() && references.map { it.itemId }.distinct().size == references.size, "Prior-evidence publication requires distinct prepared items")
        prepared.forEach { item ->
            val bytes = item.content.toByteArray(Charsets.UTF_8)
            // The 2_000_000-byte limit matches readBytes, so any receipt stored here can be read
            // back by observations.
            proof(
                bytes.size <= 2_000_000 &&
                    deliveryHash(item.content) == item.reference.artifactSha256 &&
                    item.reference.artifactPath ==
                    "Artifacts/PriorEvidence/${item.reference.artifactSha256}.json",
                "Prepared prior-evidence receipt changed",
                DeliveryState.STATE_CONFLICT,
            )
            // Because the path is the content hash, an existing file must hold exactly this
            // content; it is never overwritten.
            if (store.artifactExists(item.reference.artifactPath)) {
                proof(store.readArtifact(item.reference.artifactPath) == item.content, "Immutable prior-evidence receipt conflict", DeliveryState.STATE_CONFLICT)
            } else {
                store.saveArtifact(item.reference.artifactPath, item.content)
            }
        }
        // Replaces by itemId: if state holds A and B and A' is persisted, B is kept and the result
        // is [A', B], sorted by itemId.
        store.update { state ->
            val retained = state.priorEvidence.filterNot { previous -> references.any { it.itemId == previous.itemId } }
            state.copy(priorEvidence = (retained + references).sortedBy { it.itemId })
        }
        return references
    }

    /** Return one observation per persisted reference: verified, an explicit drift fact, or invalid. */
    fun observations(
        references: List<DeliveryPriorEvidenceReference>, cards: List<TrelloDeliveryCard>, mainSha: String,
    ): Map<String, DeliverySourceObservation> {
        // Sits outside the per-reference try, so a duplicate or an oversized list throws instead
        // of producing observations.
        proof(references.size <= 1000 && references.map { it.itemId }.distinct().size == references.size, "Persisted prior-evidence identities are duplicated or unbounded", DeliveryState.STATE_CONFLICT)
        // Caches proofs per foundation request, so receipts that share a foundation are verified
        // only once per call.
        val proofs = mutableMapOf<DeliveryFoundationRequest, NativeProof>()
        return references.associate { reference ->
            val observation = try {
                // Persisted references are rechecked, so a path that does not match its own 64-hex
                // hash is rejected.
                proof(reference.artifactSha256.matches(Regex("[0-9a-f]{64}")) && reference.artifactPath == "Artifacts/PriorEvidence/${reference.artifactSha256}.json", "Persisted prior-evidence reference changed", DeliveryState.STATE_CONFLICT)
                val content = read(reference.artifactPath)
                proof(deliveryHash(content) == reference.artifactSha256, "Prior-evidence receipt changed", DeliveryState.STATE_CONFLICT)
                val receipt = deliveryJson.decodeFromString(DeliveryPriorEvidenceReceipt.serializer(), content)
                proof(receipt.schemaVersion == 1 && receipt.scope.itemId == reference.itemId && receipt.scope.cardId == reference.cardId && receipt.scope.cardHash == reference.cardHash, "Prior-evidence receipt and canonical reference differ", DeliveryState.STATE_CONFLICT)
                // Any gate thrown by nativeProof here is caught below and becomes an invalid
                // observation.
                val proof = proofs.getOrPut(receipt.foundation) { nativeProof(receipt.foundation) }
                val card = cards.singleOrNull { it.id == reference.cardId }
                when {
                    // Card drift is checked before source drift, and both observations report the
                    // proof's base SHA rather than main.
                    card == null || ProductTruthService.itemId(card) != reference.itemId || ProductTruthService.cardHash(card) != reference.cardHash -> DeliverySourceObservation("PRIOR_EVIDENCE_CARD_DRIFT", proof.candidate.baseSha, listOf(reference.artifactPath), "Current card differs from the preserved prior-evidence scope")
                    proof.candidate.baseSha != mainSha -> DeliverySourceObservation("PRIOR_EVIDENCE_SOURCE_DRIFT", proof.candidate.baseSha, listOf(reference.artifactPath), "Current main differs from the signed prior local-test source")
                    else -> {
                        // Full scope verification runs only when card and source both still match;
                        // any failure falls to the invalid branch.
                        verifyScope(receipt.scope, card, proof)
                        DeliverySourceObservation("PRIOR_DOCUMENTS_AND_LOCAL_TESTS_VERIFIED", proof.candidate.baseSha, listOf(reference.artifactPath))
                    }
                }
            } catch (gate: DeliveryGate) {
                // Carries mainSha because no proof may have been established when the gate was
                // thrown.
                DeliverySourceObservation("PRIOR_EVIDENCE_INVALID", mainSha, listOf(reference.artifactPath), "${gate.state}: ${gate.message}")
            } catch (e: SerializationException) {
                DeliverySourceObservation("PRIOR_EVIDENCE_INVALID", mainSha, listOf(reference.artifactPath), "Invalid prior-evidence receipt JSON")
            } catch (e: IOException) {
                // Exceptions of any other type are not caught and propagate to the caller.
                DeliverySourceObservation("PRIOR_EVIDENCE_INVALID", mainSha, listOf(reference.artifactPath), "Prior-evidence storage read failed")
            }
            reference.itemId to observation
        }
    }

    private fun nativeProof(request: DeliveryFoundationRequest): NativeProof {
        // The review receipt must sit next to the candidate manifest: for
        // Artifacts/PublicationCandidate/attempt-07/manifest.json it must be
        // Artifacts/PublicationCandidate/attempt-07/foundation-review.json.
        proof(
            request.schemaVersion == 1 &&
                Regex("Artifacts/PublicationCandidate/attempt-[0-9]{2,4}/manifest\\.json")
                    .matches(request.candidateManifest) &&
                Regex("Artifacts/TestPlatform/[A-Za-z0-9_.-]+/manifest\\.json")
                    .matches(request.platformManifest) &&
                request.reviewReceipt ==
                request.candidateManifest.substringBeforeLast('/') +
                "/foundation-review.json" &&
                request.executedTests.runtimeReceipt() &&
                request.minimumExecutedTests in
                1..10000 &&
                request.requiredPassedCases.isNotEmpty() &&
                request.requiredPassedCases.distinct().size ==
                request.requiredPassedCases.size &&
                request.requiredPassedCases.all { it.testCase() },
            "Prior evidence requires bounded original native proof inputs",
        )
        // Each input file is re-read and compared to its recorded SHA-256; the review receipt is
        // only hash-checked and its text is not used.
        val candidateText = request.candidateManifest
            .unchanged(request.candidateManifestSha256)
        val platformText = request.platformManifest
            .unchanged(request.platformManifestSha256)
        request.reviewReceipt
            .unchanged(request.reviewReceiptSha256)
        val bindingText = request.executedTests
            .unchanged(request.executedTestsSha256)
        val binding = deliveryJson.decodeFromString(
            DeliveryFoundationTests.serializer(),
            bindingText,
        )
        proof(
            binding.report.runtimeReceipt(),
            "Prior evidence has an unbounded native report path",
        )
        // Passes the decoded binding, a hash of the request inputs under the current authority,
        // and the credential store to the executor's verification before any manifest content is
        // used.
        DeliveryFoundationTestExecutor.requireVerified(
            config,
            binding,
            foundationProofInputsHash(request, config.authority),
            credentials(),
        )
        val candidate = manifestJson
            .decodeFromString(
                DeliveryPriorEvidenceCandidate.serializer(),
                candidateText,
            )
        val platform = deliveryJson.decodeFromString(
            DeliveryTestPlatform.serializer(),
            platformText,
        )
        // Ties the candidate to the configured repository and owned worktree, and ties the
        // binding's source, tree and image to the candidate and to the platform's main artifact
        // hash.
        proof(
            candidate.repository == config.repositoryName &&
                boundary.requireOwned(Path.of(candidate.worktree)) ==
                boundary.requireOwned(Path.of(config.repositoryPath)) &&
                candidate.baseSha.matches(Regex("[0-9a-f]{40}")) &&
                candidate.tree.matches(Regex("[0-9a-f]{40}")) &&
                binding.sourceBaseSha == candidate.baseSha &&
                binding.candidateTree == candidate.tree &&
                platform.schemaVersion == 2 &&
                platform.sourceHashes.isNotEmpty() &&
                binding.imageSha256.matches(Regex("[0-9a-f]{64}")) &&
                platform.artifacts[platform.mainArtifact] ==
                binding.imageSha256,
            "Prior evidence was rebound across repository, source or producer image",
            DeliveryState.STATE_CONFLICT,
        )
        // Reads the whole image, up to 256_000_000 bytes, only after confirming it lies under the
        // store root and is a regular file that is not a link.
        val image = boundary.requireOwned(Path.of(platform.mainArtifact))
        proof(
            image.startsWith(store.root) &&
                Files.isRegularFile(image, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(image) <= 256_000_000L &&
                deliveryHash(Files.readAllBytes(image)) == binding.imageSha256,
            "Preserved native producer image changed",
            DeliveryState.STATE_CONFLICT,
        )
        val summary = deliveryJson.decodeFromString(
            DeliveryExecutedTestSummary.serializer(),
            binding.report.unchanged(binding.reportSha256),
        )
        // Requires a fully green run: for example, found 120, started 120, succeeded 120 and 120
        // distinct passed cases pass with a minimum of 100, while one skip fails.
        proof(
            summary.found == summary.started &&
                summary.started >= request.minimumExecutedTests &&
                summary.succeeded == summary.started &&
                summary.failed == 0L && summary.skipped == 0L &&
                summary.aborted == 0L &&
                summary.containerFailures == 0L &&
                summary.failures.isEmpty() &&
                summary.passedCases.size.toLong() == summary.succeeded &&
                summary.passedCases.distinct().size ==
                summary.passedCases.size &&
                summary.passedCases.containsAll(
                    request.requiredPassedCases,
                ),
            "Prior local-test facts require every positive native case without skips",
        )
        // The preserved source is the "source" directory beside the candidate manifest, for
        // example attempt-07/source; verifyScope reads cited documents from it.
        return NativeProof(
            candidate,
            boundary.sourcePath(
                store.root,
                request.candidateManifest,
            ).parent.resolve("source"),
            request.requiredPassedCases.toSet(),
            summary,
        )
    }

    // Checks that a scope still binds the given card under the configured board and that every
    // cited document and test case is backed by the native proof.
    private fun verifyScope(
        scope: DeliveryPriorEvidenceScope, card: TrelloDeliveryCard, proof: NativeProof,
    ) {
        proof(scope.itemId.matches(Regex("[A-Z][A-Z0-9_-]{2,100}")) && scope.cardHash.matches(Regex("[0-9a-f]{64}")) && card.boardId == config.boardId && card.id == scope.cardId && ProductTruthService.itemId(card) == scope.itemId && ProductTruthService.cardHash(card) == scope.cardHash, "Prior evidence does not bind the current authorised card", DeliveryState.STATE_CONFLICT)
        // A line of the card description must equal the scope marker exactly after trimming.
        proof(card.description.lineSequence().any { it.trim() == "EVIDENCE_STATUS=HISTORICAL_LOCAL_SOURCE_TEST_FOUNDATION" }, "The current card does not declare the bounded historical local-proof scope")
        // Allows 1 to 16 .md documents under docs/ with hex hashes, and 1 to 1000 distinct case
        // names, each required by the foundation and passed in the summary.
        proof(
            scope.documents.size in 1..16 &&
                scope.documents.keys.all {
                    it.startsWith("docs/") &&
                        it.endsWith(".md")
                } &&
                scope.documents.values.all {
                    it.matches(Regex("[0-9a-f]{64}"))
                } &&
                scope.passedTestCases.size in
                    1..1000 &&
                scope.passedTestCases.distinct().size ==
                scope.passedTestCases.size &&
                scope.passedTestCases.all { it.testCase() } &&
                proof.requiredCases.containsAll(
                    scope.passedTestCases,
                ) &&
                proof.summary.passedCases.containsAll(
                    scope.passedTestCases,
                ),
            "Prior evidence requires preserved documents and exact positive native cases, not inferred acceptance",
        )
        // Collects the docs/ paths that the card cites through links pinned to a 40-hex commit in
        // one fixed repository.
        val cited = Regex("https://github\\.com/ExampleOrg/example-project/blob/[0-9a-f]{40}/" + "(docs/[A-Za-z0-9_./-]+\\.md)").findAll(card.description).map { it.groupValues[1] }.toSet()
        val hashes = Regex("SHA256=([0-9a-f]{64})").findAll(card.description).map { it.groupValues[1] }.toSet()
        // Each document must be cited by the card, its hash must appear in the card, and the
        // preserved copy must still hash to it.
        scope.documents.forEach { (relative, hash) ->
            proof(relative in cited && hash in hashes, "Prior document is not cited by the current canonical card")
            val path = boundary.sourcePath(proof.source, relative)
            proof(deliveryHash(readBytes(path)) == hash, "Cited prior document changed", DeliveryState.STATE_CONFLICT)
        }
    }

    // Reads the artifact at this relative path and returns its text only if its SHA-256 equals the
    // given hash.
    private fun String.unchanged(hash: String): String {
        val text = read(this)
        proof(
            hash.matches(Regex("[0-9a-f]{64}")) &&
                deliveryHash(text) == hash,
            "Native prior-proof receipt changed",
            DeliveryState.STATE_CONFLICT,
        )
        return text
    }

    // Decodes as UTF-8 after resolving the path under the store root.
    private fun read(relative: String) = String(readBytes(boundary.sourcePath(store.root, relative)), Charsets.UTF_8)

    private fun readBytes(path: Path): ByteArray {
        // Size is checked before reading, and the reader fetches at most 2_000_001 bytes, so a
        // file that grows past the limit after this check is still caught below.
        proof(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= 2_000_000L, "Missing or oversized prior-proof artifact")
        val bytes = artifactReader(path)
        proof(bytes.size <= 2_000_000, "Prior-proof artifact exceeded its byte bound")
        return bytes
    }

    // Accepts names such as app.host.delivery.FooTest#runs once; the part after '#' may contain
    // any character except line breaks.
    private fun String.testCase() =
        matches(Regex("app\\.host\\.[A-Za-z0-9_.]+Test#[^\\r\\n]+"))

    // Checks only the prefix and suffix, so nested directories under Evidence/Runtime pass.
    private fun String.runtimeReceipt() =
        startsWith("Evidence/Runtime/") && endsWith(".json")

    // Throws DeliveryGate with BLOCKED_INTERNAL unless the caller passes another state.
    private fun proof(valid: Boolean, reason: String, state: DeliveryState = DeliveryState.BLOCKED_INTERNAL) {
        if (!valid) throw DeliveryGate(state, reason)
    }

    // Holds the verified candidate, its preserved source directory, the required case names and
    // the executed-test summary for verifyScope.
    private data class NativeProof(
        val candidate: DeliveryPriorEvidenceCandidate,
        val source: Path,
        val requiredCases: Set<String>,
        val summary: DeliveryExecutedTestSummary,
    )
}
