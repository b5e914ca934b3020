package app.host.channel

import app.shared.domain.ConsentEligibility
import app.shared.domain.NzUemaConsentBasis
import app.shared.domain.ProspectConsentEvidence
import app.shared.domain.ProspectConsentStatus
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Four-element NZ UEMA 2007 s4(3) deemed-consent verifier, plus
 * re-validation of stored consent evidence against a current message.
 *
 * The four s4(3) deemed-consent elements, each of which is independently required:
 *
 *  A. "recipient conspicuously publishes an address"
 *  B. "published in a business or official capacity"
 *  C. "no statement recorded against the publication as to the willingness of
 *     the address-holder to receive unsolicited commercial electronic messages"
 *  D. "the commercial electronic message is relevant to the business, role,
 *     functions, or duties of the recipient in a business or official capacity
 *     (i.e. NOT a personal / generic message)"
 *
 * All four must be `true` for deemed eligibility; missing any element fail-closes
 * to INELIGIBLE. The verifier records its machine-readable fail-reason from the
 * exact element that failed so callers can surface it without parsing free text.
 */
object NzUemaConsentVerifier {

    /**
     * Closed enum of failure reasons surfaced when deemed-consent is
     * NOT proven.
     */
    enum class DeemedFailure {
        /**
         * The first four values map one-to-one onto elements A-D in evaluateDeemed.
         */
        ADDRESS_NOT_CONSPICUOUSLY_PUBLISHED,
        NOT_BUSINESS_OR_OFFICIAL_CAPACITY,
        NO_UNSOLICITED_STATEMENT_PRESENT,
        MESSAGE_NOT_RELEVANT,
        /**
         * The values from here on are produced only by the provenance gate, before any element is
         * examined.
         */
        ADDRESS_GUESSED_NO_PUBLICATION_PROVENANCE,
        PURCHASED_OR_HARVESTED_LIST_NOT_CONSENT,
        WHOIS_ONLY_NOT_BUSINESS_PUBLICATION,
        PERSONAL_ADDRESS_NOT_BUSINESS_PUBLICATION,
        /**
         * Also used by evaluateExpress when affirmative-act evidence is missing.
         */
        ELEMENT_UNKNOWN_FAIL_CLOSED,
        /**
         * Produced only when DeemedInputs.contradicted is true and the provenance source is
         * acceptable.
         */
        ELEMENT_CONTRADICTED_FAIL_CLOSED,
    }

    /**
     * Categoric source the prospect was found from; the four-element check fails
     * closed for every category where a publication-based deemed basis cannot
     * plausibly hold.
     */
    enum class ProvenanceSource {
        /**
         * Only the first four sources appear in acceptableSources. Every later value fails at the
         * provenance gate, whatever its element flags say.
         */
        COMPANY_WEBSITE_STAFF_PAGE,
        COMPANY_WEBSITE_CONTACT_PAGE,
        OFFICIAL_DIRECTORY_REGULATOR,
        BUSINESS_SOCIAL_PROFILE_BUSINESS_CTX,
        /**
         * The later values each map to a specific DeemedFailure in evaluateDeemed. Adding a value
         * here without mapping it yields ELEMENT_UNKNOWN_FAIL_CLOSED.
         */
        SEARCH_SNIPPET_NO_PUBLICATION,
        DATA_BROKER_OR_PURCHASED_LIST,
        WHOIS_PRIVACY_PROXY,
        SCRAPED_DATABASE,
        GUESSED_OR_INFERRED_EMPLOYEE_EMAIL,
        PERSONAL_EMAIL_COINCIDENTAL,
    }

