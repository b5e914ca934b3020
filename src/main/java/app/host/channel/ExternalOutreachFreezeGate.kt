package app.host.channel

import app.host.persistence.ExternalOutreachFreezeRepository
import app.shared.domain.ChannelSecurityEvent
import app.shared.domain.IndependenceClassification

/**
 * Enforcement gate for the operator-declared External Outreach Freeze. While a
 * freeze is active, outbound is denied unless the recipient is the
 * operator-controlled test address.
 *
 * Callers must not send outbound when [evaluate] returns [FreezeDecision.Frozen].
 */
class ExternalOutreachFreezeGate(
    private val repo: ExternalOutreachFreezeRepository,
) {
    sealed class FreezeDecision {
        /** No freeze applies to this recipient. */
        object NoActiveFreeze : FreezeDecision()

        /** Outbound allowed (operator-controlled test recipient only). */
        object AllowedOperatorControlled : FreezeDecision()

        /** Outbound denied by the freeze. */
        data class Frozen(val reason: String) : FreezeDecision()
    }

    fun evaluate(recipient: String, prospectIndependence: IndependenceClassification,
                 prospectId: String?): FreezeDecision {
        // When no freeze is active, every recipient passes.
        val freeze = repo.loadActive() ?: return FreezeDecision.NoActiveFreeze
        // The test exemption needs both the fixed address (trimmed, case-insensitive) and an
        // OPERATOR_CONTROLLED classification. The address alone is not enough.
        val isOperatorControlledTest = recipient.trim().equals("operator@mail.example", ignoreCase = true) &&
            prospectIndependence == IndependenceClassification.OPERATOR_CONTROLLED
        if (isOperatorControlledTest) return FreezeDecision.AllowedOperatorControlled
        // Any non-null prospectId counts as external, even when the recipient equals the freeze's
        // exception address.
        val externalOutreach = prospectId != null ||
            !recipient.trim().equals(freeze.operatorControlledException, ignoreCase = true)
        if (externalOutreach) {
            return FreezeDecision.Frozen(
                "OPERATOR_EXTERNAL_OUTREACH_FREEZE: external outreach frozen by " +
                    "operator policy (${freeze.freezeId}) until full operational readiness " +
                    "and operator re-authorisation. The only authorised outbound recipient is " +
                    "${freeze.operatorControlledException} (OPERATOR_CONTROLLED). No model " +
                    "or executive can override this denial.",
            )
        }
        // Reached only when there is no prospectId and the recipient matches the freeze's
        // exception address. It returns NoActiveFreeze even though a freeze is stored.
        return FreezeDecision.NoActiveFreeze
    }

    /**
     * Reports whether a freeze exists, whatever the recipient. It can be true where evaluate
     * allows the send.
     */
    fun isFrozen(): Boolean = repo.loadActive() != null

    fun denialEvent(): ChannelSecurityEvent = ChannelSecurityEvent.EXTERNAL_OUTREACH_FREEZE
}
