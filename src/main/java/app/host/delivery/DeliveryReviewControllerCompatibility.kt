/*
 * Decides whether a review made by a given runtime image in a given format may be accepted. When
 * no controller alignment is active, the review must come from the current runtime; when one is
 * active, acceptance goes through a signed alignment receipt. requireProducer resolves the receipt
 * for the grant's latest controller through resolveAlignment, which may follow a signed transition
 * record and loads receipts through loadReceiptRecord. It then cross-checks that receipt against a
 * signed intent, a freshly captured source snapshot and each accepted producer's installation
 * hash. installedProducer builds an accepted producer from an installation record after checking
 * its runtime jar, manifest and review record.
 */
package app.host.delivery

import app.host.security.SecureCredentialStore
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds no mutable state, so every result depends only on the arguments and the artifacts read
 * from the passed store.
 */
internal object DeliveryReviewControllerCompatibility {
    const val SINGLE = "CONTROL_PLANE_NATIVE_INDEPENDENT_REVIEW_V1"
    const val MULTIPART = "ASSESSMENT_NATIVE_REVIEW_PARTITION_V1"
    /**
     * requireProducer checks its format argument against this set before it reads any artifact.
     */
    val FORMATS = setOf(SINGLE, MULTIPART)
    /**
     * All alignment artifacts sit under the plan's serialized writer directory, and the mere
     * presence of active.json switches requireProducer onto the alignment path.
     */
    fun activeRef(plan: DeliveryWriterPlan) = DeliverySerializedWriters.directory(plan) + "/controller-alignment/active.json"
    fun directory(plan: DeliveryWriterPlan, id: String) = DeliverySerializedWriters.directory(plan) + "/controller-alignment/$id"

    fun transitionRef(plan: DeliveryWriterPlan, nonce: String): String {
        // The nonce becomes part of a file name, so only 1 to 160 letters, digits and hyphens
        // pass; a nonce such as "a/b" throws IllegalArgumentException before any path is built.
        require(nonce.matches(Regex("[A-Za-z0-9-]{1,160}")))
        return DeliverySerializedWriters.directory(plan) + "/controller-alignment/transition-$nonce.json"
    }

