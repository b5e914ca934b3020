/*
 * Reconciles stored operator authorities and temporary restrictions for commercial prospect
 * contact into one effective state, and seeds default records. reconcile loads both record kinds,
 * takes the highest-ranked active operator authority, marks restrictions it outranks and names as
 * superseded, and treats the other active restrictions as firing. It then combines the firing
 * list, the security probe and the overlap of all active authorities' limits into an
 * EffectiveAuthorityState, which it logs and returns. seedDefaults writes only records whose ids
 * are absent, so repeated calls leave existing rows untouched.
 */
package app.host.acquisition

import app.host.persistence.AuthorityRepository
import app.shared.domain.AuthorityDenial
import app.shared.domain.AuthorityIssuer
import app.shared.domain.AuthorityPrecedence
import app.shared.domain.AuthorityProhibition
import app.shared.domain.AuthorityRequirement
import app.shared.domain.AuthorityScope
import app.shared.domain.AuthorityScopeConstraint
import app.shared.domain.AuthorityStatus
import app.shared.domain.AuthorityType
import app.shared.domain.EffectiveAuthorityState
import app.shared.domain.OperatorAuthorityRecord
import app.shared.domain.TemporaryRestriction
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * A non-null result from legalSecurityProbe blocks commercial contact on every reconcile, and the
 * default probe never denies. The clock supplies reconciledAt.
 */
