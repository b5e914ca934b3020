package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An operator freeze on external outreach; only the named operator-controlled address stays reachable. */
@Serializable
data class ExternalOutreachFreezeRecord(
    val freezeId: String,
    val issuedBy: AuthorityIssuer,
    val issuedAt: Instant,
    val status: ExternalOutreachFreezeStatus,
    val reason: String,
    val operatorControlledException: String,
    val supersedesAuthorityId: String,
    val traceId: String,
) {
    /**
     * Only an ACTIVE freeze counts; REVOKED gives false. Computed from status, so never serialized
     * separately.
     */
    val isActive: Boolean get() = status == ExternalOutreachFreezeStatus.ACTIVE
}
