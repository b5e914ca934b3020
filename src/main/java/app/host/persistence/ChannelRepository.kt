/*
 * Stores channel records in SQL tables and reads them back. Each domain object is written as a
 * JSON blob next to a few plain columns that serve only for lookups, counts and ordering. Every
 * method runs its statement inside db.withConnection and returns that lambda's result: writers
 * return the executeUpdate row count, and readers rebuild objects from the JSON column with one
 * shared Json instance. Single-row readers leave the lambda early with a labelled return of null
 * when nothing matches, and list readers collect rows with buildList. Outbound status updates
 * first read the stored action, then rewrite its status columns and its JSON together.
 */
package app.host.persistence

import app.shared.domain.ChannelConnectionConfig
import app.shared.domain.ChannelProofEvidence
import app.shared.domain.ChannelSecurityEvent
import app.shared.domain.CommercialIdentity
import app.shared.domain.ConsentOnusBundle
import app.shared.domain.DmarcHardeningDecision
import app.shared.domain.DncEntry
import app.shared.domain.InboundMessage
import app.shared.domain.LegalSendGate
import app.shared.domain.MailAuthenticationResult
import app.shared.domain.NzUemaSectionVerification
import app.shared.domain.OutboundCommercialAction
import app.shared.domain.OutboundStatus
import app.shared.domain.ProspectConsentEvidence
import app.shared.domain.WebhookReceipt

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Channel persistence: each record is stored as serialized JSON alongside queryable metadata columns.
 */
