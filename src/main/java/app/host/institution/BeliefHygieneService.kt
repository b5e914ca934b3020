/*
 * Registers beliefs as VERIFIED and later downgrades them by the time since their last
 * verification or by a revalidation deadline. registerBelief saves new records, age reloads every
 * stored belief and writes back and logs only the changed ones, and beliefs returns the stored
 * list as is.
 */
package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.BeliefFreshness
import app.shared.domain.BeliefRecord
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID

/**
 * Belief Hygiene: tracks where each belief came from and ages it toward STALE if
 * unverified beyond a time window or past its revalidation deadline.
 */
class BeliefHygieneService(
    private val repo: InstitutionRepository,
    private val agingAfterMs: Long = 7L * 24 * 3_600_000,   // 7 days -> AGING
    private val staleAfterMs: Long = 30L * 24 * 3_600_000,  // 30 days -> STALE
) {
    fun registerBelief(statement: String, source: String, context: String, confidence: Int, revalidateBy: Instant? = null): BeliefRecord {
        val now = Clock.System.now()
        val belief = BeliefRecord(UUID.randomUUID().toString(), statement, source, context, confidence,
            BeliefFreshness.VERIFIED, null, now, now, revalidateBy, UUID.randomUUID().toString())
        repo.upsertBelief(belief); return belief
    }

    fun age(at: Instant = Clock.System.now()): List<BeliefRecord> =
        repo.loadBeliefs().map { b ->
            val age = at.toEpochMilliseconds() - b.lastVerifiedAt.toEpochMilliseconds()
            // The checks run in order: a passed revalidateBy wins, then 30 days, then 7 days. So a
            // belief verified 10 days ago becomes AGING and one verified 31 days ago becomes
            // STALE. Otherwise it keeps its state, so aging never restores VERIFIED.
            val target = when {
                b.revalidateBy != null && at >= b.revalidateBy!! -> BeliefFreshness.STALE
                age >= staleAfterMs -> BeliefFreshness.STALE
                age >= agingAfterMs -> BeliefFreshness.AGING
                else -> b.freshness
            }
            // Only changed beliefs are saved and get a BELIEF_AGED event, and the returned list
            // mixes updated copies with untouched records.
            if (target != b.freshness) { val updated = b.copy(freshness = target); repo.upsertBelief(updated); repo.insertEvent("BELIEF_AGED", b.beliefId, "{\"to\":\"$target\"}"); updated } else b
        }

    fun beliefs(): List<BeliefRecord> = repo.loadBeliefs()
}