    fun requireProducer(
        plan: DeliveryWriterPlan,
        grant: DeliveryWriterGrant,
        target: DeliveryControlPlaneReviewTarget,
        nativeRuntimeHash: String,
        format: String,
        currentRuntimeHash: String,
        store: DeliveryStore,
        credentials: SecureCredentialStore,
        keyProvider: String
    ) {
        require(format in FORMATS) { "Unsupported review format version" }
        // With no active alignment, only a review from the exact current runtime image passes, and
        // none of the receipt checks below run.
        if (!store.artifactExists(activeRef(plan))) {
            require(nativeRuntimeHash == currentRuntimeHash) { "Review is not from this trusted runtime image" }
            return
        }
        // Once an alignment is active, only assessment turns of plans that have a successor can
        // continue; every other grant fails here.
        require(plan.assessmentSuccessor != null && DeliveryAssessmentTaskPolicy.isAssessment(grant.turn)) {
            "Controller alignment cannot alter ordinary Mobile, Desktop or Control Plane authority"
        }
        // Only the grant's latest controller is checked, and last() throws if the controller list
        // is empty.
        val controller = grant.controllers.last()
        val alignment = checkNotNull(resolveAlignment(plan, grant, controller, currentRuntimeHash, store, credentials, keyProvider)) {
            "Signed alignment for the exact current controller history is required"
        }
        val receipt = alignment.receipt
        // indexOf returns the first matching position, and index 0 has no predecessor, so at least
        // two controllers are needed.
        val index = grant.controllers.indexOf(controller)
        require(index >= 1) { "Aligned reviews require immutable same-owner controller history" }
        // A receipt that is not the active one is accepted only when it was reached through a
        // transition record.
        require(alignment.ref == activeRef(plan) || alignment.transition != null)
        alignment.transition?.let { transition ->
            require(
                transition.alignmentReceiptRef == alignment.ref &&
                    transition.alignmentReceiptSha256 == alignment.sha256 &&
                    transition.controller == controller &&
                    transition.previousController == grant.controllers[index - 1] &&
                    transition.sourceHead == receipt.sourceHead &&
                    transition.sourceSnapshot == receipt.sourceSnapshot &&
                    transition.reviewSetId == receipt.reviewSetId &&
                    transition.alignedAt == receipt.alignedAt
            ) { "Controller transition record drifted from the signed alignment receipt" }
            // From index 2 on, the transition must name the previous controller's alignment by ref
            // and hash, which chains every step back to the first. The lookup passes null so the
            // earlier receipt's runtime hash is not compared with the current one.
            if (index > 1) {
                val previous = checkNotNull(resolveAlignment(plan, grant, grant.controllers[index - 1], null, store, credentials, keyProvider))
                require(transition.previousAlignmentRef == previous.ref && transition.previousAlignmentSha256 == previous.sha256) {
                    "Controller transition history must be append-only and anchored to the prior signed alignment"
                }
            } else require(transition.previousAlignmentRef == null && transition.previousAlignmentSha256 == null) {
                "First aligned controller cannot claim a prior alignment receipt"
            }
        }
        // The receipt must list 2 or 3 producers with distinct runtime hashes. The intent hash is
        // recomputed from the stored artifact instead of being taken from the receipt.
        require(
            receipt.kind == "ASSESSMENT_SAME_WRITER_CONTROLLER_ALIGNMENT_V1" &&
                receipt.controllerSupportedVersion == 1 &&
                receipt.planHash == DeliverySerializedWriters.planHash(plan) &&
                receipt.grantId == grant.id && receipt.claimId == grant.claimId &&
                receipt.writerSessionId == grant.turn.sessionId &&
                receipt.controller == controller &&
                receipt.controllerRuntimeHash == currentRuntimeHash &&
                receipt.reviewSetId == target.id && receipt.sourceHead == target.expectedHead &&
                receipt.acceptedProducers.size in 2..3 &&
                receipt.acceptedProducers.map { it.nativeRuntimeHash }.distinct().size == receipt.acceptedProducers.size &&
                store.readArtifact(receipt.intentRef).deliveryHash() == receipt.intentSha256
        ) { "Signed alignment must bind the same writer, exact controller, source and review set" }
        val intent = deliveryJson.decodeFromString<DeliveryControllerAlignmentIntent>(store.readArtifact(receipt.intentRef))
        // The signature is verified over the intent re-encoded with its signature field cleared,
        // the same scheme used for receipts and transitions.
        DeliveryNativeAttestation.requireVerified(deliveryJson.encodeToString(intent.copy(signature = null)), intent.signature, keyProvider, credentials)
        require(
            intent.planHash == receipt.planHash && intent.originalGrant.id == grant.id &&
                intent.originalGrant.claimId == grant.claimId &&
                intent.originalGrant.turn == grant.turn &&
                intent.target == target && intent.sourceSnapshot == receipt.sourceSnapshot &&
                intent.controllerRuntimeHash == currentRuntimeHash &&
                intent.acceptedProducers == receipt.acceptedProducers &&
                store.readArtifact(intent.requestRef).deliveryHash() == intent.requestSha256
        ) { "Controller compatibility cannot replay another source freeze or replace its authorised origin" }
        // Recapturing the worktree snapshot catches edits made after the receipt was signed, since
        // any difference in the scoped paths fails this comparison.
        require(DeliverySourceSnapshot.capture(Path.of(grant.worktree), grant.turn.scopePaths, store.ownershipBoundary) == receipt.sourceSnapshot) {
            "Assessment source changed after its review freeze"
        }
        // Every accepted producer is rechecked, not only the one under review, so a changed
        // installation of any listed producer blocks all reviews.
        receipt.acceptedProducers.forEach { producer ->
            producer.requireSupported(producer.supportedFormats.first())
            require(store.readArtifact(producer.installationRef).deliveryHash() == producer.installationSha256) {
                "Accepted review producer installation provenance changed"
            }
        }
        // single throws when no accepted producer has this runtime hash; the distinct check above
        // already rules out two matches. The requested format is then checked, not just the
        // producer's first listed one.
        val producer = receipt.acceptedProducers.single { it.nativeRuntimeHash == nativeRuntimeHash }
        producer.requireSupported(format)
    }

