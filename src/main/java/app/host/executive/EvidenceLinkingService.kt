/*
 * Records evidence against finished work items and reads stored evidence back. `link` checks its
 * inputs, loads the work item and requires it to be COMPLETED. It then builds an
 * `ExecutiveEvidence` with a generated id and a SHA-256 hash of the summary, and inserts it
 * through the repository. The list methods pass straight through to repository queries, and the
 * injected clock supplies every timestamp.
 */
package app.host.executive

import app.host.persistence.ExecutiveRepository
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveEvidence
import app.shared.domain.Id
import app.shared.domain.WorkItemStatus
import java.security.MessageDigest
import kotlinx.datetime.Clock

/**
 * Links evidence records to completed work items and lists the evidence
 * stored for an objective or a work item.
 */
class EvidenceLinkingService(
    private val executiveRepository: ExecutiveRepository,
    private val clock: Clock = Clock.System,
) {
    fun link(
        workItemId: Id,
        kind: EvidenceKind,
        summary: String,
        contentRef: String,
        runtimeEnvironment: String? = null,
        commitSha: String? = null,
        executiveVersion: Int = 1,
    ): ExecutiveEvidence {
        // Both blank checks throw IllegalArgumentException before the repository is touched.
        require(summary.isNotBlank()) { "evidence summary is blank" }
        require(contentRef.isNotBlank()) { "evidence contentRef is blank" }

        // A missing item throws `WorkItemNotFoundException`, and a wrong status makes `check`
        // throw IllegalStateException, so nothing is inserted in either case.
        val item = executiveRepository.loadWorkItem(workItemId)
            ?: throw WorkItemNotFoundException(workItemId.value)

        // Evidence may only be attached to COMPLETED work items.
        check(item.status == WorkItemStatus.COMPLETED) {
            "evidence may only be linked for COMPLETED work items; was ${item.status}"
        }

        // The hash covers the summary text only, not whatever `contentRef` points to.
        val contentHash = sha256(summary)
        // The id joins epoch millis, up to eight leading characters of the work item id and a
        // random number from 0 to 999999. Because `clock.now()` is read twice, the id time and
        // `publishedAt` can differ.
        val evidence = ExecutiveEvidence(
            id = Id(
                value = "ev-${clock.now().toEpochMilliseconds()}-" +
                    "${workItemId.value.take(8)}-${(0..999_999).random()}"
            ),
            executiveId = item.executiveId,
            objectiveId = item.objectiveId,
            workItemId = item.id.value,
            kind = kind,
            summary = summary,
            contentHash = contentHash,
            contentRef = contentRef,
            publishedAt = clock.now(),
            executiveVersion = executiveVersion,
            runtimeEnvironment = runtimeEnvironment,
            commitSha = commitSha,
        )
        executiveRepository.insertEvidence(evidence)
        return evidence
    }

    fun listForObjective(objectiveId: String): List<ExecutiveEvidence> =
        executiveRepository.loadEvidenceForObjective(objectiveId)

    fun listForWorkItem(workItemId: Id): List<ExecutiveEvidence> =
        executiveRepository.loadEvidenceForWorkItem(workItemId)

    private fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = input.toByteArray(Charsets.UTF_8)
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the result is 64
        // characters long.
        return md.digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