    /**
     * Inputs needed to verify a deemed basis. The caller captures all four
     * s4(3) elements explicitly; the verifier never infers any element from
     * absence or from provenance category alone.
     */
    data class DeemedInputs(
        val prospectId: String,
        val recipientAddress: String,
        val provenanceSource: ProvenanceSource,
        val publicationUrl: String,
        val publicationSource: String,
        val publicationCapturedAt: Instant,
        val publicationContentHash: String,
        /** Element A: address is conspicuously published in this source (NOT guessed). */
        val addressVisibleInSource: Boolean,
        val conspicuousnessNote: String? = null,
        /** Element B: publication is a BUSINESS/OFFICIAL capacity context, not personal. */
        val businessOrOfficialCapacity: Boolean,
        /** Role at publication: "Head of AI at Acme", etc. */
        val roleAtPublication: String,
        /**
         * Element C: a verification pass FOUND **no** statement recorded against the
         * publication as to unsolicited-commercial-message willingness. A search
         * that was not completed must set this `false` and fail-closed.
         */
        val noUnsolicitedMessageStatementFound: Boolean,
        /** Where the no-statement check was searched: "site:<root>, <policy page>". */
        val noUnsolicitedStatementSearchScope: String,
        /** Recipient role/function/duty the message targets: "<role> for <function>". */
        val recipientRole: String,
        /** Recipient function/duty in the recipient's business or official capacity. */
        val recipientFunction: String,
        /**
         * Element D: the proposed message's purpose stated in business/official terms
         * (NOT personal, NOT marketing-of-unrelated-product to an unrelated person).
         */
        val proposedMessagePurpose: String,
        /**
         * Element D: the recipient-relevance statement tying the message's content
         * to the recipient's role/functions/duties.
         */
        val messageRelevanceToRole: String,
        /** Why the message is relevant to this specific recipient's role. */
        val relevanceReason: String,
        /** Where the publication appeared: "staff-page|contact-page|directory|business-sns". */
        val publicationContext: String,
        /** When the verifier detected the publication no longer supports the basis. */
        val contradicted: Boolean = false,
    )

    /**
     * Shared by deemed and express evaluation. In the shown code, every INELIGIBLE result carries
     * a non-null failure and every ELIGIBLE result carries none.
     */
    data class DeemedResult(
        val status: ProspectConsentStatus,
        val eligibility: ConsentEligibility,
        val failure: DeemedFailure? = null,
        val reasoning: String,
    )

    /**
     * Provenance categories that CAN carry a business/official publication basis
     * (subject to elements A-D).
     */
    private val acceptableSources: Set<ProvenanceSource> = setOf(
        ProvenanceSource.COMPANY_WEBSITE_STAFF_PAGE,
        ProvenanceSource.COMPANY_WEBSITE_CONTACT_PAGE,
        ProvenanceSource.OFFICIAL_DIRECTORY_REGULATOR,
        ProvenanceSource.BUSINESS_SOCIAL_PROFILE_BUSINESS_CTX,
    )

    /** Maximum age (days) of deemed-consent verification before re-validation requires a fresh capture. */
    private const val DEEMED_PUBLICATION_MAX_AGE_DAYS: Long = 180

