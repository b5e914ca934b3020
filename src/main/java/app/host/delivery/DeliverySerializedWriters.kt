package app.host.delivery

import app.host.HostRuntime
import app.host.session.ShellExecutionBoundary
import java.io.File
import kotlinx.serialization.encodeToString

/**
 * Reads a serialized-writer plan's retained records: the plan, its progress and the signed
 * releases that hand the shared checkout from one writer to the next.
 */
internal class DeliverySerializedWriters(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    // Checks a plan's parent card acceptance; source admission relies on signed releases instead.
    verifyParent: (DeliveryWriterPlan) -> Unit,
) {
    /** A retained plan, bound to the configured operator and its unchanged authorisation. */
    fun loadPlan(ref: String): DeliveryWriterPlan {
        val plan = deliveryJson.decodeFromString(DeliveryWriterPlan.serializer(), store.readArtifact(ref))
        // The plan must name the configured operator, and its authorisation artifact must hash
        // exactly as recorded.
        require(
            plan.operatorId == config.authority.operatorId &&
                deliveryHash(store.readArtifact(plan.authorisationRef)) == plan.authorisationSha256,
        ) { "A serialized-writer plan must keep its operator and exact authorisation" }
        return plan
    }

    fun progress(plan: DeliveryWriterPlan): DeliveryWriterProgress {
        val progress = deliveryJson.decodeFromString(
            DeliveryWriterProgress.serializer(),
            store.readArtifact("${directory(plan)}/progress.json"),
        )
        // Progress is bound to its plan by the hash of the plan's JSON encoding.
        require(progress.planHash == planHash(plan)) { "Writer progress belongs to another plan" }
        return progress
    }

    /**
     * The plan's final grant, released normally: every turn was granted in order and released, and
     * the last release binds the ending commit and every one of that turn's check receipts.
     */
    fun requireNormallyReleasedCheckout(plan: DeliveryWriterPlan): DeliveryWriterGrant {
        val grants = progress(plan).grants
        // Grants must match the plan's turns in order, be indexed 0 to n−1 with their expected
        // release paths, and each be released with a 40-character lowercase hex commit.
        require(
            grants.map { it.turn } == plan.turns &&
                grants.mapIndexed { index, grant -> grant.index == index && grant.releaseRef == releaseRef(plan, index) }.all { it } &&
                grants.all { it.releasedAt != null && it.endingCommit?.matches(Regex("[0-9a-f]{40}")) == true },
        ) { "Every writer turn must have been granted and released in order" }
        // A plan with no turns has no grants, so last() throws here instead of failing the
        // require.
        val last = grants.last()
        val release = deliveryJson.decodeFromString(DeliveryWriterRelease.serializer(), store.readArtifact(releaseRef(plan, last.index)))
        // One receipt per check of the final turn, in order; list equality means the release names
        // exactly these.
        val checks = last.turn.checks.indices.map { checkRef(plan, last.index, it) }
        require(
            release.grantId == last.id && release.sourceCommit == last.endingCommit && release.receiptRefs == checks &&
                checks.all { ref ->
                    deliveryJson.decodeFromString(DeliveryWriterCheckReceipt.serializer(), store.readArtifact(ref)).let {
                        it.grantId == last.id && it.validated && it.exitCode == 0 && it.sourceCommit == last.endingCommit
                    }
                },
        ) { "The final writer release must bind its ending commit and every successful check" }
        return last
    }

    /** Every turn's branch must still point at the commit its grant was released with. */
    fun verifySelectedReferences(plan: DeliveryWriterPlan) {
        // Every branch is resolved in the final grant's worktree.
        val worktree = File(store.ownershipBoundary.requireOwned(java.nio.file.Path.of(requireNormallyReleasedCheckout(plan).worktree)).toString())
        progress(plan).grants.forEach { grant ->
            val head = when (val result = HostRuntime.shellBoundary.runGit(worktree, "rev-parse", "--verify", "refs/heads/${grant.turn.branch}")) {
                is ShellExecutionBoundary.Result.Ok -> result.value.stdoutRedacted.orEmpty().trim().takeIf { result.value.exitCode == 0 }
                is ShellExecutionBoundary.Result.Failure -> null
            }
            require(head == grant.endingCommit) { "Preserved writer branch ${grant.turn.branch} moved from its released commit" }
        }
    }

    companion object {
        fun directory(plan: DeliveryWriterPlan): String = "Artifacts/Coordination/serialized-writers/${plan.id}"

        fun planHash(plan: DeliveryWriterPlan): String = deliveryHash(deliveryJson.encodeToString(plan))

        fun releaseRef(plan: DeliveryWriterPlan, grantIndex: Int): String = "${directory(plan)}/release-$grantIndex.json"

        fun checkRef(plan: DeliveryWriterPlan, grantIndex: Int, checkIndex: Int): String =
            "${directory(plan)}/checks/$grantIndex-$checkIndex.json"

        /**
         * Publication may only add the builder state block and its own metadata lines; the card's
         * original acceptance text must otherwise remain exactly as admitted.
         */
        fun preservesAcceptance(original: String, current: String): Boolean =
            acceptanceText(original) == acceptanceText(current)

        private val metadata = setOf("SOURCE_HEAD", "BRANCH")

        /**
         * Example: "Do X\nBRANCH=b\nNATIVE_Y=1" reduces to "Do X"; a line with no '=' is matched
         * by its whole text.
         */
        private fun acceptanceText(description: String): String = description
            .replace(Regex("(?s)\\n?<!-- COLTER_BUILDER_STATE -->.*?<!-- /COLTER_BUILDER_STATE -->"), "")
            .lineSequence()
            .filterNot { line -> line.substringBefore('=').let { it in metadata || it.startsWith("NATIVE_") } }
            .joinToString("\n")
            .trimEnd()
    }
}