    internal fun resolveAlignment(
        plan: DeliveryWriterPlan,
        grant: DeliveryWriterGrant,
        controller: DeliveryWriterController,
        expectedRuntimeHash: String?,
        store: DeliveryStore,
        credentials: SecureCredentialStore,
        keyProvider: String
    ): DeliveryControllerAlignmentRecord? {
        // Returns null when no alignment is active or the controller has no transition file, so
        // callers decide between checkNotNull and a fallback.
        if (!store.artifactExists(activeRef(plan))) return null
        val active = loadReceiptRecord(activeRef(plan), store, credentials, keyProvider)
        // The active receipt resolves without a transition. A null expectedRuntimeHash skips the
        // runtime comparison, as in requireProducer's lookup of a previous controller.
        if (active.receipt.controller == controller) {
            require(expectedRuntimeHash == null || active.receipt.controllerRuntimeHash == expectedRuntimeHash) {
                "Controller transition record cannot replay or relabel another signed alignment receipt"
            }
            return active
        }
        // Any other controller is found through a transition file named by its nonce, so a nonce
        // that fails the regex throws instead of returning null.
        val transitionRef = transitionRef(plan, controller.nonce)
        if (!store.artifactExists(transitionRef)) return null
        val transition = deliveryJson.decodeFromString<DeliveryControllerAlignmentTransition>(store.readArtifact(transitionRef))
        DeliveryNativeAttestation.requireVerified(deliveryJson.encodeToString(transition.copy(signature = null)), transition.signature, keyProvider, credentials)
        require(
            transition.kind == "ASSESSMENT_SAME_WRITER_CONTROLLER_ALIGNMENT_TRANSITION_V1" &&
                transition.transitionSupportedVersion == 1 &&
                transition.planHash == DeliverySerializedWriters.planHash(plan) &&
                transition.grantId == grant.id && transition.claimId == grant.claimId &&
                transition.writerSessionId == grant.turn.sessionId && transition.controller == controller
        ) { "Controller transition record must bind the exact same writer grant and receiver identity" }
        // The referenced receipt is loaded and its signature checked on its own, then its
        // stored-text hash must equal the hash the signed transition recorded.
        val record = loadReceiptRecord(transition.alignmentReceiptRef, store, credentials, keyProvider)
        require(
            record.sha256 == transition.alignmentReceiptSha256 && record.receipt.controller == controller &&
                (expectedRuntimeHash == null || record.receipt.controllerRuntimeHash == expectedRuntimeHash)
        ) { "Controller transition record cannot replay or relabel another signed alignment receipt" }
        // Attaching the transition lets requireProducer tell a receipt reached this way from the
        // active receipt.
        return record.copy(transition = transition)
    }

    private fun loadReceiptRecord(
        ref: String,
        store: DeliveryStore,
        credentials: SecureCredentialStore,
        keyProvider: String
    ): DeliveryControllerAlignmentRecord {
        val text = store.readArtifact(ref)
        val receipt = deliveryJson.decodeFromString<DeliveryControllerAlignmentReceipt>(text)
        // The signature covers the receipt with its own signature field cleared.
        DeliveryNativeAttestation.requireVerified(deliveryJson.encodeToString(receipt.copy(signature = null)), receipt.signature, keyProvider, credentials)
        // The hash is taken over the raw stored text as read, which is the value compared against
        // a transition's alignmentReceiptSha256.
        return DeliveryControllerAlignmentRecord(ref, text.deliveryHash(), receipt)
    }