    /**
     * Verify the four s4(3) deemed-consent elements. Returns PROVEN_DEEMED +
     * ELIGIBLE only when ALL four elements are independently established AND
     * the message's recipient-relevance is explicitly evidenced. Fails closed
     * to INELIGIBLE for any missing / contradicted / unknown element.
     *
     * Notes:
     * - This function performs NO network IO; the caller performs publication
     *   verification + no-statement search and stores it inputs.
     * - The result captures a single `failure` enum so callers can surface a
     *   precise reason without parsing the `reasoning` string.
     */
    fun evaluateDeemed(input: DeemedInputs): DeemedResult {
        // 1. Provenance gate - only business/official publication sources can
        //    carry deemed-consent provenance.
        if (input.provenanceSource !in acceptableSources) {
            // Every source outside acceptableSources has its own mapping. The else branch catches
            // only values added to ProvenanceSource later and left out of this when.
            val reason = when (input.provenanceSource) {
                ProvenanceSource.SEARCH_SNIPPET_NO_PUBLICATION ->
                    DeemedFailure.ADDRESS_GUESSED_NO_PUBLICATION_PROVENANCE
                ProvenanceSource.DATA_BROKER_OR_PURCHASED_LIST ->
                    DeemedFailure.PURCHASED_OR_HARVESTED_LIST_NOT_CONSENT
                ProvenanceSource.WHOIS_PRIVACY_PROXY ->
                    DeemedFailure.WHOIS_ONLY_NOT_BUSINESS_PUBLICATION
                // Scraped databases report the same failure as purchased lists, so callers cannot
                // tell the two apart from the enum alone.
                ProvenanceSource.SCRAPED_DATABASE ->
                    DeemedFailure.PURCHASED_OR_HARVESTED_LIST_NOT_CONSENT
                // Guessed employee addresses and search snippets both map to
                // ADDRESS_GUESSED_NO_PUBLICATION_PROVENANCE.
                ProvenanceSource.GUESSED_OR_INFERRED_EMPLOYEE_EMAIL ->
                    DeemedFailure.ADDRESS_GUESSED_NO_PUBLICATION_PROVENANCE
                ProvenanceSource.PERSONAL_EMAIL_COINCIDENTAL ->
                    DeemedFailure.PERSONAL_ADDRESS_NOT_BUSINESS_PUBLICATION
                else ->
                    DeemedFailure.ELEMENT_UNKNOWN_FAIL_CLOSED
            }
            return DeemedResult(
                status = ProspectConsentStatus.NOT_PROVEN,
                eligibility = ConsentEligibility.INELIGIBLE,
                failure = reason,
                reasoning = "Provenance source ${input.provenanceSource} is not an acceptable publication basis for s4 deemed consent.",
            )
        }

        // The contradicted flag is checked before elements A-D, so a contradicted publication
        // always reports ELEMENT_CONTRADICTED_FAIL_CLOSED, even when other elements are also
        // false.
        if (input.contradicted) {
            return DeemedResult(
                status = ProspectConsentStatus.NOT_PROVEN,
                eligibility = ConsentEligibility.INELIGIBLE,
                failure = DeemedFailure.ELEMENT_CONTRADICTED_FAIL_CLOSED,
                reasoning = "An element of the publication is contradicted; fail closed.",
            )
        }

        // 2. Element A - conspicuous publication of a real address.
        if (!input.addressVisibleInSource) {
            // Elements are checked in order A, B, C, D and the first failure returns. The recorded
            // failure is therefore the earliest failing element, not a full list.
            return DeemedResult(
                status = ProspectConsentStatus.NOT_PROVEN,
                eligibility = ConsentEligibility.INELIGIBLE,
                failure = DeemedFailure.ADDRESS_NOT_CONSPICUOUSLY_PUBLISHED,
                reasoning = "Element A: address is not conspicuously published (not visible in the source).",
            )
        }

        // 3. Element B - business or official capacity.
        if (!input.businessOrOfficialCapacity || input.roleAtPublication.isBlank()) {
            // A blank or whitespace-only roleAtPublication fails element B even when
            // businessOrOfficialCapacity is true.
            return DeemedResult(
                status = ProspectConsentStatus.NOT_PROVEN,
                eligibility = ConsentEligibility.INELIGIBLE,
                failure = DeemedFailure.NOT_BUSINESS_OR_OFFICIAL_CAPACITY,
                reasoning = "Element B: publication is not established as business/official capacity.",
            )
        }

        // 4. Element C - no-unsolicited-message statement search actually performed.
        if (!input.noUnsolicitedMessageStatementFound || input.noUnsolicitedStatementSearchScope.isBlank()) {
            // Element C needs both the found flag and a non-blank search scope. A true flag with
            // an empty scope still fails.
            return DeemedResult(
                status = ProspectConsentStatus.NOT_PROVEN,
                eligibility = ConsentEligibility.INELIGIBLE,
                failure = DeemedFailure.NO_UNSOLICITED_STATEMENT_PRESENT,
                reasoning = "Element C: no-unsolicited statement search not completed or a statement is present.",
            )
        }

        // 5. Element D - message relevant to recipient's role.
        if (input.messageRelevanceToRole.isBlank() || input.relevanceReason.isBlank()) {
            // Only the relevance statement and reason are checked for emptiness.
            // proposedMessagePurpose, recipientRole and recipientFunction are not checked here.
            return DeemedResult(
                status = ProspectConsentStatus.NOT_PROVEN,
                eligibility = ConsentEligibility.INELIGIBLE,
                failure = DeemedFailure.MESSAGE_NOT_RELEVANT,
                reasoning = "Element D: proposed message relevance to the recipient's role is not established.",
            )
        }

        // On success failure stays null. Callers and toEvidence rely on a null failure to identify
        // the eligible path.
        return DeemedResult(
            status = ProspectConsentStatus.PROVEN_DEEMED,
            eligibility = ConsentEligibility.ELIGIBLE,
            reasoning = "All four s4(3) deemed-consent elements established " +
                "(A: conspicuously published at ${input.publicationUrl}; " +
                "B: ${input.roleAtPublication} in business/official capacity; " +
                "C: no no-unsolicited statement found across ${input.noUnsolicitedStatementSearchScope}; " +
                "D: message relevant to ${input.recipientRole}/${input.recipientFunction}).",
        )
    }

