/*
 * Validates, during construction, a foundation publication request and every receipt it names: the
 * candidate manifest, test platform, executed-test binding and report, and review receipt. It
 * checks paths, recorded hashes, tree and base identities, test totals, reviewer independence and
 * the running jar's bytes, and throws on the first check that fails. A valid instance exposes the
 * Git publication, the commit message and identifiers derived from the proof inputs hash.
 * requireUnchanged re-reads every receipt and the source files so callers can re-check them later.
 * requireTestAttestation adds executor verification, and committedSha checks the commit receipt
 * after both.
 */
package app.host.delivery

import app.host.session.GitService
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * When requireAttestation is false, construction skips only the final executor verification; every
 * other check in init still runs.
 */
class DeliveryFoundationCandidate(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val requestRelative: String,
    private val boundary: ColterPathBoundary = ColterPathBoundary(),
    private val requireAttestation: Boolean = true
) {
    /**
     * Only the candidate manifest is decoded with this lenient parser; the request and the other
     * receipts go through deliveryJson.
     */
    private val manifestJson = Json { ignoreUnknownKeys = true }
    /**
     * Each raw text is kept beside its decoded form so requireUnchanged can re-read the file and
     * compare it: the request verbatim, the others by hash.
     */
    private val requestText: String
    private val request: DeliveryFoundationRequest
    private val manifestText: String
    private val manifest: DeliveryFoundationManifest
    private val platformText: String
    private val platform: DeliveryTestPlatform
    private val testsBindingText: String
    private val testsBinding: DeliveryFoundationTests
    private val testsText: String
    private val tests: DeliveryExecutedTestSummary
    private val reviewText: String
    private val review: DeliveryFoundationReview
    private val source: Path
    internal val proofInputsHash: String
    val operationId: String
    val publication: GitService.GitDeliveryPublication

    init {
        // matches must cover the whole string, so the request name cannot contain a slash and must
        // sit directly in this directory.
        val explicitManifest = Regex("Artifacts/FoundationPublication/[A-Za-z0-9_.-]+\\.json")
        require(explicitManifest.matches(requestRelative)) {
            "An explicit foundation publication request is required"
        }
        requestText = read(requestRelative)
        request = deliveryJson.decodeFromString(requestText)
        // The review receipt must be a sibling of the candidate manifest: for example,
        // "Artifacts/PublicationCandidate/attempt-07/manifest.json" requires
        // "Artifacts/PublicationCandidate/attempt-07/foundation-review.json". Attempt numbers have
        // two to four digits.
        require(
            request.schemaVersion == 1 &&
                request.candidateManifest.matches(
                    Regex("Artifacts/PublicationCandidate/attempt-[0-9]{2,4}/manifest\\.json")
            ) &&
            request.platformManifest.matches(
                Regex("Artifacts/TestPlatform/[A-Za-z0-9_.-]+/manifest\\.json")
            ) &&
            request.reviewReceipt == "${request.candidateManifest.substringBeforeLast('/')}/foundation-review.json" &&
                request.executedTests.startsWith("Evidence/Runtime/") &&
                request.executedTests.endsWith(".json")
        ) { "Foundation publication requires its own bounded operational receipts" }
        // Every receipt goes through read, which bounds size and refuses symlinks; a malformed
        // file fails in decoding before any hash is compared.
        manifestText = read(request.candidateManifest)
        manifest = manifestJson.decodeFromString(manifestText)
        platformText = read(request.platformManifest)
        platform = deliveryJson.decodeFromString(platformText)
        testsBindingText = read(request.executedTests)
        testsBinding = deliveryJson.decodeFromString(testsBindingText)
        // The report path comes from the tests binding, not the request, so it gets the same
        // prefix and suffix check before it is read.
        require(
            testsBinding.report.startsWith("Evidence/Runtime/") &&
                testsBinding.report.endsWith(".json")
        ) { "Foundation tests require a bounded installed report" }
        testsText = read(testsBinding.report)
        tests = deliveryJson.decodeFromString(testsText)
        reviewText = read(request.reviewReceipt)
        review = deliveryJson.decodeFromString(reviewText)
        // The recorded hashes cover the four receipts named by the request; the report is
        // hash-checked against the tests binding further down.
        require(
            deliveryHash(manifestText) == request.candidateManifestSha256 &&
                deliveryHash(platformText) == request.platformManifestSha256 &&
                deliveryHash(testsBindingText) == request.executedTestsSha256 &&
                deliveryHash(reviewText) == request.reviewReceiptSha256
        ) { "Foundation receipts do not match their recorded hashes" }
        // The source tree is the "source" directory beside the manifest, for example
        // ".../attempt-07/source".
        source = boundary.sourcePath(store.root, request.candidateManifest).parent.resolve("source")
        proofInputsHash = foundationProofInputsHash(request, config.authority)
        // The operation id is "foundation-" plus the first 24 characters of the proof inputs hash;
        // the branch below takes the first 12 characters of the tree id.
        operationId = "foundation-${proofInputsHash.take(24)}"
        publication = GitService.GitDeliveryPublication(
            branch = "feat/delivery-orchestrator-foundation-${manifest.tree.take(12)}",
            tree = manifest.tree,
            files = manifest.files.mapValues { (_, file) ->
                GitService.GitDeliveryFileIdentity(file.gitBlobId, file.mode)
            }
        )
        // Both worktree paths pass through requireOwned before they are compared. The three commit
        // ids must be 40 lowercase hex characters, and the manifest must list 1 to 128 files.
        require(
            manifest.repository == config.repositoryName &&
            boundary.requireOwned(Path.of(manifest.worktree)) ==
                boundary.requireOwned(Path.of(config.repositoryPath)) &&
            listOf(manifest.baseSha, manifest.tree, manifest.localHeadAtFreeze).all {
                it.matches(Regex("[0-9a-f]{40}"))
            } &&
            manifest.files.size in 1..128
        ) { "Foundation candidate does not bind this canonical repository and exact source identities" }
        // The image hash ties the executed tests to the platform's main artifact, so tests run on
        // a different image do not count.
        require(
            testsBinding.candidateTree == manifest.tree &&
            testsBinding.sourceBaseSha == manifest.baseSha &&
            testsBinding.imageSha256 == platform.artifacts[platform.mainArtifact] &&
            testsBinding.imageSha256.matches(Regex("[0-9a-f]{64}")) &&
                deliveryHash(testsText) == testsBinding.reportSha256
        ) { "Installed tests do not bind this exact foundation tree, base, image and report" }
        // The reviewer must be named and must differ from both the configured actor and this
        // operation's id, so the publisher cannot approve itself.
        require(
            review.candidateTree == manifest.tree &&
            review.approved &&
            review.reviewType == "INDEPENDENT_STATIC_CODE_REVIEW" &&
            !review.genuineHumanAuthority &&
            review.reviewerId.isNotBlank() &&
            review.reviewerId != config.authority.actorId &&
                review.reviewerId != operationId
        ) { "Foundation requires independent static review of the exact tree, not self-approval or invented human authority" }
        // Example: with a minimum of 50, a report where found, started and succeeded are all 60
        // passes only if it has 60 distinct passed cases that include every required case and no
        // failure, skip, abort or container failure.
        require(
            request.minimumExecutedTests in 1..10_000 &&
            request.requiredPassedCases.isNotEmpty() &&
            request.requiredPassedCases.distinct().size == request.requiredPassedCases.size &&
            request.requiredPassedCases.all { it.startsWith("app.host.") && '#' in it } &&
                tests.found == tests.started &&
                tests.started >= request.minimumExecutedTests &&
                tests.succeeded == tests.started &&
                tests.failed == 0L &&
                tests.skipped == 0L &&
                tests.aborted == 0L &&
                tests.containerFailures == 0L &&
                tests.failures.isEmpty() &&
            tests.passedCases.size.toLong() == tests.succeeded &&
            tests.passedCases.distinct().size == tests.passedCases.size &&
                tests.passedCases.containsAll(request.requiredPassedCases)
        ) { "Foundation requires positive skip-free installed test receipts for every required case" }
        require(
            platform.schemaVersion == 2 &&
            platform.artifacts.size in 1..512 &&
            platform.sourceHashes.isNotEmpty() &&
            platform.artifacts.containsKey(platform.mainArtifact)
        ) { "Foundation requires a compiled-source-bound version 2 platform" }
        // The code source of this class must hash to the platform's main artifact, binding the
        // checks to the jar actually running.
        val runningJar = boundary.requireOwned(
            Path.of(
                DeliveryFoundationCandidate::class.java.protectionDomain
                    .codeSource.location.toURI()
            )
        )
        require(
            Files.isRegularFile(runningJar, LinkOption.NOFOLLOW_LINKS) &&
                deliveryHash(Files.readAllBytes(runningJar)) ==
                platform.artifacts.getValue(platform.mainArtifact)
        ) { "Foundation platform must bind the actual installed publisher image" }
        // Each artifact must stay under the store root, be a regular file of at most 256,000,000
        // bytes and match its 64-character hex hash.
        platform.artifacts.forEach { (relative, hash) ->
            val path = boundary.requireOwned(Path.of(relative))
            require(
                path.startsWith(store.root) &&
                Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(path) <= 256_000_000L &&
                hash.matches(Regex("[0-9a-f]{64}")) &&
                deliveryHash(Files.readAllBytes(path)) == hash
            ) { "Foundation platform artifact changed" }
        }
        // The sandbox checks the source directory against the platform before the final unchanged
        // check and the optional attestation.
        val sandbox = DeliveryTestSandbox(config, store, boundary)
        sandbox.requireBaselineSource(source, emptySet(), platform)
        requireUnchanged()
        if (requireAttestation) requireTestAttestation()
    }
    val baseSha: String
        get() = manifest.baseSha
    val expectedWorktreeHead: String
        get() = manifest.localHeadAtFreeze
    val checkoutBranch: String
        get() = manifest.branch
    /**
     * trimIndent removes the common leading indent, so the subject line starts at column zero and
     * the trailers carry this operation's id, tree and base.
     */
    val message: String
        get() = """
        Build headless Colter delivery orchestrator foundation
        
        Foundation-Publication: $operationId
        Foundation-Tree: ${manifest.tree}
        Foundation-Base: ${manifest.baseSha}
        
        Co-authored-by: Copilot <223556219+Copilot@users.noreply.github.com>
    """.trimIndent()

    /**
     * Recomputed on each access: "app.host.delivery.FooTest#runs" yields
     * "app.host.delivery.FooTest". Duplicates collapse, and it throws unless 1 to 24 classes
     * remain, each ending in "Test".
     */
    internal val testClasses: List<String>
        get() {
            val classes = request.requiredPassedCases.map { it.substringBefore('#') }.distinct()
            require(
                classes.size in 1..24 &&
                    classes.all { it.matches(Regex("app\\.host\\.[A-Za-z0-9_.]+Test")) }
            ) { "Foundation executor requires bounded exact trusted host test classes" }
            return classes
        }
    /**
     * Re-resolved on each access rather than reusing the path hashed during construction.
     */
    internal val runningJar: Path
        get() = boundary.requireOwned(
            Path.of(
                DeliveryFoundationCandidate::class.java.protectionDomain
                    .codeSource.location.toURI()
            )
        )
    internal val platformIdentity: DeliveryTestPlatform
        get() = platform
    internal val sourceDirectory: Path
        get() = source
    internal val minimumExecutedTests: Int
        get() = request.minimumExecutedTests
    internal val requiredPassedCases: List<String>
        get() = request.requiredPassedCases
    internal val originalRequest: DeliveryFoundationRequest
        get() = request
    internal val requestPath: String
        get() = requestRelative

    /**
     * Attestation runs first, then the receipt named after operationId must echo this
     * publication's branch, tree, base and head. It must show that a product commit was created
     * and no operational delivery run was.
     */
    fun committedSha(): String {
        requireTestAttestation()
        val receipt = deliveryJson.decodeFromString<Map<String, String>>(
            store.readArtifact("Artifacts/FoundationPublication/$operationId-commit.json")
        )
        val sha = receipt["commit"]
        require(
            receipt["operationId"] == operationId &&
                receipt["branch"] == publication.branch &&
                receipt["tree"] == publication.tree &&
                receipt["baseSha"] == baseSha &&
                receipt["worktreeHead"] == expectedWorktreeHead &&
                receipt["productCommitCreated"] == "true" &&
                receipt["operationalDeliveryRunCreated"] == "false" &&
                sha != null &&
                sha.matches(Regex("[0-9a-f]{40}"))
        ) { "Foundation publication requires its exact local commit receipt" }
        // The require above already proved sha non-null and 40 hex characters.
        return sha!!
    }
    internal val reviewId: String
        get() = review.reviewerId
    internal val nativeReport: String
        get() = testsBinding.report
    internal val nativeReportSha256: String
        get() = testsBinding.reportSha256
    internal val nativeTestCount: Long
        get() = tests.succeeded

    fun requireTestAttestation() {
        // Receipts and source are re-checked before the executor verifies the binding against
        // proofInputsHash.
        requireUnchanged()
        DeliveryFoundationTestExecutor.requireVerified(config, testsBinding, proofInputsHash)
    }

    fun requireUnchanged() {
        store.controls()
        // The lazy message throws DeliveryGate, so a configuration mismatch surfaces as
        // STATE_CONFLICT instead of IllegalArgumentException.
        require(store.loadConfiguration() == config) {
            throw DeliveryGate(
                DeliveryState.STATE_CONFLICT,
                "Foundation authority or canonical configuration changed"
            )
        }
        // The request must match byte for byte; every other receipt must still hash to the value
        // recorded when it was frozen.
        require(
            read(requestRelative) == requestText &&
                deliveryHash(read(request.candidateManifest)) ==
                request.candidateManifestSha256 &&
                deliveryHash(read(request.platformManifest)) ==
                request.platformManifestSha256 &&
                deliveryHash(read(request.executedTests)) ==
                request.executedTestsSha256 &&
                deliveryHash(read(testsBinding.report)) == testsBinding.reportSha256 &&
                deliveryHash(read(request.reviewReceipt)) ==
                request.reviewReceiptSha256
        ) { "Frozen foundation request or proof receipts changed" }
        // Map equality requires every listed file to keep its sha256, Git blob id and mode exactly
        // as in the manifest.
        require(
            DeliverySourceSnapshot.capture(source, manifest.files.keys.toList(), boundary)
                .files == manifest.files.mapValues { (_, file) ->
                    DeliverySourceFileHash(file.sha256, file.gitBlobId, file.mode)
                }
        ) { "Foundation source differs from its tested exact bytes or modes" }
        // Each listed file is checked without following links, and it must carry no owner, group
        // or other write bit.
        manifest.files.keys.forEach { relative ->
            val permissions = Files.getPosixFilePermissions(
                boundary.sourcePath(source, relative), LinkOption.NOFOLLOW_LINKS
            )
            require(
                permissions.none {
                    it == PosixFilePermission.OWNER_WRITE ||
                        it == PosixFilePermission.GROUP_WRITE ||
                        it == PosixFilePermission.OTHERS_WRITE
                }
            ) { "Foundation candidate source is not immutable" }
        }
    }

    /**
     * Resolves the path under the store root, rejects non-regular files and anything over
     * 2,000,000 bytes, then decodes the bytes as UTF-8.
     */
    private fun read(relative: String): String {
        val path = boundary.sourcePath(store.root, relative)
        require(
            Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
                Files.size(path) <= 2_000_000L
        ) { "Missing or oversized foundation receipt" }
        // Reads at most one byte past the bound, so a file that grows after the size check is
        // caught by the next require.
        val bytes = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)
            .use { it.readNBytes(2_000_001) }
        require(bytes.size <= 2_000_000) { "Foundation receipt exceeded its byte bound" }
        return bytes.toString(Charsets.UTF_8)
    }
}
