/*
 * Manages the versioned review lifecycle of legal packs. createDraft stores version 1 as DRAFTED;
 * advance checks the requested status against the transition table and inserts a new record one
 * version higher, carrying over topics and createdAt; current reads the latest stored pack. No
 * record is changed in place.
 */
package app.host.acquisition

import app.host.persistence.AcquisitionRepository
import app.shared.domain.LegalPack
import app.shared.domain.LegalPackStatus
import java.util.UUID
import kotlinx.datetime.Clock

class LegalPackService(private val repo: AcquisitionRepository) {

    /**
     * Allowed next statuses for each status. REVIEWED_WITH_FINDINGS can go back to RED_TEAMED or
     * AWAITING_QUALIFIED_REVIEW, so a pack may cycle through review several times.
     */
    private val legalTransitions = mapOf(
        LegalPackStatus.DRAFTED to setOf(LegalPackStatus.RED_TEAMED),
        LegalPackStatus.RED_TEAMED to setOf(LegalPackStatus.AWAITING_QUALIFIED_REVIEW),
        LegalPackStatus.AWAITING_QUALIFIED_REVIEW to setOf(
            LegalPackStatus.REVIEWED_WITH_FINDINGS,
            LegalPackStatus.APPROVED_FOR_USE,
        ),
        LegalPackStatus.REVIEWED_WITH_FINDINGS to setOf(
            LegalPackStatus.RED_TEAMED,
            LegalPackStatus.AWAITING_QUALIFIED_REVIEW,
        ),
        LegalPackStatus.APPROVED_FOR_USE to emptySet(), // terminal
    )

    fun createDraft(packId: String, topics: List<String>): LegalPack {
        val cleanId = packId.trim()
        require(cleanId.isNotBlank()) { "packId is required" }
        val cleanTopics = topics.map { it.trim() }
        // Topics are trimmed before the check, so listOf("  ") is rejected, and stored topics have
        // no surrounding whitespace.
        require(cleanTopics.isNotEmpty() && cleanTopics.all { it.isNotBlank() }) {
            "legal pack requires at least one non-blank topic"
        }
        val existing = repo.loadLatestLegalPack(cleanId)
        // Only version 1 is created here; any stored pack with the same trimmed id blocks a new
        // draft.
        require(existing == null) { "legal pack $cleanId already exists" }
        val now = Clock.System.now()
        val pack = LegalPack(
            packId = cleanId,
            version = 1,
            topics = cleanTopics,
            status = LegalPackStatus.DRAFTED,
            reviewEvidenceRef = null,
            createdAt = now,
            recordedAt = now,
            hash = UUID.randomUUID().toString(),
        )
        repo.insertLegalPack(pack)
        return pack
    }

    fun advance(packId: String, to: LegalPackStatus, reviewEvidenceRef: String? = null): LegalPack {
        val cleanId = packId.trim()
        val current = requireNotNull(repo.loadLatestLegalPack(cleanId)) { "unknown legal pack: $cleanId" }
        val allowed = legalTransitions[current.status]
        // A status missing from the table gives null and is rejected like a disallowed move.
        if (allowed == null || to !in allowed) {
            throw IllegalArgumentException("illegal legal pack transition ${current.status} -> $to")
        }

        // Review outcomes need their own non-blank evidence. Other moves keep the previous
        // reference unless a non-blank one is passed. For example, a version-3 pack in
        // AWAITING_QUALIFIED_REVIEW advanced to APPROVED_FOR_USE with " ref-9 " becomes version 4
        // with evidence "ref-9".
        val evidence = when (to) {
            LegalPackStatus.APPROVED_FOR_USE, LegalPackStatus.REVIEWED_WITH_FINDINGS -> {
                require(!reviewEvidenceRef.isNullOrBlank()) {
                    "legal review status $to requires fresh independent review evidence"
                }
                reviewEvidenceRef.trim()
            }
            else -> reviewEvidenceRef?.trim()?.takeIf { it.isNotEmpty() } ?: current.reviewEvidenceRef
        }

        val now = Clock.System.now()
        val advanced = LegalPack(
            packId = cleanId,
            version = current.version + 1,
            topics = current.topics,
            status = to,
            reviewEvidenceRef = evidence,
            createdAt = current.createdAt,
            recordedAt = now,
            hash = UUID.randomUUID().toString(),
        )
        repo.insertLegalPack(advanced)
        return advanced
    }

    /**
     * Trims the id like the other methods and returns null when no pack is stored.
     */
    fun current(packId: String): LegalPack? = repo.loadLatestLegalPack(packId.trim())
}