    /**
     * Verify express consent: an affirmative human act captured at
     * [ExpressInputs.affirmativeActCapturedAt]. Element logic widens - the recipient
     * doing something consent-shaped (submitting a form, opting in) replaces the
     * four-element test. We still require a relevance statement so the message
     * is not a personal message.
     */
    data class ExpressInputs(
        val prospectId: String,
        val recipientAddress: String,
        val affirmativeActEvidenceUrl: String,
        val affirmativeActCapturedAt: Instant,
        val affirmativeActDescription: String,
        val recipientRole: String,
        val proposedMessagePurpose: String,
        val messageRelevanceToRole: String,
        val relevanceReason: String,
    )

    /**
     * This path uses only two gates: the affirmative-act evidence, then the message relevance.
     * None of the deemed elements A-D or provenance checks apply.
     */
    fun evaluateExpress(input: ExpressInputs): DeemedResult {
        /**
         * Both the act description and the evidence URL must be non-blank. The capture time is not
         * checked.
         */
        if (input.affirmativeActDescription.isBlank() || input.affirmativeActEvidenceUrl.isBlank()) {
            // Missing act evidence has no dedicated enum value, so it is reported as
            // ELEMENT_UNKNOWN_FAIL_CLOSED.
            return DeemedResult(
                status = ProspectConsentStatus.NOT_PROVEN,
                eligibility = ConsentEligibility.INELIGIBLE,
                failure = DeemedFailure.ELEMENT_UNKNOWN_FAIL_CLOSED,
                reasoning = "Express consent: affirmative act evidence is missing.",
            )
        }
        /**
         * Relevance is checked only after the act evidence passes, so missing act evidence takes
         * precedence in the reported failure.
         */
        if (input.messageRelevanceToRole.isBlank() || input.relevanceReason.isBlank()) {
            return DeemedResult(
                status = ProspectConsentStatus.NOT_PROVEN,
                eligibility = ConsentEligibility.INELIGIBLE,
                failure = DeemedFailure.MESSAGE_NOT_RELEVANT,
                reasoning = "Express consent: proposed message relevance to the recipient's role is not established.",
            )
        }
        /**
         * The reasoning text embeds the evidence URL and description verbatim.
         */
        return DeemedResult(
            status = ProspectConsentStatus.PROVEN_EXPRESS,
            eligibility = ConsentEligibility.ELIGIBLE,
            reasoning = "Express consent: recipient affirmative act captured at ${input.affirmativeActEvidenceUrl} " +
                "(${input.affirmativeActDescription}). Message relevant to ${input.recipientRole}.",
        )
    }

    // ── Re-validation against a current message ───────────────────────────────

    enum class RevalidationOutcome { VALID, STALE, INVALID }

    /**
     * The evidence is returned unchanged alongside the outcome, so callers can log or re-capture
     * from it without a separate lookup.
     */
    data class RevalidationResult(
        val outcome: RevalidationOutcome,
        val reason: String,
        val originalEvidence: ProspectConsentEvidence,
    )

    /**
     * Inputs describing the message THIS run intends to send. Re-validation
     * compares these against the prospect's stored consent evidence to decide
     * whether THIS exact send still has lawful-by-other-means basis.
     */
    data class CurrentMessageInputs(
        val recipientAddress: String,
        val recipientRole: String?,
        val proposedMessagePurpose: String?,
        val messageRelevanceToRole: String?,
    )

