/*
 * Holds a worker request that checks itself when it is built, so any instance that exists has
 * passed every rule. The init block checks the base fields first, then four optional groups:
 * contribution, review, recovery request and publication recovery. Each later group needs an
 * earlier one: review needs a contribution, and both recovery kinds need an attested review. Any
 * failed check throws IllegalArgumentException from require.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * The optional fields default to null or an empty map, so a serialized form may leave them out.
 */
@Serializable
data class DeliveryNativeWorkerRequest(val id: String, val operatorId: String,
        val planHash: String, val grantId: String, val ownerHandoffSha256: String,
        val authorisationRef: String, val authorisationSha256: String,
        val workerSessionId: String, val workerRuntimeSha256: String,
        val sourcePaths: List<String>, val objective: String, val modelId: String,
        val budget: DeliveryBudget,
        val contributionRef: String? = null,
        val contributionSha256: String? = null,
        val attestedReviewRef: String? = null,
        val attestedReviewSha256: String? = null,
        val finalReviewRef: String? = null,
        val recoveryRequestRef: String? = null,
        val recoveryRequestSha256: String? = null,
        val recoveryProgressSha256: String? = null,
        val recoveryValidationArtifacts: Map<String, String> = emptyMap(),
        val publicationRecoveryRef: String? = null,
        val publicationRecoverySha256: String? = null) {
    /**
     * The caps add up: 800,000 input plus 40,000 output gives the 840,000 total. A source path's
     * last segment must contain a dot, so "ui/Main.kt" passes and "ui/Makefile" fails.
     */
    init {
        // Base request: identifiers, hashes, mobile source paths and budget caps.
        require(id.matches(Regex("[a-z0-9-]{1,100}")) &&
                authorisationRef.startsWith("Artifacts/Authority/") &&
                listOf(planHash, ownerHandoffSha256, authorisationSha256,
                workerRuntimeSha256).all { it.matches(Regex("[0-9a-f]{64}")) } &&
                workerSessionId.matches(Regex("[0-9a-f-]{36}")) &&
                modelId.isNotBlank() && objective.isNotBlank() && objective.length <= 4000 &&
                sourcePaths.size in 1..12 && sourcePaths.distinct().size == sourcePaths.size &&
                sourcePaths.all { DeliveryWriterTurn.permittedPath("MOBILE", it) &&
                        it.substringAfterLast('/').contains('.') } &&
                budget.retryLimit <= 2 && budget.maxOutputTokens <= 40_000 &&
                budget.maxInputTokens <= 800_000 && budget.maxTotalTokens <= 840_000 &&
                budget.timeBudgetMs <= 1_800_000)
        // A contribution ref and its hash must be given together or left out together.
        require((contributionRef == null) == (contributionSha256 == null))
        // Empty and ".." segments are rejected, so "Artifacts/NativeMobileContributions//a.json"
        // fails. A contribution also forces retryLimit 0 and raises the output floor, leaving
        // maxOutputTokens in 2,400..40,000.
        if (contributionRef != null) require(contributionRef.startsWith(
                "Artifacts/NativeMobileContributions/") && contributionRef.endsWith(
                ".json") && contributionRef.split('/').all { it != ".." && it.isNotEmpty() } &&
                !contributionRef.contains('\\') &&
                contributionSha256?.matches(Regex("[0-9a-f]{64}")) == true &&
                budget.retryLimit == 0 && budget.maxOutputTokens >= 2_400)
        // The review fields are all null or all set. When set, they need a contribution and two
        // different refs that each pass reviewInputRef. Only the attested review carries a hash.
        require(listOf(attestedReviewRef, attestedReviewSha256, finalReviewRef).all {
            it == null } || (contributionRef != null && attestedReviewRef != null &&
                attestedReviewSha256?.matches(Regex("[0-9a-f]{64}")) ==
                true && finalReviewRef != null && attestedReviewRef != finalReviewRef &&
                listOf(attestedReviewRef, finalReviewRef).all { ref -> ref != null &&
                DeliveryNativeWriterWorker.reviewInputRef(ref) } && budget.retryLimit == 0))
        // A recovery request needs an attested review, which already implies a contribution. It
        // allows one to four validation artifacts; only their values are checked as hex digests,
        // not their keys.
        require(if (recoveryRequestRef == null) recoveryRequestSha256 == null &&
                recoveryProgressSha256 == null && recoveryValidationArtifacts.isEmpty() else
                attestedReviewRef != null && recoveryRequestRef.startsWith(
                "Artifacts/Authority/") && recoveryRequestRef.endsWith(".json") &&
                recoveryRequestRef.split('/').all { it != ".." && it.isNotEmpty() } &&
                !recoveryRequestRef.contains('\\') && listOf(recoveryRequestSha256,
                recoveryProgressSha256).all { it != null && it.matches(Regex("[0-9a-f]{64}"))
                } && recoveryValidationArtifacts.size in 1..4 && recoveryValidationArtifacts.values
                .all { it.matches(Regex("[0-9a-f]{64}")) })
        // Publication recovery also needs an attested review, but it cannot be combined with a
        // recovery request.
        require((publicationRecoveryRef == null) == (publicationRecoverySha256 == null) &&
                (publicationRecoveryRef == null || recoveryRequestRef == null && attestedReviewRef
                != null && publicationRecoveryRef.startsWith("Artifacts/Authority/") &&
                publicationRecoveryRef.endsWith(".json") && publicationRecoveryRef.split('/')
                .all { it != ".." && it.isNotEmpty() } && !publicationRecoveryRef.contains('\\') &&
                publicationRecoverySha256?.matches(Regex("[0-9a-f]{64}")) == true)) }
}
