package app.host.acquisition

import app.host.persistence.OutreachIntentRepository
import app.host.persistence.PreparedMessageRepository
import app.shared.domain.OutreachIntentRecord
import app.shared.domain.OutreachIntentStatus
import app.shared.domain.PreparedOutboundMessage
import java.security.MessageDigest
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Freezes the EXACT subject / plain-text / HTML body that a send preparation
 * would use, and verifies that nothing mutates that version between
 * preparation and send. If any prepared field changes later, verification
 * reports a mutation that requires a NEW prepared version - which this
 * service never creates on its own.
 *
 * This service does NOT send anything. It records only.
 */
class PreparedMessageService(
    private val intentRepo: OutreachIntentRepository,
    private val preparedRepo: PreparedMessageRepository,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    /** Variables in effect for an intent. */
    private fun resolvedVariables(intent: OutreachIntentRecord): Map<String, String> {
        // Keys are fixed names, so a prepared version always records all seven, even when a field
        // is empty.
        return mapOf(
            "company" to intent.company,
            "recipientOrFunction" to intent.recipientOrFunction,
            "icpHypothesis" to intent.icpHypothesis,
            "whyThisCompany" to intent.whyThisCompany,
            "cta" to intent.cta,
            "executiveLead" to intent.executiveLead,
            "messageRelevance" to intent.messageRelevance,
        )
    }

    /**
     * Prepare and freeze the exact outbound message for an intent. Records a new
     * PreparedOutboundMessage; never sends.
     */
    fun prepare(outreachIntentId: String): PreparedOutboundMessage {
        // A missing intent is an error rather than a null result, so callers never get a prepared
        // record for an unknown id.
        val intent = intentRepo.loadById(outreachIntentId)
            ?: throw IllegalStateException("intent not found: $outreachIntentId")
        // Allow prepare from PLANNED so the operator can freeze the exact email
        // BEFORE simulation.
        require(intent.status == OutreachIntentStatus.READY ||
            intent.status == OutreachIntentStatus.SIMULATED ||
            intent.status == OutreachIntentStatus.PLANNED ||
            intent.status == OutreachIntentStatus.BLOCKED) {
            "prepared message may only be frozen for a PLANNED/READY/SIMULATED/BLOCKED intent; got ${intent.status}"
        }
        // One timestamp per call; latestForIntent orders versions by this value, so the clock
        // decides which version is newest.
        val now = clock()
        // Each call makes a fresh id and versionId, so preparing twice for the same intent records
        // two separate versions.
        val preparedId = UUID.randomUUID().toString()
        val prepared = PreparedOutboundMessage(
            preparedMessageId = preparedId,
            outreachIntentId = intent.outreachIntentId,
            exactSubject = intent.exactSubject,
            exactPlainTextBody = intent.exactPlainTextBody,
            exactHtmlBodyOrRender = intent.exactHtmlBodyOrRender,
            subjectHash = sha256(intent.exactSubject),
            plainTextHash = sha256(intent.exactPlainTextBody),
            htmlHash = sha256(intent.exactHtmlBodyOrRender),
            resolvedVariables = resolvedVariables(intent),
            preparedAt = now,
            versionId = UUID.randomUUID().toString(),
        )
        // Recording happens only after the status check passes; a rejected status leaves the
        // repository untouched.
        preparedRepo.upsert(prepared)
        return prepared
    }

    /** The most recent prepared version for an intent, or null if never prepared. */
    fun latestForIntent(outreachIntentId: String): PreparedOutboundMessage? =
        preparedRepo.loadByIntent(outreachIntentId).maxByOrNull { it.preparedAt }

    /**
     * Verify the message about to be sent still equals the prepared version.
     * Any hash mismatch means the body was mutated after preparation, which requires
     * a NEW prepared version. Returns a verdict.
     */
    fun verifyAgainstPrepared(
        outreachIntentId: String,
        subject: String,
        plainTextBody: String,
        htmlBody: String,
    ): VerificationResult {
        // With no prepared version the verdict is a mismatch, so an unprepared message never
        // passes verification.
        val prepared = latestForIntent(outreachIntentId)
            ?: return VerificationResult(ok = false, mismatches = listOf("no prepared message frozen for intent $outreachIntentId"))
        // Each field is checked on its own, so one call can report one, two or all three
        // mismatches.
        val subjectOk = sha256(subject) == prepared.subjectHash
        val textOk = sha256(plainTextBody) == prepared.plainTextHash
        val htmlOk = sha256(htmlBody) == prepared.htmlHash
        val mismatches = buildList {
            // Hashes already encode (subject, plainBody, html) as one prepared version,
            // so a mismatch in any field is a mutation of the frozen version.
            if (!subjectOk) add("subject hash mismatch - mutation detected")
            if (!textOk) add("plain-text hash mismatch - mutation detected")
            if (!htmlOk) add("html hash mismatch - mutation detected")
        }
        // ok is true only when all three hashes match; an empty mismatch list is the sole success
        // case.
        return VerificationResult(ok = mismatches.isEmpty(), mismatches = mismatches)
    }

    // verdict is fixed at construction from ok, so it always agrees with the ok flag.
    data class VerificationResult(val ok: Boolean, val mismatches: List<String>) {
        val verdict: String = if (ok) "MATCHES_PREPARED_VERSION" else "MUTATION_REQUIRES_NEW_VERSION"
    }

    // Hex of SHA-256 over UTF-8 bytes: 32 bytes become 64 lowercase characters, two per byte via
    // "%02x". An empty string still yields a full 64-character hash.
    private fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = input.toByteArray(Charsets.UTF_8)
        val digest = md.digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }
}