class ChannelRepository(private val db: Database) {
    /**
     * Shared by every encode and decode. encodeDefaults writes fields that still hold their
     * default values, so the stored JSON carries every key a json_extract query might read.
     * ignoreUnknownKeys lets rows that hold keys the current classes lack still decode.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    /**
     * Inserts the identity. When identity_id already exists, it replaces only status and
     * identity_json, so company_id, email_address, domain and created_at keep the values from the
     * first insert; readers wanting current data go through the JSON. Returns the executeUpdate
     * row count.
     */
    fun upsertIdentity(identity: CommercialIdentity): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO commercial_identity(identity_id, company_id, email_address, domain, status, created_at, identity_json)
               VALUES(?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(identity_id) DO UPDATE SET status = excluded.status, identity_json = excluded.identity_json"""
        ).use { ps ->
            ps.setString(1, identity.identityId)
            ps.setString(2, identity.companyId)
            ps.setString(3, identity.emailAddress)
            ps.setString(4, identity.domain)
            // Enum constants are stored by name, so renaming a constant leaves older rows holding
            // the old text.
            ps.setString(5, identity.status.name)
            // Instants are stored as their toString text, and the ordering and prefix matches in
            // this class compare that text rather than a parsed time.
            ps.setString(6, identity.createdAt.toString())
            ps.setString(7, json.encodeToString(CommercialIdentity.serializer(), identity))
            ps.executeUpdate()
        }
    }

    /**
     * Returns null when no row has this id; otherwise it decodes the JSON column, so a malformed
     * blob surfaces here as a serialization exception.
     */
    fun loadIdentity(identityId: String): CommercialIdentity? = db.withConnection { c ->
        c.prepareStatement("SELECT identity_json FROM commercial_identity WHERE identity_id = ?").use { ps ->
            ps.setString(1, identityId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(CommercialIdentity.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Decodes every identity row in whatever order the database returns them, since there is no
     * ORDER BY; an empty table gives an empty list.
     */
    fun loadIdentities(): List<CommercialIdentity> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT identity_json FROM commercial_identity").use { rs ->
            buildList {
                // Rows are decoded one at a time, and a single malformed row throws out of
                // buildList, so no partial list is returned.
                while (rs.next()) add(json.decodeFromString(CommercialIdentity.serializer(), rs.getString(1)))
            }
        }
    }

    /**
     * Writes a new action with its status name, ids, body hash and purpose copied into columns, so
     * the count and lookup queries below can filter without parsing JSON.
     */
    fun insertOutbound(action: OutboundCommercialAction): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO outbound_action(action_id, tenant_id, prospect_id, recipient, status,
               thread_id, provider_message_id, body_hash, purpose, created_at, action_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, action.actionId)
            ps.setString(2, action.tenantId)
            ps.setString(3, action.prospectId)
            ps.setString(4, action.recipient)
            ps.setString(5, action.status.name)
            // updateOutboundStatus later rewrites thread_id and provider_message_id, so both
            // columns may change after this insert.
            ps.setString(6, action.threadId)
            ps.setString(7, action.providerMessageId)
            ps.setString(8, action.bodyHash)
            ps.setString(9, action.purpose)
            ps.setString(10, action.createdAt.toString())
            ps.setString(11, json.encodeToString(OutboundCommercialAction.serializer(), action))
            ps.executeUpdate()
        }
    }

    /**
     * Reads the stored action through loadOutbound and returns Unit without writing when none
     * exists. Otherwise it copies the action with the new status and stamps only the matching
     * timestamp: status DELIVERED sets deliveredAt to now and keeps sentAt and repliedAt as
     * stored. Passing the same status again restamps its time. A null providerMessageId or
     * threadId keeps the stored value, so these arguments can set the ids but never clear them.
     */
    fun updateOutboundStatus(actionId: String, status: OutboundStatus, providerMessageId: String? = null, threadId: String? = null): Any {
        return db.withConnection { c ->
            val existing = loadOutbound(actionId) ?: return@withConnection Unit
            val updated = existing.copy(
                status = status,
                sentAt = if (status == OutboundStatus.SENT) Clock.System.now() else existing.sentAt,
                deliveredAt = if (status == OutboundStatus.DELIVERED) Clock.System.now() else existing.deliveredAt,
                repliedAt = if (status == OutboundStatus.REPLIED) Clock.System.now() else existing.repliedAt,
                providerMessageId = providerMessageId ?: existing.providerMessageId,
                threadId = threadId ?: existing.threadId
            )
            // Writes status, both ids and the new JSON in one statement so the filter columns and
            // the JSON stay in step; columns such as recipient and created_at stay as inserted.
            c.prepareStatement(
                "UPDATE outbound_action SET status = ?, provider_message_id = ?, thread_id = ?, action_json = ? WHERE action_id = ?"
            ).use { ps ->
                ps.setString(1, status.name)
                ps.setString(2, updated.providerMessageId)
                ps.setString(3, updated.threadId)
                ps.setString(4, json.encodeToString(OutboundCommercialAction.serializer(), updated))
                ps.setString(5, actionId)
                ps.executeUpdate()
            }
            // Both paths yield Unit, whether or not a row was found.
            Unit
        }
    }

    /**
     * Returns null when the id is unknown; updateOutboundStatus relies on that to skip missing
     * actions.
     */
    fun loadOutbound(actionId: String): OutboundCommercialAction? = db.withConnection { c ->
        c.prepareStatement("SELECT action_json FROM outbound_action WHERE action_id = ?").use { ps ->
            ps.setString(1, actionId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(OutboundCommercialAction.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Has no ORDER BY, so when several actions share a thread id, the one returned is whichever
     * row the database yields first; returns null when none match.
     */
    fun loadOutboundByThread(threadId: String): OutboundCommercialAction? = db.withConnection { c ->
        c.prepareStatement("SELECT action_json FROM outbound_action WHERE thread_id = ?").use { ps ->
            ps.setString(1, threadId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(OutboundCommercialAction.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Counts the tenant's actions whose status is SENT, DELIVERED or REPLIED and whose created_at
     * text starts with dayPrefix. Because created_at holds ISO-8601 UTC instant text, a
     * year-month-day prefix counts the actions created on that UTC day. Actions in any other
     * status are not counted.
     */
    fun countOutboundToday(tenantId: String, identityId: String, dayPrefix: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "SELECT COUNT(*) FROM outbound_action WHERE tenant_id = ? AND status IN ('SENT','DELIVERED','REPLIED') AND created_at LIKE ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, "$dayPrefix%")
            // COUNT(*) always yields exactly one row, so a single next before getInt is enough.
            ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
        }
    }

    /**
     * Uses the same three sent-like statuses as the daily count, scoped to one prospect within the
     * tenant; actions in other statuses do not count.
     */
    fun countOutboundForProspect(tenantId: String, prospectId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "SELECT COUNT(*) FROM outbound_action WHERE tenant_id = ? AND prospect_id = ? AND status IN ('SENT','DELIVERED','REPLIED')"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, prospectId)
            ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
        }
    }

    /**
     * Has no column for missionCellId, so it reads the key from inside action_json with
     * json_extract; an action whose JSON lacks the key or holds null never equals the parameter
     * and is not counted.
     */
    fun countOutboundForCell(missionCellId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "SELECT COUNT(*) FROM outbound_action WHERE json_extract(action_json, '$.missionCellId') = ? AND status IN ('SENT','DELIVERED','REPLIED')"
        ).use { ps ->
            ps.setString(1, missionCellId)
            ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
        }
    }

    /**
     * Orders by the created_at text and then by rowid, which breaks ties between identical
     * timestamps.
     */
    fun loadOutboundAll(tenantId: String): List<OutboundCommercialAction> = db.withConnection { c ->
        c.prepareStatement("SELECT action_json FROM outbound_action WHERE tenant_id = ? ORDER BY created_at ASC, rowid ASC").use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) add(json.decodeFromString(OutboundCommercialAction.serializer(), rs.getString(1)))
                }
            }
        }
    }

    /**
     * Lowercases recipient and domainOrCompany only in the columns; entry_json keeps the caller's
     * casing, so loadDncEntries returns the original text.
     */
    fun insertDnc(entry: DncEntry): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO dnc_entry(entry_id, recipient, domain_or_company, scope, recorded_at, entry_json) VALUES(?, ?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, entry.entryId)
            ps.setString(2, entry.recipient.lowercase())
            ps.setString(3, entry.domainOrCompany.lowercase())
            ps.setString(4, entry.scope.name)
            ps.setString(5, entry.recordedAt.toString())
            ps.setString(6, json.encodeToString(DncEntry.serializer(), entry))
            ps.executeUpdate()
        }
    }

    /**
     * Returns every DncEntry decoded from JSON, unfiltered and in no set order, so callers do any
     * matching themselves.
     */
    fun loadDncEntries(): List<DncEntry> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT entry_json FROM dnc_entry").use { rs ->
            buildList {
                while (rs.next()) add(json.decodeFromString(DncEntry.serializer(), rs.getString(1)))
            }
        }
    }

    /**
     * Records a token tied to one action and one recipient, stamped with the current time; used_at
     * is not set here.
     */
    fun insertUnsubscribeToken(token: String, actionId: String, recipient: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO unsubscribe_token(token, action_id, recipient, created_at) VALUES(?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, token)
            ps.setString(2, actionId)
            // Lowercased, matching how insertDnc stores recipients.
            ps.setString(3, recipient.lowercase())
            ps.setString(4, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Returns null for an unknown token; otherwise it returns the action id, the stored lowercased
     * recipient, and true when used_at holds any value. Reading does not mark the token, so two
     * reads before markUnsubscribeTokenUsed both see it as unused.
     */
    fun loadUnsubscribeToken(token: String): Triple<String, String, Boolean>? = db.withConnection { c ->
        c.prepareStatement("SELECT action_id, recipient, used_at FROM unsubscribe_token WHERE token = ?").use { ps ->
            ps.setString(1, token)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                Triple(rs.getString(1), rs.getString(2), rs.getString(3) != null)
            }
        }
    }

    /**
     * Overwrites used_at with the current time on every call, so repeated calls move the time
     * forward; returns 0 when the token does not exist.
     */
    fun markUnsubscribeTokenUsed(token: String): Int = db.withConnection { c ->
        c.prepareStatement("UPDATE unsubscribe_token SET used_at = ? WHERE token = ?").use { ps ->
            ps.setString(1, Clock.System.now().toString())
            ps.setString(2, token)
            ps.executeUpdate()
        }
    }

    /**
     * fromAddress is lowercased in its column only; message_json keeps the address as received.
     */
    fun insertInbound(message: InboundMessage): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO inbound_message(inbound_id, tenant_id, provider_message_id, from_address,
               thread_id, outbound_action_id, classification, received_at, message_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, message.inboundId)
            ps.setString(2, message.tenantId)
            ps.setString(3, message.providerMessageId)
            ps.setString(4, message.fromAddress.lowercase())
            ps.setString(5, message.threadId)
            ps.setString(6, message.outboundActionId)
            ps.setString(7, message.classification.name)
            ps.setString(8, message.receivedAt.toString())
            ps.setString(9, json.encodeToString(InboundMessage.serializer(), message))
            ps.executeUpdate()
        }
    }

    /**
     * Matches on tenant and provider message id together, so the same provider id under another
     * tenant is not found.
     */
    fun loadInbound(tenantId: String, providerMessageId: String): InboundMessage? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT message_json FROM inbound_message WHERE tenant_id = ? AND provider_message_id = ?"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, providerMessageId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(InboundMessage.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Keeps the payload hash and the verification result name as columns, so receipts can be found
     * by hash without decoding JSON.
     */
    fun insertWebhookReceipt(receipt: WebhookReceipt): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO webhook_receipt(receipt_id, provider, event_type, payload_hash, verification, received_at, receipt_json) VALUES(?, ?, ?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, receipt.receiptId)
            ps.setString(2, receipt.provider)
            ps.setString(3, receipt.eventType)
            ps.setString(4, receipt.payloadHash)
            ps.setString(5, receipt.verification.name)
            ps.setString(6, receipt.receivedAt.toString())
            ps.setString(7, json.encodeToString(WebhookReceipt.serializer(), receipt))
            ps.executeUpdate()
        }
    }

    /**
     * Returns the first receipt with this payload hash, or null, which lets a caller detect a
     * payload already stored.
     */
    fun loadWebhookByHash(payloadHash: String): WebhookReceipt? = db.withConnection { c ->
        c.prepareStatement("SELECT receipt_json FROM webhook_receipt WHERE payload_hash = ?").use { ps ->
            ps.setString(1, payloadHash)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(WebhookReceipt.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Counts all receipts regardless of provider, event type or verification result.
     */
    fun countWebhookReceipts(): Int = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT COUNT(*) FROM webhook_receipt").use { rs ->
            rs.next(); rs.getInt(1)
        }
    }

    /**
     * Generates a random UUID id and stamps the current time itself; payloadJson is stored as
     * given, with no parsing or checking.
     */
    fun insertSecurityEvent(type: ChannelSecurityEvent, subjectId: String, payloadJson: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "INSERT INTO channel_security_event(event_id, event_type, subject_id, occurred_at, payload_json) VALUES(?, ?, ?, ?, ?)"
        ).use { ps ->
            ps.setString(1, UUID.randomUUID().toString())
            ps.setString(2, type.name)
            ps.setString(3, subjectId)
            ps.setString(4, Clock.System.now().toString())
            ps.setString(5, payloadJson)
            ps.executeUpdate()
        }
    }

    /**
     * A null type counts every event; otherwise only rows whose event_type equals the type's name
     * are counted.
     */
    fun countSecurityEvents(type: ChannelSecurityEvent? = null): Int = db.withConnection { c ->
        if (type == null) {
            c.createStatement().executeQuery("SELECT COUNT(*) FROM channel_security_event").use { rs ->
                rs.next(); rs.getInt(1)
            }
        } else {
            c.prepareStatement("SELECT COUNT(*) FROM channel_security_event WHERE event_type = ?").use { ps ->
                ps.setString(1, type.name)
                ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
            }
        }
    }

    /**
     * On a config_id conflict only config_json is replaced, while identity_id, hosts, ports and
     * created_at keep their first values. As a result, loadConnectionConfig finds the config by
     * the identity_id from the first insert.
     */
    fun upsertConnectionConfig(config: ChannelConnectionConfig): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO channel_connection_config(config_id, identity_id, provider, mailbox_address,
               smtp_host, smtp_port, imap_host, imap_port, created_at, config_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(config_id) DO UPDATE SET config_json = excluded.config_json"""
        ).use { ps ->
            ps.setString(1, config.configId)
            ps.setString(2, config.identityId)
            ps.setString(3, config.provider)
            ps.setString(4, config.mailboxAddress)
            ps.setString(5, config.smtpHost)
            ps.setInt(6, config.smtpPort)
            ps.setString(7, config.imapHost)
            ps.setInt(8, config.imapPort)
            ps.setString(9, config.createdAt.toString())
            ps.setString(10, json.encodeToString(ChannelConnectionConfig.serializer(), config))
            ps.executeUpdate()
        }
    }

    /**
     * Finds the config by identity_id and decodes the first matching row, or returns null; with no
     * ORDER BY, which config comes back when an identity has several is not fixed.
     */
    fun loadConnectionConfig(identityId: String): ChannelConnectionConfig? = db.withConnection { c ->
        c.prepareStatement("SELECT config_json FROM channel_connection_config WHERE identity_id = ?").use { ps ->
            ps.setString(1, identityId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(ChannelConnectionConfig.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Stores the spf, dkim and dmarc outcomes and the DMARC policy as plain text columns next to
     * the full JSON, with no checks on their values.
     */
    fun insertAuthResult(result: MailAuthenticationResult): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO mail_auth_result(result_id, provider_message_id, spf, dkim, dmarc,
               dmarc_policy, observed_at, result_json) VALUES(?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, result.resultId)
            ps.setString(2, result.providerMessageId)
            ps.setString(3, result.spf)
            ps.setString(4, result.dkim)
            ps.setString(5, result.dmarc)
            ps.setString(6, result.dmarcPolicy)
            ps.setString(7, result.observedAt.toString())
            ps.setString(8, json.encodeToString(MailAuthenticationResult.serializer(), result))
            ps.executeUpdate()
        }
    }

    /**
     * Returns every stored result, unfiltered and in no set order.
     */
    fun loadAuthResults(): List<MailAuthenticationResult> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT result_json FROM mail_auth_result").use { rs ->
            buildList {
                while (rs.next()) add(json.decodeFromString(MailAuthenticationResult.serializer(), rs.getString(1)))
            }
        }
    }

    /**
     * phase is stored as free text, while outcome is stored by enum name.
     */
    fun insertChannelProofEvidence(evidence: ChannelProofEvidence): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO channel_proof_evidence(evidence_id, phase, outcome, recorded_at, evidence_json)
               VALUES(?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, evidence.evidenceId)
            ps.setString(2, evidence.phase)
            ps.setString(3, evidence.outcome.name)
            ps.setString(4, evidence.recordedAt.toString())
            ps.setString(5, json.encodeToString(ChannelProofEvidence.serializer(), evidence))
            ps.executeUpdate()
        }
    }

    fun loadChannelProofEvidence(): List<ChannelProofEvidence> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT evidence_json FROM channel_proof_evidence").use { rs ->
            buildList {
                while (rs.next()) add(json.decodeFromString(ChannelProofEvidence.serializer(), rs.getString(1)))
            }
        }
    }

    /**
     * dateVerified is stored as the string given, unlike recordedAt, which is instant text;
     * confidence goes into an integer column.
     */
    fun insertNzUemaSectionVerification(record: NzUemaSectionVerification): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO nz_uema_section_verification(verification_id, section, authority, date_verified,
               confidence, recorded_at, verification_json) VALUES(?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, record.verificationId)
            ps.setString(2, record.section)
            ps.setString(3, record.authority)
            ps.setString(4, record.dateVerified)
            ps.setInt(5, record.confidence)
            ps.setString(6, record.recordedAt.toString())
            ps.setString(7, json.encodeToString(NzUemaSectionVerification.serializer(), record))
            ps.executeUpdate()
        }
    }

    /**
     * Decodes every verification row with no filter or ordering.
     */
    fun loadNzUemaSectionVerifications(): List<NzUemaSectionVerification> = db.withConnection { c ->
        c.createStatement().executeQuery(
            "SELECT verification_json FROM nz_uema_section_verification"
        ).use { rs ->
            buildList {
                while (rs.next()) {
                    add(json.decodeFromString(NzUemaSectionVerification.serializer(), rs.getString(1)))
                }
            }
        }
    }

    /**
     * Upserts by gate_id, replacing status and gate_json; the jurisdiction and decided_at columns
     * keep their first values, and loadLegalSendGate searches the jurisdiction column.
     */
    fun upsertLegalSendGate(gate: LegalSendGate): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO legal_send_gate(gate_id, jurisdiction, status, decided_at, gate_json)
               VALUES(?, ?, ?, ?, ?)
               ON CONFLICT(gate_id) DO UPDATE SET status = excluded.status, gate_json = excluded.gate_json"""
        ).use { ps ->
            ps.setString(1, gate.gateId)
            ps.setString(2, gate.jurisdiction)
            ps.setString(3, gate.status.name)
            ps.setString(4, gate.decidedAt.toString())
            ps.setString(5, json.encodeToString(LegalSendGate.serializer(), gate))
            ps.executeUpdate()
        }
    }

    /**
     * Returns the first gate stored for this exact jurisdiction string, or null when there is
     * none.
     */
    fun loadLegalSendGate(jurisdiction: String): LegalSendGate? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT gate_json FROM legal_send_gate WHERE jurisdiction = ?"
        ).use { ps ->
            ps.setString(1, jurisdiction)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(LegalSendGate.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Uses INSERT OR REPLACE, so a row that clashes on a unique key is deleted and the new one
     * inserted whole; every column, not just the JSON, then reflects this evidence.
     */
    fun insertProspectConsentEvidence(evidence: ProspectConsentEvidence): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT OR REPLACE INTO prospect_consent_evidence(evidence_id, prospect_id, recipient_address,
               consent_type, status, eligibility, verified_at, evidence_json)
               VALUES(?, ?, ?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, evidence.evidenceId)
            ps.setString(2, evidence.prospectId)
            // recipientAddress is stored as given, not lowercased, so
            // loadLatestConsentEvidenceForRecipient needs the same spelling.
            ps.setString(3, evidence.recipientAddress)
            ps.setString(4, evidence.consentType.name)
            ps.setString(5, evidence.status.name)
            ps.setString(6, evidence.eligibility.name)
            ps.setString(7, evidence.verifiedAt.toString())
            ps.setString(8, json.encodeToString(ProspectConsentEvidence.serializer(), evidence))
            ps.executeUpdate()
        }
    }

    /**
     * Returns the newest verified_at first, compared as instant text; a prospect with no evidence
     * gives an empty list.
     */
    fun loadConsentEvidenceForProspect(prospectId: String): List<ProspectConsentEvidence> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT evidence_json FROM prospect_consent_evidence WHERE prospect_id = ? ORDER BY verified_at DESC"
        ).use { ps ->
            ps.setString(1, prospectId)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        add(json.decodeFromString(ProspectConsentEvidence.serializer(), rs.getString(1)))
                    }
                }
            }
        }
    }

    /**
     * Applies the same newest-first ordering across all prospects.
     */
    fun loadAllConsentEvidence(): List<ProspectConsentEvidence> = db.withConnection { c ->
        c.createStatement().executeQuery(
            "SELECT evidence_json FROM prospect_consent_evidence ORDER BY verified_at DESC"
        ).use { rs ->
            buildList {
                while (rs.next()) {
                    add(json.decodeFromString(ProspectConsentEvidence.serializer(), rs.getString(1)))
                }
            }
        }
    }

    /**
     * Sorts verified_at descending and takes LIMIT 1, so it returns the most recently verified
     * evidence for the exact address, or null.
     */
    fun loadLatestConsentEvidenceForRecipient(recipientAddress: String): ProspectConsentEvidence? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT evidence_json FROM prospect_consent_evidence WHERE recipient_address = ? ORDER BY verified_at DESC LIMIT 1"
        ).use { ps ->
            ps.setString(1, recipientAddress)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(ProspectConsentEvidence.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Also uses INSERT OR REPLACE, so a bundle that clashes on a unique key overwrites the earlier
     * row whole; recorded_at is filled from the bundle's timestamp field.
     */
    fun insertConsentOnusBundle(bundle: ConsentOnusBundle): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT OR REPLACE INTO consent_onus_bundle(bundle_id, evidence_id, outbound_action_id,
               recipient_address, recorded_at, bundle_json) VALUES(?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, bundle.bundleId)
            ps.setString(2, bundle.evidenceId)
            ps.setString(3, bundle.outboundActionId)
            ps.setString(4, bundle.recipientAddress)
            ps.setString(5, bundle.timestamp.toString())
            ps.setString(6, json.encodeToString(ConsentOnusBundle.serializer(), bundle))
            ps.executeUpdate()
        }
    }

    /**
     * Returns the bundle recorded for one outbound action (the first match), or null.
     */
    fun loadConsentOnusBundle(outboundActionId: String): ConsentOnusBundle? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT bundle_json FROM consent_onus_bundle WHERE outbound_action_id = ?"
        ).use { ps ->
            ps.setString(1, outboundActionId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                json.decodeFromString(ConsentOnusBundle.serializer(), rs.getString(1))
            }
        }
    }

    /**
     * Stores the before and after policies and the enforcement status as plain strings, so no
     * value is checked here.
     */
    fun insertDmarcDecision(decision: DmarcHardeningDecision): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO dmarc_hardening_decision(decision_id, before_policy, after_policy,
               enforcement_status, decided_at, decision_json) VALUES(?, ?, ?, ?, ?, ?)"""
        ).use { ps ->
            ps.setString(1, decision.decisionId)
            ps.setString(2, decision.beforePolicy)
            ps.setString(3, decision.afterPolicy)
            ps.setString(4, decision.enforcementStatus)
            ps.setString(5, decision.decidedAt.toString())
            ps.setString(6, json.encodeToString(DmarcHardeningDecision.serializer(), decision))
            ps.executeUpdate()
        }
    }

    /**
     * Returns every decision in no set order.
     */
    fun loadDmarcDecisions(): List<DmarcHardeningDecision> = db.withConnection { c ->
        c.createStatement().executeQuery(
            "SELECT decision_json FROM dmarc_hardening_decision"
        ).use { rs ->
            buildList {
                while (rs.next()) {
                    add(json.decodeFromString(DmarcHardeningDecision.serializer(), rs.getString(1)))
                }
            }
        }
    }

    /**
     * Keeps one value per identity and key. Each call generates a fresh UUID for state_id, but on
     * an (identity_id, key) conflict only value and updated_at change, so state_id keeps the first
     * UUID. For example, two calls with the same identity and key leave one row holding the second
     * value.
     */
    fun upsertChannelRuntimeState(identityId: String, key: String, value: String): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO channel_runtime_state(state_id, identity_id, key, value, updated_at)
               VALUES(?, ?, ?, ?, ?)
               ON CONFLICT(identity_id, key) DO UPDATE SET value = excluded.value, updated_at = excluded.updated_at"""
        ).use { ps ->
            ps.setString(1, UUID.randomUUID().toString())
            ps.setString(2, identityId)
            ps.setString(3, key)
            ps.setString(4, value)
            ps.setString(5, Clock.System.now().toString())
            ps.executeUpdate()
        }
    }

    /**
     * Returns the raw column text rather than decoded JSON, or null when the identity has no such
     * key.
     */
    fun loadChannelRuntimeState(identityId: String, key: String): String? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT value FROM channel_runtime_state WHERE identity_id = ? AND key = ?"
        ).use { ps ->
            ps.setString(1, identityId)
            ps.setString(2, key)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null else rs.getString(1)
            }
        }
    }
}
