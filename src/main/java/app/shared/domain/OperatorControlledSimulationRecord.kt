package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A prepared outreach sent only to the operator's own mailbox, never to the prospect. */
@Serializable
data class OperatorControlledSimulationRecord(
    val simulationId: String,
    val outreachIntentId: String,
    val targetCompany: String,
    val targetFunction: String,
    val targetWhyThisCompany: String,
    val preparedSubject: String,
    val preparedBody: String,
    val sentToOperatorMailbox: String,
    val sentAt: Instant,
    val providerMessageId: String?,
    val transmissionClassification: String,
    val authorityLedgerRef: String,
)