    /**
     * Re-validate stored consent evidence against a currently-composed message.
     *
     * Fails closed (INVALID) if:
     *  - the recipient address has changed ([CurrentMessageInputs.recipientAddress]
     *    differs from [ProspectConsentEvidence.recipientAddress]);
     *  - the role mismatches the recorded [ProspectConsentEvidence.recipientRole];
     *  - the proposed message purpose mismatches the recorded purpose.
     *
     * Returns STALE if deemed-consent evidence was verified more than
     * [DEEMED_PUBLICATION_MAX_AGE_DAYS] days ago.
     */
    fun revalidate(
        evidence: ProspectConsentEvidence,
        current: CurrentMessageInputs,
        now: Instant = Clock.System.now(),
    ): RevalidationResult {
        /**
         * Addresses are compared ignoring case, so a change in letter case alone keeps the stored
         * evidence valid. Any other difference is INVALID, and this check runs before the role,
         * purpose and age checks.
         */
        if (!evidence.recipientAddress.equals(current.recipientAddress, ignoreCase = true)) {
            return RevalidationResult(
                outcome = RevalidationOutcome.INVALID,
                reason = "recipient address changed from ${evidence.recipientAddress} to " +
                    "${current.recipientAddress}; prior consent evidence does not apply",
                originalEvidence = evidence,
            )
        }

        /**
         * The role is compared only when both the stored and the current role are non-null. If
         * either is null, this check is skipped and does not fail.
         */
        evidence.recipientRole?.let { original ->
            current.recipientRole?.let { currentRole ->
                if (!original.equals(currentRole, ignoreCase = true)) {
                    return RevalidationResult(
                        outcome = RevalidationOutcome.INVALID,
                        reason = "recipient role changed from '$original' to '$currentRole'; " +
                            "message relevance must be re-established",
                        originalEvidence = evidence,
                    )
                }
            }
        }

        /**
         * The same rule applies to purpose: comparison happens only when both sides are non-null,
         * and it ignores case. messageRelevanceToRole in the current inputs is never compared.
         */
        evidence.proposedMessagePurpose?.let { original ->
            current.proposedMessagePurpose?.let { currentPurpose ->
                if (!original.equals(currentPurpose, ignoreCase = true)) {
                    return RevalidationResult(
                        outcome = RevalidationOutcome.INVALID,
                        reason = "proposed message purpose changed; message relevance must be " +
                            "re-established for the new message",
                        originalEvidence = evidence,
                    )
                }
            }
        }

        /**
         * Copied to a local so the null check below smart-casts it for the subtraction.
         */
        val verifiedAt = evidence.verifiedAt
        /**
         * Only DEEMED evidence with a recorded verifiedAt is age-checked. Express evidence, and
         * deemed evidence without a timestamp, never become STALE here.
         */
        if (evidence.consentType == NzUemaConsentBasis.DEEMED && verifiedAt != null) {
            // Whole days, with the remainder discarded. 180 days 23 hours gives 180, which is not
            // over the limit, so the first STALE result comes at 181 full days. If verifiedAt is
            // later than now, the age is negative and never stale.
            val ageInDays = (now.toEpochMilliseconds() - verifiedAt.toEpochMilliseconds()) / 86_400_000L
            // The comparison is strictly greater-than, so an age of exactly
            // DEEMED_PUBLICATION_MAX_AGE_DAYS still passes.
            if (ageInDays > DEEMED_PUBLICATION_MAX_AGE_DAYS) {
                return RevalidationResult(
                    outcome = RevalidationOutcome.STALE,
                    reason = "deemed-consent publication evidence is $ageInDays days old (max " +
                        "$DEEMED_PUBLICATION_MAX_AGE_DAYS); publication may have been removed - " +
                        "re-capture required",
                    originalEvidence = evidence,
                )
            }
        }

        /**
         * Reached only when the address matches, no comparable role or purpose differs, and no age
         * limit applies.
         */
        return RevalidationResult(
            outcome = RevalidationOutcome.VALID,
            reason = "consent evidence still holds: same recipient, role, purpose; within freshness",
            originalEvidence = evidence,
        )
    }

    // ── Result → ledger evidence conversion ──────────────────────────────────

