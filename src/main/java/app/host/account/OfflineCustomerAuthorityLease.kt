package app.host.account

import kotlinx.serialization.Serializable

/**
 * Host-owned offline customer authority lease.
 *
 * [hmacSha256] is the signature over the other fields.
 */
@Serializable
data class OfflineCustomerAuthorityLease(
    val schemaVersion: Int = SCHEMA_VERSION,
    val accountId: String,
    val personalWorkspaceId: String,
    val entitledBusinessIds: List<String> = emptyList(),
    val personalWorkspaceAllowed: Boolean = true,
    /** Wall-clock ms when this lease state was verified. */
    val verifiedAtMillis: Long,
    /** Wall-clock ms at which this lease expires. */
    val leaseExpiresAtMillis: Long,
    /** HMAC-SHA256 signature. */
    val hmacSha256: String,
) {
    /**
     * Stored in each lease's schemaVersion field and used as its default, so leases built without
     * an explicit version carry this value.
     */
    companion object {
        /**
         * Serialized into every lease by default.
         */
        const val SCHEMA_VERSION = 1
    }
}
