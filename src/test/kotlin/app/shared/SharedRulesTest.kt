package app.shared

import app.shared.contracts.http.RichDataMessageDto
import app.shared.contracts.http.RichDataQueryDto
import app.shared.contracts.http.RichDataSortDto
import app.shared.contracts.richdata.RichDataCodec
import app.shared.contracts.richdata.RichDataProtocolException
import app.shared.domain.ActionClass
import app.shared.domain.ActorKind
import app.shared.domain.CommercialProofSummaryRenderer.classifyEvidence
import app.shared.domain.CommercialProvisioningState
import app.shared.domain.CommercialProvisioningTransitions
import app.shared.domain.DecisionState
import app.shared.domain.DecisionTransitions
import app.shared.domain.EvidenceClass
import app.shared.domain.ExecutiveModeAuthority
import app.shared.domain.ExecutiveModeTransitionAuthority
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ExecutiveOperatingModePolicy
import app.shared.domain.ModeTransitionResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.datetime.Clock

class SharedRulesTest {
    /**
     * Captured once so every policy and transition in a test shares one timestamp.
     */
    private val now = Clock.System.now()

    /**
     * Builds a version 1 policy for tenant "t1" and executive "orion"; denied lists the
     * capabilities overridden off.
     */
    private fun policy(mode: ExecutiveOperatingMode, denied: List<String> = emptyList()) =
        ExecutiveOperatingModePolicy("t1", "orion", mode, "owner", now, "set up", denied, version = 1)

    @Test
    fun `the executive mode authority fails closed`() {
        fun denial(policy: ExecutiveOperatingModePolicy?, actionClass: ActionClass = ActionClass.INTERNAL, executive: String = "orion") =
            ExecutiveModeAuthority.evaluate(policy, executive, actionClass, "send-email", "corr").denialReason

        assertEquals("NO_OPERATING_MODE_POLICY", denial(null))
        // A policy for "orion" is checked against a different executive.
        assertEquals("POLICY_EXECUTIVE_MISMATCH", denial(policy(ExecutiveOperatingMode.ACTION), executive = "rhys"))
        assertEquals("EXECUTIVE_DISABLED", denial(policy(ExecutiveOperatingMode.DISABLED)))
        // The override denies the capability even in ACTION mode.
        assertEquals("CAPABILITY_DENIED_BY_OVERRIDE", denial(policy(ExecutiveOperatingMode.ACTION, listOf("send-email"))))
        assertEquals("ADVISE_MODE_BLOCKS_EXTERNAL_MUTATION", denial(policy(ExecutiveOperatingMode.ADVISE), ActionClass.EXTERNAL_MUTATION))
        // ADVISE allows an INTERNAL action, since a null reason means allowed, but refuses
        // EXTERNAL_MUTATION.
        assertEquals(null, denial(policy(ExecutiveOperatingMode.ADVISE)))
        assertTrue(ExecutiveModeAuthority.evaluate(policy(ExecutiveOperatingMode.ACTION), "orion", ActionClass.CONSEQUENTIAL, "x", "c").allowed)
    }

    @Test
    fun `only a named human admin with a reason may change an executive's mode`() {
        fun change(actor: ActorKind, actorId: String = "owner", reason: String = "go live") = ExecutiveModeTransitionAuthority.evaluate(
            policy(ExecutiveOperatingMode.ADVISE), ExecutiveOperatingMode.ACTION, actor, actorId, reason, now, "t1", "orion",
        )
        // An agent changing its own mode gets its own reason, separate from ACTOR_NOT_AUTHORISED.
        assertEquals("EXECUTIVE_SELF_ESCALATION", assertIs<ModeTransitionResult.Rejected>(change(ActorKind.EXECUTIVE_AGENT)).reasonCode)
        assertEquals("ACTOR_NOT_AUTHORISED", assertIs<ModeTransitionResult.Rejected>(change(ActorKind.HUMAN_MEMBER)).reasonCode)
        // A blank reason counts as missing.
        assertEquals("REASON_REQUIRED", assertIs<ModeTransitionResult.Rejected>(change(ActorKind.HUMAN_ADMIN, reason = " ")).reasonCode)
        // An authorised change returns the policy with its version raised from 1 to 2.
        assertEquals(2, assertIs<ModeTransitionResult.Authorised>(change(ActorKind.HUMAN_ADMIN)).policy.version)
    }

