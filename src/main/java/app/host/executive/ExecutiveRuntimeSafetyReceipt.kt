package app.host.executive

import kotlinx.serialization.Serializable

/** Outbound-record counts around a proof run and the mutations it was permitted to make. */
@Serializable
data class ExecutiveRuntimeSafetyReceipt(
    val outboundRecordsBefore: Int,
    val outboundRecordsAfter: Int,
    val unexpectedExternalIo: Int,
    val unauthorisedMutations: Int,
    val permittedMutationScope: List<String>,
)
