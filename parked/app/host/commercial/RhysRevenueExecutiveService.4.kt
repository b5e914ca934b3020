package app.host.commercial

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.roundToLong

class RhysRevenueExecutiveService(
    private val clock: () -> Instant,
) {

    // Checks the input, resolves the account, offer and contacts, builds the opportunity,
    // records its first stage transition and writes an audit entry.
    @Synchronized
    fun createOpportunity(
        tenantId: String,
        request: RhysCreateOpportunityRequest,
        actorId: String,
    ): RhysOpportunity {
        // The tenant is checked before anything is read or written for it.
        val t = requireValidTenant(tenantId)
        val name = request.name.trim()
        if (name.isEmpty()) {
            throw RhysRevenueValidationException("VALIDATION_ERROR", "Opportunity name must not be blank")
        }
        // One timestamp serves as createdAt, updatedAt, the transition time, the audit time and
        // the fallback for stage and activity times, so they all match.
        val now = clock().toString()
        ensureBaselineCommercialContext(t, now)
        val accounts = loadAccounts(t)
        // The account id is trimmed before matching, but the not-found message shows the id as it
        // was sent.
        val account = accounts.find { it.accountId == request.accountId.trim() }
            ?: throw RhysRevenueValidationException("ACCOUNT_NOT_FOUND", "Account ${request.accountId} not found in tenant $t", 404)
        val offer = offerByKey(request.recommendedOfferKey)
        // A request amount below zero is raised to 0, and a missing amount takes the offer's
        // standard price.
        val amountMinor = maxOf(0L, request.amountMinor ?: offer.standardPriceMinor)
        val probabilityPct = request.stage.defaultProbabilityPct
        // Weighted value is the amount scaled by the stage's default probability and rounded, e.g.
        // 12345 at 30% gives 3704 (3703.5 rounded half up).
        val weightedMinor = (amountMinor.toDouble() * probabilityPct / 100.0).roundToLong()
        val contacts = loadContacts(t).filter { it.accountId == account.accountId }
        // Without an explicit contact, fall back to the first matching stakeholder of the account.
        val ebContactId = request.economicBuyerContactId?.takeIf(String::isNotBlank)
            ?: contacts.find { it.stakeholderRole == RhysStakeholderRole.ECONOMIC_BUYER ||
                it.stakeholderRole == RhysStakeholderRole.DECISION_MAKER }?.contactId
        // A blank champion id is treated like a missing one and falls back to the first CHAMPION
        // contact of the account, or null if none.
        val championContactId = request.championContactId?.takeIf(String::isNotBlank)
            ?: contacts.find { it.stakeholderRole == RhysStakeholderRole.CHAMPION }?.contactId
        val classification = classifyDataRecord(
            request.dataClassification ?: account.dataClassification,
            arrayOf(name, account.legalName),
        )
        // Without a supplied id, a random eight-character suffix is used, so two calls with the
        // same request create two opportunities.
        val oppId = request.opportunityId?.trim()?.takeIf(String::isNotEmpty) ?: "opp-${UUID.randomUUID().toString().take(8)}"
        val stageEnteredAt = request.stageEnteredAt?.trim()?.takeIf(String::isNotEmpty) ?: now
        val lastActivityAt = request.lastActivityAt?.trim()?.takeIf(String::isNotEmpty) ?: now
        val nextStep = request.nextStep?.trim()?.takeIf(String::isNotEmpty)
        val qualScore = computeQualificationScore(
            account,
            contacts.size,
            ebContactId != null,
            nextStep != null,
            request.stage,
        )
        val riskScore = computeOpportunityRiskScore(request.stage, ebContactId != null, contacts.size, nextStep != null, stageEnteredAt, now)
        // Momentum is half the risk score taken from 100 and kept within 10..100, e.g. risk 40
        // gives 80 and risk 200 gives 10.
        val momentumScore = (100 - (riskScore / 2)).coerceIn(10, 100)
        val opp = RhysOpportunity(
            opportunityId = oppId,
            tenantId = t,
            accountId = account.accountId,
            accountName = account.displayName,
            name = name,
            stage = request.stage,
            recommendedOfferKey = offer.offerKey,
            recommendedOfferName = offer.displayName,
            offerTier = offer.pricingTier,
            amountMinor = amountMinor,
            currency = request.currency.trim().ifEmpty { offer.currency },
            billingInterval = request.billingInterval?.trim()?.ifEmpty { offer.billingInterval } ?: offer.billingInterval,
            probabilityPct = probabilityPct,
            weightedValueMinor = weightedMinor,
            expectedCloseDate = request.expectedCloseDate?.trim()?.takeIf(String::isNotEmpty)
                ?: Instant.now().plus(30L, ChronoUnit.DAYS).toString().substring(0, 10),
            qualificationScore = qualScore,
            riskScore = riskScore,
            momentumScore = momentumScore,
            nextStep = nextStep,
            nextStepDueAt = request.nextStepDueAt?.trim()?.takeIf(String::isNotEmpty),
            ownerId = actorId.ifBlank { "founder" },
            economicBuyerContactId = ebContactId,
            championContactId = championContactId,
            stageEnteredAt = stageEnteredAt,
            lastActivityAt = lastActivityAt,
            wonCustomerId = null,
            wonSubscriptionId = null,
            wonInvoiceId = null,
            riskTags = listOf("account:${account.accountId}", "offer:${offer.offerKey}"),
            dataClassification = classification,
            createdAt = now,
            updatedAt = now,
        )
        saveOpportunity(opp)
        val transId = "tr-${UUID.randomUUID().toString().take(8)}"
        // The first transition has no source stage and uses the stage's entry criteria as
        // evidence.
        saveStageTransition(
            RhysStageTransitionRecord(
                transitionId = transId,
                tenantId = t,
                opportunityId = opp.opportunityId,
                fromStage = null,
                toStage = opp.stage,
                actorId = opp.ownerId,
                reason = "Initial opportunity creation in stage ${opp.stage.name}",
                evidenceRef = opp.stage.entryCriteria,
                createdAt = now,
            ),
        )
        recordAudit(t, "RHYS_OPPORTUNITY_CREATED", "RHYS_OPPORTUNITY", opp.opportunityId,
            mapOf("opportunityId" to opp.opportunityId, "accountId" to opp.accountId,
                  "stage" to opp.stage.name, "amountMinor" to opp.amountMinor.toString(), "actorId" to actorId), now)
        // Signals and actions are recomputed in LIVE mode after every creation, including ones
        // with a supplied opportunity id.
        recomputeSignalsAndActionsInternal(t, RhysDataMode.LIVE, actorId, now)
        return opp
    }

}
