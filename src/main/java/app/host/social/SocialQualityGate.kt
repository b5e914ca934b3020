package app.host.social

import app.host.commercial.EzraContentQualityAuditResult
import app.shared.domain.ProductMaturityState
import app.shared.domain.canonicalMaturityLanguageRules
import java.time.Instant

/**
 * Wraps the foundational Ezra Content Quality Gate with strict social-specific policies:
 * - Rejects internal, Customer Zero, fixture, controlled-runtime, or synthetic evidence as external proof.
 * - Blocks publication if unverified claims have no explicit external proof attached.
 * - Blocks channel-specific format mismatches and invalid/unapproved media assets.
 * - Enforces COLTER maturity-state language constraints for social copy (no aspirational,
 *   unproven, or wrongly-stated capabilities in public social posts).
 * - Prevents variant overrides that alter underlying claims.
 */
class SocialQualityGate(
    private val baseAuditor: (
        title: String,
        body: String,
        cta: String,
        targetUrl: String
    ) -> EzraContentQualityAuditResult,
    private val clock: () -> Instant = { Instant.now() },
) {
    /**
     * Runs social quality audit for a generic post (e.g. base draft).
     * claimedMaturityStates maps a capability key (e.g., "calder", "instagram") to its
     * current canonical ProductMaturityState so claim language can be verified against
     * the canonical maturity language rules.
     */
    fun evaluatePost(
        title: String,
        hook: String,
        body: String,
        targetUrl: String,
        claims: List<String>,
        evidenceRefs: List<String>,
        claimedMaturityStates: Map<String, ProductMaturityState> = defaultMaturityStates()
    ): SocialQualityEvaluation {
        // 1. Compose full content to check base quality
        val baseAudit = baseAuditor(title, body, hook, targetUrl)

        // Blank parts still leave their newline separators, but trim() strips them from the ends,
        // so an empty title or body cannot add leading or trailing lines.
        val combinedText = "$title\n$hook\n$body".trim()
        val lowerText = combinedText.lowercase()

        // 2. Resolve implicit claims if none explicitly provided
        val normalizedClaims = claims.map { it.trim() }.filter { it.isNotEmpty() }
        // Implicit claims are inferred only when every supplied claim is blank after trimming. Any
        // explicit claim turns off sentence extraction completely.
        val actualClaims = if (normalizedClaims.isEmpty()) {
            extractImplicitClaims(combinedText)
        } else normalizedClaims
        val normalizedEvidenceRefs = evidenceRefs.map { it.trim() }.filter { it.isNotEmpty() }

        // 3. Rule: Internal / Customer Zero / Fixture evidence CANNOT be used as external proof
        val rejectedConfinedEvidence = mutableListOf<String>()
        val validExternalAndProductEvidence = mutableListOf<String>()

        // A ref that is neither confined nor under an approved prefix goes into neither list. It
        // counts as no evidence at all, but it is still reported in evidenceReferences.
        for (ref in normalizedEvidenceRefs) {
            if (isConfinedInternalOrSyntheticRef(ref)) {
                rejectedConfinedEvidence += ref
            } else if (isRecognisedVerifiedEvidenceRef(ref)) {
                validExternalAndProductEvidence += ref
            }
        }

        // Also check the body text itself for unapproved internal claims which lack external proof
        if (CONFINED_PROOF_TEXT_REGEX.containsMatchIn(lowerText)) {
            // This synthetic entry counts like a rejected ref, so it adds 30 to the penalty and
            // forces WITHHELD.
            rejectedConfinedEvidence += "body-text:confined-internal-or-customer-zero-proof"
        }

        val unverifiedClaims = mutableListOf<String>()
        if (actualClaims.isNotEmpty() && validExternalAndProductEvidence.isEmpty()) {
            unverifiedClaims += actualClaims
        } else {
            // Check individually: any claim describing external commercial results needs explicit external proof
            for (claim in actualClaims) {
                // The pattern has no IGNORE_CASE option, so the claim is lowercased before
                // matching.
                val isExternalCommercialClaim = EXTERNAL_COMMERCIAL_CLAIM_REGEX.containsMatchIn(claim.lowercase())
                if (isExternalCommercialClaim) {
                    val hasExternalProof = validExternalAndProductEvidence.any { ref ->
                        ref.startsWith("external-proof://") ||
                        ref.startsWith("controlplane://external-commercial/")
                    }
                    if (!hasExternalProof && !unverifiedClaims.contains(claim)) {
                        unverifiedClaims += claim
                    }
                }
            }
        }

        // 4. Maturity-state honesty
        val maturityViolations = mutableListOf<String>()
        for ((capabilityKey, maturity) in claimedMaturityStates) {
            // A maturity state with no canonical rule is skipped silently, so it can never produce
            // a violation.
            val rule = canonicalMaturityLanguageRules.firstOrNull { it.maturity == maturity } ?: continue
            // This is a plain substring match, not a word match, so a key also matches when it
            // appears inside a longer word.
            if (lowerText.contains(capabilityKey.lowercase())) {
                for (forbiddenPhrase in rule.prohibitedLanguage) {
                    if (lowerText.contains(forbiddenPhrase.lowercase())) {
                        maturityViolations += "Forbidden phrase '$forbiddenPhrase' for $capabilityKey (maturity state $maturity)."
                    }
                }
            }
        }
        // Secondary social channels (X, Instagram, YouTube, Facebook, TikTok) are DESIGN state
        // per COL-SOC-MULTICHANNEL. Any language attributing current/live publishing to a
        // secondary channel is a maturity-state violation.
        if (SECONDARY_CHANNEL_LIVE_CLAIM_REGEX.containsMatchIn(lowerText)) {
            maturityViolations += "Secondary social channels (X, Instagram, YouTube, Facebook, TikTok) are governed under COL-SOC-MULTICHANNEL (DESIGN state) and must not be claimed as live or auto-publishing."
        }

        // 5. Build the final blocking reasons list
        val allBlockingReasons = mutableListOf<String>()
        // Base issues come first, so the caller sees them ahead of the social-specific reasons.
        allBlockingReasons += baseAudit.blockingIssues
        if (rejectedConfinedEvidence.isNotEmpty()) {
            allBlockingReasons += "Confined internal, Customer Zero, fixture, controlled-runtime, or synthetic evidence cannot be used as external social proof: ${rejectedConfinedEvidence.distinct().joinToString(", ")}"
        }
        if (unverifiedClaims.isNotEmpty()) {
            allBlockingReasons += "Unverified claims lack approved product/commercial evidence references: ${unverifiedClaims.distinct().joinToString("; ")}"
        }
        allBlockingReasons += maturityViolations

        // The base pass flag is checked on its own, so a failed base audit with no listed issues
        // still fails.
        val passed = allBlockingReasons.isEmpty() && baseAudit.passed
        val verdict = when {
            passed -> "PASS"
            // WITHHELD marks failures caused by social evidence, claim or maturity rules. FAIL
            // means only the base audit rejected the post.
            rejectedConfinedEvidence.isNotEmpty() || unverifiedClaims.isNotEmpty() || maturityViolations.isNotEmpty() -> "WITHHELD"
            else -> "FAIL"
        }

        // Scale score based on number of challenges
        val score = if (passed) {
            // A passing post keeps the base score exactly; the 80 cap applies only to failures.
            baseAudit.score
        } else {
            // Example: base 90, two unverified claims and one confined ref gives 90 - (40 + 30) =
            // 20. Any failing post is capped at 80, so it always scores below a typical pass.
            val penalty = (unverifiedClaims.size * 20) + (rejectedConfinedEvidence.size * 30) + (maturityViolations.size * 25)
            (baseAudit.score - penalty).coerceIn(0, 80)
        }

        return SocialQualityEvaluation(
            qualityResult = verdict,
            passed = passed,
            score = score,
            claims = actualClaims,
            evidenceRefs = normalizedEvidenceRefs,
            unverifiedClaims = unverifiedClaims.distinct(),
            confinedInternalRefsRejected = rejectedConfinedEvidence.distinct(),
            maturityViolations = maturityViolations,
            brandChecks = baseAudit.checks,
            blockingReasons = allBlockingReasons,
            evaluatedAt = clock().toString(),
        )
    }

    /**
     * Verifies that a per-channel variant does not alter the underlying factual claims or evidence
     * of the master draft, while enforcing provider-specific format/constraint rules.
     */
    fun evaluateChannelVariant(
        provider: SocialProviderType,
        format: SocialPostFormat,
        title: String,
        hook: String,
        body: String,
        targetUrl: String,
        masterClaims: List<String>,
        masterEvidenceRefs: List<String>,
        variantClaims: List<String>,
        variantEvidenceRefs: List<String>,
        assetIds: List<String>,
        tenantAssets: List<SocialAsset>,
    ): SocialQualityEvaluation {
        // The variant is audited with the default maturity map and its own claims and evidence.
        // The master draft itself is not re-audited here.
        val baseEvaluation = evaluatePost(title, hook, body, targetUrl, variantClaims, variantEvidenceRefs)

        val variantRejectionReasons = mutableListOf<String>()

        // Rule: Variants cannot alter or invent new factual claims/evidence vs master post
        val normalizedMasterClaims = masterClaims.map { it.trim() }.filter { it.isNotEmpty() }
        val normalizedVariantClaims = variantClaims.map { it.trim() }.filter { it.isNotEmpty() }

        // Comparing sets ignores order and duplicates, so a reordered or repeated claim list still
        // counts as identical.
        if (normalizedMasterClaims.toSet() != normalizedVariantClaims.toSet()) {
            variantRejectionReasons += "Channel variant for $provider altered underlying factual claims (expected ${normalizedMasterClaims.size} identical claims)."
        }

        val normalizedMasterEvidence = masterEvidenceRefs.map { it.trim() }.filter { it.isNotEmpty() }
        val normalizedVariantEvidence = variantEvidenceRefs.map { it.trim() }.filter { it.isNotEmpty() }

        if (normalizedMasterEvidence.toSet() != normalizedVariantEvidence.toSet()) {
            variantRejectionReasons += "Channel variant for $provider altered underlying evidence references."
        }

        // Provider-level constraints
        if (provider == SocialProviderType.INSTAGRAM && format !in MetaSocialPublishingConnector.SUPPORTED_INSTAGRAM_FORMATS) {
            // Instagram and Facebook formats are checked against the connector's supported sets.
            // Other providers get no format check here.
            variantRejectionReasons += "Instagram initial connector requires single image + caption (TEXT_IMAGE or IMAGE_CAPTION) format."
        }
        if (provider == SocialProviderType.FACEBOOK && format !in MetaSocialPublishingConnector.SUPPORTED_FACEBOOK_FORMATS) {
            variantRejectionReasons += "Facebook initial connector supports only TEXT, TEXT_IMAGE, or TEXT_LINK formats."
        }

        // Asset verification
        val assetValid = validateAssets(format, assetIds, tenantAssets)
        // The second element holds every asset issue, and all of them are appended.
        if (!assetValid.first) {
            variantRejectionReasons += assetValid.second
        }

        if (variantRejectionReasons.isEmpty()) {
            // A clean variant returns the base evaluation unchanged, including a FAIL or WITHHELD
            // from evaluatePost.
            return baseEvaluation
        }

        val combinedBlocking = baseEvaluation.blockingReasons + variantRejectionReasons
        // Any variant rejection forces WITHHELD, even when the base verdict was FAIL.
        return baseEvaluation.copy(
            qualityResult = "WITHHELD",
            passed = false,
            score = (baseEvaluation.score - (variantRejectionReasons.size * 20)).coerceIn(0, 75),
            blockingReasons = combinedBlocking.distinct()
        )
    }

    /**
     * Checks a post format and its associated asset list against asset integrity rules:
     * - approvalStatus = APPROVED
     * - rightsVerified = true
     * - altText is present and non-blank
     * - SHA-256 checksum and dimensions are present
     */
    fun validateAssets(
        format: SocialPostFormat,
        assetIds: List<String>,
        tenantAssets: List<SocialAsset>,
    ): Pair<Boolean, List<String>> {
        // Image formats must reference at least one asset. The assets themselves are validated
        // only when ids are present.
        if ((format == SocialPostFormat.TEXT_IMAGE || format == SocialPostFormat.IMAGE_CAPTION) && assetIds.isEmpty()) {
            return false to listOf("$format post format requires at least one approved COLTER brand asset.")
        }

        if (assetIds.isEmpty()) {
            // Formats that take no image pass without any assets.
            return true to emptyList()
        }

        val issues = mutableListOf<String>()
        // If the library holds duplicate assetIds, associateBy keeps the last one.
        val assetsMap = tenantAssets.associateBy { it.assetId }

        // Each referenced id is checked independently, so one asset can add several issues.
        for (assetId in assetIds) {
            val asset = assetsMap[assetId]
            if (asset == null) {
                issues += "Referenced asset '$assetId' does not exist in tenant brand asset library."
                // A missing asset adds only its not-found issue, and its other checks are skipped.
                continue
            }
            // The status comparison is case-sensitive, so "approved" fails.
            if (asset.approvalStatus != "APPROVED") {
                issues += "Asset '$assetId' has approvalStatus=${asset.approvalStatus} (must be APPROVED)."
            }
            if (!asset.rightsVerified) {
                issues += "Asset '$assetId' does not have verified brand usage rights."
            }
            if (asset.altText.isBlank()) {
                issues += "Asset '$assetId' is missing required accessible altText."
            }
            if (asset.widthPx <= 0 || asset.heightPx <= 0) {
                issues += "Asset '$assetId' has invalid dimensions (${asset.widthPx}x${asset.heightPx})."
            }
            if (asset.checksumSha256.isBlank()) {
                issues += "Asset '$assetId' is missing a SHA-256 integrity checksum."
            }
            // Special check for unverified imported/external asset sources
            if (asset.source == "UNVERIFIED_EXTERNAL" || asset.storageRef.contains("unverified")) {
                issues += "Asset '$assetId' originates from an unverified external source."
            }
        }

        return (issues.isEmpty()) to issues
    }

    private fun extractImplicitClaims(text: String): List<String> {
        // Automatically split sentences and find sentences that claim facts / status
        val sentences = text.split(Regex("(?<=[.!?])\\s+|\\n+"))
            .map { it.trim() }
            .filter { it.length >= 20 }

        // A sentence is considered a "factual claim" if it includes commercial-style indicators
        val claimIndicators = listOf("calder", "soren", "colter", "299", "xero", "forecast", "customer", "revenue", "mrr", "board pack")
        return sentences.filter { s ->
            val lower = s.lowercase()
            claimIndicators.any { lower.contains(it) }
        }.take(5)
    }

    private fun isConfinedInternalOrSyntheticRef(ref: String): Boolean {
        val lower = ref.lowercase()
        return CONFINED_REF_TOKENS.any { token -> lower.contains(token) }
    }

    private fun isRecognisedVerifiedEvidenceRef(ref: String): Boolean {
        val lower = ref.lowercase()
        // Passing the lowercased ref is harmless because the confined check lowercases again.
        if (isConfinedInternalOrSyntheticRef(lower)) return false
        // The prefixes are all lowercase, so matching against the lowercased ref is
        // case-insensitive.
        return APPROVED_EVIDENCE_PREFIXES.any { prefix -> lower.startsWith(prefix) }
    }
    // Keys are matched by substring against lowercased post text. Channels mapped to DESIGN rely
    // on that state's rule for their prohibited phrases.
    private fun defaultMaturityStates(): Map<String, ProductMaturityState> = mapOf(
        "calder" to ProductMaturityState.GENERAL_AVAILABILITY,
        "ezra" to ProductMaturityState.RUNTIME_PROVEN,
        "aria" to ProductMaturityState.RUNTIME_PROVEN,
        "soren" to ProductMaturityState.RUNTIME_PROVEN,
        "instagram" to ProductMaturityState.DESIGN,
        "youtube" to ProductMaturityState.DESIGN,
        "facebook" to ProductMaturityState.DESIGN,
        "tiktok" to ProductMaturityState.DESIGN,
    )

    companion object {
        // Tokens that mark evidence as originating from internal, controlled, or synthetic
        // sources. These MUST NOT be used as external proof of commercial claims.
        private val CONFINED_REF_TOKENS: List<String> = listOf(
            "customer-zero", "customer_zero", "customerzero",
            "internal-only", "internal_only", "internal://",
            "fixture", "controlled-runtime", "controlled_runtime",
            "synthetic", "sandbox", "mock", "test-run",
        )
        // Approved external / product evidence source prefixes.
        private val APPROVED_EVIDENCE_PREFIXES: List<String> = listOf(
            // Colter canonical sources
            "colter://capability/",
            "colter://pricing/",
            "colter://brand/",
            "colter://architecture/",
            // Product sources
            "calder://",
            "soren://",
            "ezra://",
            "aria://",
            // Control-plane verified product and external commercial sources
            "controlplane://verified-product/",
            "controlplane://external-commercial/",
            // External proof
            "external-proof://",
        )

        // Body-text phrases that cite confined proof, and claims that cite external commercial results
        private val CONFINED_PROOF_TEXT_REGEX = Regex("""\b(customer\s+zero\s+proves|internal\s+dogfood\s+proves|test\s+fixture\s+customers|synthetic\s+revenue)\b""")
        private val EXTERNAL_COMMERCIAL_CLAIM_REGEX = Regex("""\b(\d+\s+paying\s+customers|external\s+mrr\s+of|proven\s+customer\s+roi|case\s+study\s+results)\b""")

        // Maturity-state: secondary social channels are DESIGN state per COL-SOC-MULTICHANNEL.
        // Flags posts that claim X/Instagram/YouTube/Facebook/TikTok are live or publishing.
        private val SECONDARY_CHANNEL_LIVE_CLAIM_REGEX = Regex(
            """\b(?:live\s+on|auto-?publishing\s+to|now\s+publishing\s+on|connected\s+to\s+live)\s+(?:instagram|youtube|facebook|tiktok|x\.com|twitter)\b""",
            RegexOption.IGNORE_CASE,
        )
    }
}
