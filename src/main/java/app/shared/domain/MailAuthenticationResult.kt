/*
 * Serializable record of one message's mail-authentication verdicts, held as free strings; only
 * arc and dmarcPolicy may be null.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** SPF/DKIM/DMARC/ARC verdicts observed on one delivered message. */
@Serializable
data class MailAuthenticationResult(
    val authResultId: String,
    val providerMessageId: String,
    val spf: String,
    val dkim: String,
    val dmarc: String,
    val arc: String? = null,
    val dmarcPolicy: String? = null,
    val observedAt: Instant,
    val traceId: String,
) {
    /**
     * Alias for authResultId; it has only a getter, so it is not serialized.
     */
    val resultId: String get() = authResultId
}