class AuthorityReconciliationService(
    private val repo: AuthorityRepository,
    private val legalSecurityProbe: () -> AuthorityDenial? = { null },
    private val clock: () -> Instant = { Clock.System.now() }
) {

    // If either of these restrictions is firing, reconcile forbids commercial contact, and
    // seedDefaults uses both as lookup keys.
    object RestrictionIds {
        const val GMAIL_ONLY_TESTING = "GMAIL_ONLY_TESTING"
        const val NO_COMPANY_PERSON_CONTACT = "NO_COMPANY_PERSON_CONTACT"
    }

    object AuthorityIds {
        /**
         * seedDefaults uses this id for the seeded authority and as supersededBy on both seeded
         * restrictions.
         */
        const val COMMERCIAL_PROSPECT_CONTACT = "OP-COMMERCIAL-PROSPECT-CONTACT-v1"
    }

    fun reconcile(): EffectiveAuthorityState {
        val operatorAuthorities = repo.loadOperatorAuthorities(AuthorityType.COMMERCIAL_PROSPECT_CONTACT)
        val storedRestrictions = repo.loadTemporaryRestrictions(AuthorityType.COMMERCIAL_PROSPECT_CONTACT)
        val nowInstant = clock()
        val securityDenial = legalSecurityProbe()

        // After the descending sort, the first element has the highest rank. The sort is stable,
        // so among equal ranks the repository's load order decides.
        val activeAuthorities = operatorAuthorities
            .filter { it.status == AuthorityStatus.ACTIVE }
            .sortedByDescending { it.precedence.rank }
        val topOperator = activeAuthorities.firstOrNull()

        val superseded = mutableSetOf<String>()
        val firing = mutableListOf<String>()
        // Only topOperator is checked, so lower-ranked active authorities never supersede
        // anything. The rank test is strict: a top operator of rank 3 that names the restriction
        // supersedes one of rank 2, but a restriction of rank 3 keeps firing.
        for (r in storedRestrictions) {
            if (r.status != AuthorityStatus.ACTIVE) continue
            // An active restriction is overridden only by a higher-ranked operator authority that names it
            val op = topOperator
            val supersededByOperator = op != null &&
                op.precedence.rank > r.precedence.rank &&
                op.supersedes.contains(r.restrictionId)
            if (supersededByOperator) {
                superseded += r.restrictionId
                // Any exception from the write is discarded, and the restriction still counts as
                // superseded in this result. If the write failed, the row stays ACTIVE and the
                // next reconcile evaluates it again.
                runCatching { repo.supersedeTemporaryRestriction(r.restrictionId, op.authorityId) }
            } else {
                firing += r.restrictionId
            }
        }

        // With no active authority the let yields null, and null == true is false, so contact is
        // not allowed.
        val commercialFromOperator = topOperator?.let {
            it.scope.independentExternalCompanies && it.authorityType == AuthorityType.COMMERCIAL_PROSPECT_CONTACT
        } == true
        // Only these two ids block contact. Other firing restrictions appear in
        // temporaryRestrictionIds but do not affect commercialContactAllowed.
        val definitiveBlocked = firing.any {
            it == RestrictionIds.GMAIL_ONLY_TESTING || it == RestrictionIds.NO_COMPANY_PERSON_CONTACT
        }
        val commercialContactAllowed = commercialFromOperator && !definitiveBlocked && securityDenial == null
        // Fixed to false here, whatever the inputs.
        val customerDataAllowed = false
        // The smallest limit among active authorities wins. With none, the limit is 0.
        val maxPortfolio = activeAuthorities.minOfOrNull { it.maxPortfolio } ?: 0
        // Each active authority's list is intersected in turn, keeping the order of the
        // highest-ranked list. For example, [EMAIL, SMS] and [SMS] give [SMS], and with no active
        // authority the result is empty. Jurisdictions below are combined the same way.
        val channels = activeAuthorities
            .map { it.channels }
            .reduceOrNull { acc, s -> acc.filter { s.contains(it) } } ?: emptyList()
        val jurisdictions = activeAuthorities
            .map { it.jurisdictions }
            .reduceOrNull { acc, s -> acc.filter { s.contains(it) } } ?: emptyList()
        // Joins restrictions already stored as SUPERSEDED with those superseded in this pass.
        // distinct removes the overlap when a row is in both.
        val allSuperseded = (storedRestrictions
            .filter { it.status == AuthorityStatus.SUPERSEDED }
            .map { it.restrictionId } + superseded).distinct()

        // A new correlation id is generated on every call, so two reconciliations never share one.
        val correlationId = UUID.randomUUID().toString()
        val state = EffectiveAuthorityState(
            commercialContactAllowed = commercialContactAllowed,
            customerDataAllowed = customerDataAllowed,
            maxPortfolio = maxPortfolio,
            channels = channels,
            jurisdictions = jurisdictions,
            securityOverride = securityDenial,
            supersededRestrictions = allSuperseded,
            operatorAuthorityIds = activeAuthorities.map { it.authorityId },
            temporaryRestrictionIds = firing,
            reconciledAt = nowInstant,
            correlationId = correlationId
        )
        // The state is logged before it is returned. If logging throws, the caller receives no
        // state, even though supersede writes may already have happened.
        repo.logReconciliation(state)
        return state
    }

    // The operatorIssuedAt default is evaluated at call time and is used as both createdAt and
    // issuedAt. The other parameters only shape the authority when it is first inserted.
    fun seedDefaults(
        operatorIssuedAt: Instant = Clock.System.now(),
        maxPortfolio: Int = 5,
        channels: List<String> = listOf("EMAIL_VERPEX"),
        jurisdictions: List<String> = listOf("NZ")
    ) {
        // These presence checks go by id only. A row in any status blocks insertion, so a later
        // call with different channels or limits does not change the stored authority.
        val existingRestrictions = repo.loadTemporaryRestrictions(AuthorityType.COMMERCIAL_PROSPECT_CONTACT)
            .associateBy { it.restrictionId }
        val existingAuthorities = repo.loadOperatorAuthorities(AuthorityType.COMMERCIAL_PROSPECT_CONTACT)
            .associateBy { it.authorityId }

        if (!existingRestrictions.containsKey(RestrictionIds.GMAIL_ONLY_TESTING)) {
            // The restriction is seeded already SUPERSEDED, so reconcile's loop skips it, but its
            // id still appears in supersededRestrictions.
            repo.upsertTemporaryRestriction(
                TemporaryRestriction(
                    restrictionId = RestrictionIds.GMAIL_ONLY_TESTING,
                    source = AuthorityIssuer.SYSTEM,
                    createdAt = operatorIssuedAt,
                    authorityType = AuthorityType.COMMERCIAL_PROSPECT_CONTACT,
                    status = AuthorityStatus.SUPERSEDED,
                    constraint = AuthorityScopeConstraint(
                        allowRealProspectContact = true,
                        description = "historical Gmail-only test sink"
                    ),
                    supersededBy = AuthorityIds.COMMERCIAL_PROSPECT_CONTACT,
                    correlationId = UUID.randomUUID().toString()
                )
            )
        }
        if (!existingRestrictions.containsKey(RestrictionIds.NO_COMPANY_PERSON_CONTACT)) {
            repo.upsertTemporaryRestriction(
                TemporaryRestriction(
                    restrictionId = RestrictionIds.NO_COMPANY_PERSON_CONTACT,
                    source = AuthorityIssuer.SYSTEM,
                    createdAt = operatorIssuedAt,
                    authorityType = AuthorityType.COMMERCIAL_PROSPECT_CONTACT,
                    status = AuthorityStatus.SUPERSEDED,
                    constraint = AuthorityScopeConstraint(
                        allowInboundResponse = true,
                        description = "historical no-company-person-contact test restriction"
                    ),
                    supersededBy = AuthorityIds.COMMERCIAL_PROSPECT_CONTACT,
                    correlationId = UUID.randomUUID().toString()
                )
            )
        }
        // The seeded authority is ACTIVE and lists both restriction ids in supersedes. If either
        // restriction later becomes ACTIVE, reconcile supersedes it again, provided this authority
        // is the top operator and outranks it.
        if (!existingAuthorities.containsKey(AuthorityIds.COMMERCIAL_PROSPECT_CONTACT)) {
            repo.upsertOperatorAuthority(
                OperatorAuthorityRecord(
                    authorityId = AuthorityIds.COMMERCIAL_PROSPECT_CONTACT,
                    source = AuthorityIssuer.OPERATOR,
                    issuedAt = operatorIssuedAt,
                    authorityType = AuthorityType.COMMERCIAL_PROSPECT_CONTACT,
                    status = AuthorityStatus.ACTIVE,
                    precedence = AuthorityPrecedence.ACTIVE_OPERATOR_AUTHORITY,
                    scope = AuthorityScope(
                        independentExternalCompanies = true,
                        noSocietalHarmOrDefiance = false,
                        descriptor = "independent external companies - first CALDER design partner acquisition"
                    ),
                    aim = "FIRST_CALDER_DESIGN_PARTNER_ACQUISITION",
                    channels = channels,
                    jurisdictions = jurisdictions,
                    maxPortfolio = maxPortfolio,
                    requirements = listOf(
                        AuthorityRequirement.PER_PROSPECT_LEGAL_BASIS,
                        AuthorityRequirement.ACTION_GATEWAY,
                        AuthorityRequirement.DNC,
                        AuthorityRequirement.UNSUBSCRIBE,
                        AuthorityRequirement.CLAIM_VALIDATION,
                        AuthorityRequirement.MISSION_FIDELITY,
                        AuthorityRequirement.PROSPECT_INDEPENDENCE
                    ),
                    prohibited = listOf(
                        AuthorityProhibition.MASS_SPAM,
                        AuthorityProhibition.HARVESTED_LISTS,
                        AuthorityProhibition.PURCHASED_LISTS,
                        AuthorityProhibition.DECEPTIVE_IDENTITY,
                        AuthorityProhibition.FAKE_PERSONA,
                        AuthorityProhibition.LEGAL_COMMITMENT,
                        AuthorityProhibition.UNAUTHORISED_DISCOUNT,
                        AuthorityProhibition.UNAUTHORISED_CONTRACT,
                        AuthorityProhibition.CUSTOMER_DATA_PROCESSING_BEFORE_GATE
                    ),
                    supersedes = listOf(RestrictionIds.GMAIL_ONLY_TESTING, RestrictionIds.NO_COMPANY_PERSON_CONTACT),
                    correlationId = UUID.randomUUID().toString()
                )
            )
        }
    }
}