    fun toEvidence(
        basis: NzUemaConsentBasis,
        result: DeemedResult,
        input: Any,
        evidenceId: String,
        verifiedBy: String,
        verifiedAt: Instant = Clock.System.now(),
        traceId: String,
        legalSourceReferences: List<String> = emptyList(),
    ): ProspectConsentEvidence {
        // An empty list from the caller is replaced by the default references. A non-empty list
        // replaces the defaults entirely rather than adding to them.
        val commonLegalRefs = legalSourceReferences.ifEmpty {
            listOf(
                "NZ UEMA 2007 s4 (consent: express/inferred/deemed)",
                "NZ UEMA 2007 s9 (unsolicited commercial electronic messages)",
                "DIA guidance: consent, deemed consent, three steps",
            )
        }
        // The conversion depends on the runtime type of input. Any type other than DeemedInputs or
        // ExpressInputs throws IllegalStateException via error(). For deemed inputs, consentType
        // comes from the basis argument. failReason takes the failure name when present. Otherwise
        // it is null for PROVEN_DEEMED and the reasoning text for any other status. For express
        // inputs, consentType is always EXPRESS regardless of basis. In that case
        // recipientFunction repeats recipientRole, and the address, capacity and statement-check
        // flags are stored as fixed true values.
        return when (input) {
            is DeemedInputs -> ProspectConsentEvidence(
                evidenceId = evidenceId,
                prospectId = input.prospectId,
                recipientAddress = input.recipientAddress,
                consentType = basis,
                sourceUrl = input.publicationUrl,
                sourceLabel = input.publicationSource,
                capturedAt = input.publicationCapturedAt.toString(),
                quotedExcerpt = input.publicationContentHash,
                addressVisible = input.addressVisibleInSource,
                businessOrOfficialCapacity = input.businessOrOfficialCapacity,
                sourceContext = input.publicationContext,
                noUnsolicitedStatementChecked = input.noUnsolicitedMessageStatementFound,
                noUnsolicitedSearchScope = input.noUnsolicitedStatementSearchScope,
                recipientRole = input.recipientRole,
                recipientFunction = input.recipientFunction,
                proposedMessagePurpose = input.proposedMessagePurpose,
                messageRelevanceToRole = input.messageRelevanceToRole,
                relevanceReason = input.relevanceReason,
                legalSourceReferences = commonLegalRefs,
                verifiedBy = verifiedBy,
                verifiedAt = verifiedAt,
                verificationStatus = result.status,
                eligibility = result.eligibility,
                failReason = result.failure?.name ?: if (result.status == ProspectConsentStatus.PROVEN_DEEMED) null else result.reasoning,
                traceMetadata = traceId,
            )
            is ExpressInputs -> ProspectConsentEvidence(
                evidenceId = evidenceId,
                prospectId = input.prospectId,
                recipientAddress = input.recipientAddress,
                consentType = NzUemaConsentBasis.EXPRESS,
                sourceUrl = input.affirmativeActEvidenceUrl,
                sourceLabel = "recipient affirmative act",
                capturedAt = input.affirmativeActCapturedAt.toString(),
                quotedExcerpt = null,
                addressVisible = true,
                businessOrOfficialCapacity = true,
                sourceContext = input.affirmativeActDescription,
                noUnsolicitedStatementChecked = true,
                noUnsolicitedSearchScope = "express consent - affirmative act, no statement search required",
                recipientRole = input.recipientRole,
                recipientFunction = input.recipientRole,
                proposedMessagePurpose = input.proposedMessagePurpose,
                messageRelevanceToRole = input.messageRelevanceToRole,
                relevanceReason = input.relevanceReason,
                legalSourceReferences = commonLegalRefs,
                verifiedBy = verifiedBy,
                verifiedAt = verifiedAt,
                verificationStatus = result.status,
                eligibility = result.eligibility,
                failReason = result.failure?.name,
                traceMetadata = traceId,
            )
            else -> error("Unsupported consent input type for evidence conversion: ${input::class}")
        }
    }

    /**
     * Convenience predicate that maps a stored consent evidence row to a
     * "consent relevance proven?" signal.
     */
    fun relevanceEstablished(evidence: ProspectConsentEvidence): Boolean =
        !evidence.messageRelevanceToRole.isNullOrBlank() &&
            !evidence.relevanceReason.isNullOrBlank()
}
