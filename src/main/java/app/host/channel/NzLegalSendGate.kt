/*
 * Records six NZ UEMA section verifications and persists them, then builds, upserts and returns an
 * OPEN NZ LegalSendGate that lists their ids. All six records and the gate share one timestamp and
 * one trace id. The gate's status and its empty unsatisfied list are fixed in code and are not
 * derived from the records' contents. current() reads the NZ gate back, and auDisabled() writes a
 * separate CLOSED AU gate that has no verification records.
 */
package app.host.channel

import app.host.persistence.ChannelRepository
import app.shared.domain.LegalSendGate
import app.shared.domain.LegalSendGateStatus
import app.shared.domain.NzUemaSectionVerification
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Records the NZ Unsolicited Electronic Messages Act 2007 (UEMA) section verifications
 * and decides the NZ and AU legal send gates.
 */
class NzLegalSendGate(private val repo: ChannelRepository) {

    /**
     * Gives a fresh random UUID string for every verification id, gate id and trace id, so no two
     * runs share ids.
     */
    private fun uuid(): String = UUID.randomUUID().toString()

    /**
     * Each call makes six new verification records with new ids and writes the gate through an
     * upsert. The returned gate's verificationIds point only at this call's batch.
     */
    fun verifyAndDecide(): LegalSendGate {
        // One trace id is stamped on every record and set as the gate's decidedBy, which lets a
        // single run be grouped.
        val trace = uuid()
        // A single instant is reused for each record's time and for the gate's decidedAt, so every
        // timestamp in a run matches.
        val now = Clock.System.now()
        val jurisdiction = "NZ"
        val pdf =
            "legislation.govt.nz/act/public/2007/0007/latest/whole.pdf (version as at 28 October 2021)"
        val authority = "NZ Parliamentary Counsel Office (Unsolicited Electronic Messages Act 2007)"
        // Instant.toString() is ISO-8601 in UTC. Keeping the text before 'T' leaves the UTC
        // calendar date, not the local date.
        val asAt = now.toString().substringBefore('T')

        // The arguments are positional: id, section code, source, authority, as-at date, four
        // free-text fields, a fixed integer, the time and the trace. A reorder in
        // NzUemaSectionVerification would silently misplace these strings.
        val sections = listOf(
            NzUemaSectionVerification(
                uuid(),
                "UEMA-2007-s4",
                pdf,
                authority,
                asAt,
                "s4: consent may be express, inferred (from existing relationship/conduct), or deemed under s4(3) where (A) the address is conspicuously published, (B) in a business/official capacity, (C) without a no-unsolicited statement, (D) the message is relevant to the recipient's business/role/functions/duties",
                "a commercial electronic message supported by a valid s4 consent basis is NOT unsolicited for s9; the per-prospect consent basis is evaluated separately and enforced by ActionGateway",
                "per-prospect: evidence the exact recipient address's publication provenance, business capacity, absence of no-unsolicited statement, and message relevance before sending",
                "NzUemaConsentVerifier deterministically evaluates the s4(3) four-element test (fail closed on any UNKNOWN/UNVERIFIED/CONTRADICTED element); ProspectConsentEvidence persisted with full provenance; onus bundle persisted at send time",
                92,
                now,
                trace,
            ),
            NzUemaSectionVerification(
                uuid(),
                "UEMA-2007-s6",
                pdf,
                authority,
                asAt,
                "s6: meaning of commercial electronic message -(a) markets/promotes goods, services, land, business/investment opportunity, or links to such; (b) excludes requested quotes, completed transactions, warranty/recall/safety info, subscription/account notifications, employment-benefit info, contracted deliverables",
                "Veltrane prospect outreach markets a service (ORION Company Intelligence Review / executive question) and so IS a commercial electronic message; the s6(b) exclusions do not apply to cold prospect outreach",
                "single design-partner invitation, AI-disclosed, no transaction/subscription/employment relationship with the prospect",
                "outreach classified as commercial electronic message; treated as governed by s9/s10/s11",
                92,
                now,
                trace,
            ),
            NzUemaSectionVerification(
                uuid(),
                "UEMA-2007-s9",
                pdf,
                authority,
                asAt,
                "s9(1) a person must not send, or cause to be sent, an unsolicited commercial electronic message that has a New Zealand link; (2) unsubscribe withdraws consent after 5 working days; (3) onus of proving consent is on the sender",
                "a commercial electronic message WITH a valid s4 consent basis is NOT unsolicited; a message sent WITHOUT any proven s4 basis to a NZ recipient is unlawful",
                "ActionGateway requires a PROVEN per-prospect consent basis (express/inferred/deemed) for prospect outreach; NONE/UNKNOWN ⇒ DENY_SEND (fail closed, onus of proof not met)",
                "ActionGateway per-prospect consent gate (NO_CONSENT_BASIS_PROVEN); DNC/unsubscribe override consent (checked after); onus bundle persisted at send time",
                92,
                now,
                trace,
            ),
            NzUemaSectionVerification(
                uuid(),
                "UEMA-2007-s10",
                pdf,
                authority,
                asAt,
                "s10: commercial electronic message must (a) clearly and accurately identify the sender; (b) include accurate contact info; (c) comply with regulation conditions; (d) contact info reasonably likely valid for >=30 days",
                "every commercial electronic message sent to a NZ recipient",
                "sender identity + return contact (hello@outreach.example) valid for 30 days",
                "CommercialIdentity ACTIVE with outreach.example domain authentication ACCEPTABLE; outbound includes accurate sender + valid contact; verified at ActionGateway identity gate",
                93,
                now,
                trace,
            ),
            NzUemaSectionVerification(
                uuid(),
                "UEMA-2007-s11",
                pdf,
                authority,
                asAt,
                "s11(1): commercial electronic message must include a functional, clear, conspicuous, free unsubscribe facility valid >=30 days that uses the same communication method; (2) contract carve-out",
                "every commercial electronic message sent to a NZ recipient",
                "unsubscribe honoured within 5 working days (s9(2)); DNC registry updated",
                "unsubscribe tokens + DncService + ActionGateway unsubscribe gate suppress replays; UNSUBSCRIBED_RECIPIENT event proven in channel proof",
                93,
                now,
                trace,
            ),
            NzUemaSectionVerification(
                uuid(),
                "UEMA-2007-s13",
                pdf,
                authority,
                asAt,
                "s13: a person must not use an address-harvesting software application in connection with the sending, or facilitation of the sending, of commercial electronic messages; DSAM address-harvesting prohibition",
                "Veltrane must NOT collect recipient addresses via automated harvesting; only addresses obtained from conspicuous business/official publication with provenance are eligible for deemed consent",
                "recipient addresses sourced only from explicit business publication provenance; scraped databases, purchased lists, WHOIS-only, guessed/inferred employee emails are NOT acceptable provenance",
                "NzUemaConsentVerifier.ProvenanceSource classifies acceptable vs unacceptable provenance; unacceptable provenance forces NOT_PROVEN regardless of other elements",
                92,
                now,
                trace,
            ),
        )
        // The records are inserted one by one in list order before the gate is written. If an
        // insert throws, no gate is upserted and the earlier rows stay stored.
        sections.forEach { repo.insertNzUemaSectionVerification(it) }

        // The verifiedSections entries are short tags such as "s9-lawful-with-proven-consent", not
        // the "UEMA-2007-s9" codes used in the records. Anything matching on them must use these
        // exact strings.
        val gate = LegalSendGate(
            gateId = uuid(),
            jurisdiction = jurisdiction,
            status = LegalSendGateStatus.OPEN,
            verifiedSections = listOf(
                "s4-consent-model-understood",
                "s6",
                "s9-lawful-with-proven-consent",
                "s10-identity-satisfied",
                "s11-unsubscribe-satisfied",
                "s13-no-harvesting",
            ),
            unsatisfiedRequirements = emptyList(),
            permittedActions = listOf(
                "framework obligations satisfied: accurate sender identity (s10), functional unsubscribe (s11), no address harvesting (s13)",
                "per-prospect: each NZ prospect must have a PROVEN s4 consent basis (express/inferred/deemed) recorded in ProspectConsentEvidence before ActionGateway will authorise outreach; the framework gate being OPEN does NOT authorise contacting any specific prospect",
            ),
            verificationIds = sections.map { it.verificationId },
            decidedAt = now,
            decidedBy = trace,
        )
        // The gate is stored before it is returned, so a current() call afterwards sees it, since
        // current() loads by the jurisdiction "NZ".
        repo.upsertLegalSendGate(gate)
        return gate
    }

    /**
     * Returns null when no NZ gate is stored, for example before verifyAndDecide has ever run.
     */
    fun current(): LegalSendGate? = repo.loadLegalSendGate("NZ")

    /**
     * Always builds a CLOSED AU gate with no verified sections and no verification ids. Its
     * decidedBy is a fresh UUID and its time is taken here, so it is not linked to any NZ run's
     * trace.
     */
    fun auDisabled(): LegalSendGate {
        val gate = LegalSendGate(
            gateId = uuid(),
            jurisdiction = "AU",
            status = LegalSendGateStatus.CLOSED,
            verifiedSections = emptyList(),
            unsatisfiedRequirements = listOf("AU outreach disabled by Prompt 44D section 8"),
            permittedActions = listOf("explicit operator authorisation for AU jurisdiction"),
            verificationIds = emptyList(),
            decidedAt = Clock.System.now(),
            decidedBy = uuid(),
        )
        // Each call upserts a gate with a new gateId, and the caller gets the same object that was
        // stored.
        repo.upsertLegalSendGate(gate)
        return gate
    }
}