    @Test
    fun `lifecycles refuse illegal moves`() {
        assertTrue(DecisionTransitions.isLegal(DecisionState.AWAITING_APPROVAL, DecisionState.APPROVED))
        assertFalse(DecisionTransitions.isLegal(DecisionState.DRAFT, DecisionState.ACTIVE))
        assertFalse(DecisionTransitions.isLegal(DecisionState.RETIRED, DecisionState.DRAFT))
        val p = CommercialProvisioningTransitions
        assertTrue(p.isLegal(CommercialProvisioningState.PAYMENT_PENDING, CommercialProvisioningState.PAYMENT_VERIFIED))
        // Issuing an entitlement must not skip payment verification.
        assertFalse(p.isLegal(CommercialProvisioningState.PAYMENT_PENDING, CommercialProvisioningState.ENTITLEMENT_ISSUED))
        assertFalse(p.isLegal(CommercialProvisioningState.OPERATING, CommercialProvisioningState.CANCELLED))
        assertFalse(p.isLegal(CommercialProvisioningState.OFFBOARDED, CommercialProvisioningState.CUSTOMER_CREATED))
    }

    @Test
    fun `evidence is classed by its weakest reference`() {
        // The capitalised "Bank:" prefix still yields external runtime evidence.
        assertEquals(EvidenceClass.EVIDENCE_EXTERNAL_RUNTIME, classifyEvidence(listOf("invoice:42", "Bank:stmt-7")))
        // One test reference pulls the whole list down to EVIDENCE_TEST.
        assertEquals(EvidenceClass.EVIDENCE_TEST, classifyEvidence(listOf("invoice:42", "evidence:fixture-1")))
        // An unprefixed note counts as controlled runtime evidence.
        assertEquals(EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME, classifyEvidence(listOf("invoice:42", "note-from-call")))
        // A single blank reference makes the whole list EVIDENCE_NONE, as does an empty list.
        assertEquals(EvidenceClass.EVIDENCE_NONE, classifyEvidence(listOf("invoice:42", " ")))
        assertEquals(EvidenceClass.EVIDENCE_NONE, classifyEvidence(emptyList()))
    }

    @Test
    fun `the rich data codec round-trips a message and refuses malformed input`() {
        val message = RichDataMessageDto("m-1", "conv-1", "Top customers", query = RichDataQueryDto(sorts = listOf(RichDataSortDto("revenue"))))
        assertEquals(message, RichDataCodec.decode(RichDataCodec.encode(message)))

        fun code(block: () -> Unit) = assertFailsWith<RichDataProtocolException>(block = block).code
        assertEquals("MALFORMED_MESSAGE", code { RichDataCodec.decode("{not json") })
        // An unknown field makes the message malformed rather than being ignored.
        assertEquals("MALFORMED_MESSAGE", code { RichDataCodec.decode(RichDataCodec.encode(message).replaceFirst("{", """{"extra":1,""")) })
        // A path-like id is refused when encoding, before anything is sent.
        assertEquals("INVALID_ID", code { RichDataCodec.encode(message.copy(conversationId = "../etc")) })
        // The same sort column given twice is refused.
        assertEquals("DUPLICATE_QUERY_COLUMN", code { RichDataCodec.encode(message.copy(query = RichDataQueryDto(sorts = List(2) { RichDataSortDto("revenue") }))) })
        assertEquals("INVALID_PAGE", code { RichDataCodec.encode(message.copy(query = RichDataQueryDto(limit = 0))) })
        // The 70,000 bytes of whitespace report the byte limit rather than MALFORMED_MESSAGE, so
        // size is checked before parsing.
        assertEquals("MESSAGE_BYTE_LIMIT", code { RichDataCodec.decode(" ".repeat(70_000)) })
    }
}