    fun installedProducer(
        store: DeliveryStore, ref: String, expectedSha256: String, formats: Set<String>
    ): DeliveryAcceptedReviewProducer {
        val text = store.readArtifact(ref)
        // The caller's expected hash pins the exact installation text before any of its fields are
        // read.
        require(text.deliveryHash() == expectedSha256) { "Exact independently reviewed installation is required" }
        val installed = Json.parseToJsonElement(text)
        require(installed is JsonObject)
        // A missing field throws IllegalStateException through checkNotNull, and a non-primitive
        // value throws from jsonPrimitive.
        fun JsonObject.value(name: String) = checkNotNull(this[name]).jsonPrimitive
        val tree = installed.value("sourceTree").content
        val runtimeHash = installed.value("hostJarSha256").content
        // requireOwned confines the image path to the store's ownership boundary before it is
        // compared with the expected location.
        val image = store.ownershipBoundary.requireOwned(Path.of(installed.value("runtimeImage").content))
        // The image must sit at Runtime/Conductor/<tree> under the store root, so the 40-character
        // tree id names its own directory. Both exit codes must be 0 and at least one affected
        // test must have passed. The boolean and int accessors throw when the content is not a
        // boolean or an integer.
        require(
            tree.matches(Regex("[0-9a-f]{40}")) && runtimeHash.matches(Regex("[0-9a-f]{64}")) &&
                image == store.root.resolve("Runtime/Conductor/$tree") &&
                installed.value("sourceOriginVerified").boolean && installed.value("allReviewedSourceDigestsVerified").boolean &&
                installed.value("testExitCode").int == 0 && installed.value("installDistExitCode").int == 0 &&
                installed.value("affectedTestsPassed").int > 0
        ) { "Unverified runtime images cannot become review producers" }
        // The jar name is fixed. With NOFOLLOW_LINKS a symbolic link fails the regular-file check,
        // and the whole jar is read into memory to hash it.
        val jar = store.ownershipBoundary.requireOwned(image.resolve("lib/host-0.1.0.jar"))
        require(
            Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS) &&
                Files.readAllBytes(jar).deliveryHash() == runtimeHash
        )
        // The manifest is a sibling of the installation record, so ".../installed-runtime.json"
        // becomes ".../manifest.json". If the ref lacks that suffix, removeSuffix leaves it whole
        // and "manifest.json" is appended to the full ref.
        val manifestRef = ref.removeSuffix("installed-runtime.json") + "manifest.json"
        val manifestText = store.readArtifact(manifestRef)
        require(manifestText.deliveryHash() == installed.value("candidateManifestSha256").content)
        val manifest = Json.parseToJsonElement(manifestText)
        require(manifest is JsonObject)
        // The manifest must name the same source tree as the installation record.
        require(manifest["tree"]?.jsonPrimitive?.content == tree)
        val reviewRef = checkNotNull(manifest["independentReviewRef"]).jsonPrimitive.content
        val review = Json.parseToJsonElement(store.readArtifact(reviewRef))
        require(review is JsonObject)
        fun JsonObject.stringOrNull(name: String) = this[name]?.jsonPrimitive?.contentOrNull
        // Two review layouts are accepted. The named record type takes its reviewer from
        // actualIndependentReviewerAgentId. Any other layout must be a static-only code-review
        // record, or check throws IllegalStateException.
        val reviewer = when (review.stringOrNull("recordType")) {
            "ACTUAL_INDEPENDENT_SOURCE_AND_PROOF_REVIEW_NOT_OPERATIONAL_POLICY_REVIEW" -> review.stringOrNull("actualIndependentReviewerAgentId")
            else -> {
                check(
                    review["genuineFrameworkStaticReviewOnly"]?.jsonPrimitive?.boolean == true &&
                        review.stringOrNull("reviewerAgentType") == "code-review"
                ) { "Unsupported independent source-review provenance format" }
                review.stringOrNull("reviewerAgentId")
            }
        }
        // Both layouts must carry the APPROVE_STATIC verdict, a non-blank reviewer id and the
        // no-significant-issues result.
        require(
            review.stringOrNull("actualVerdict") == "APPROVE_STATIC" &&
                !reviewer.isNullOrBlank() && review.stringOrNull("result") == "NO_SIGNIFICANT_ISSUES_FOUND"
        ) { "Controller alignment cannot self-certify an unreviewed image" }
        val producer = DeliveryAcceptedReviewProducer(
            nativeRuntimeHash = runtimeHash,
            sourceTree = tree,
            installationRef = ref,
            installationSha256 = expectedSha256,
            supportedFormats = formats
        )
        // first() throws NoSuchElementException for an empty formats set; otherwise the producer
        // must support its first format before it is returned.
        producer.requireSupported(formats.first())
        return producer
    }
}
