package app.host.license

import kotlinx.serialization.Serializable

/** The claims of a licence, trusted only after [CommercialGate] has verified their signature. */
@Serializable
data class SignedLicenseClaims(
    val licenseId: String,
    val accountId: String,
    val tenantId: String,
    val moduleKeys: List<String>,
    val entitlementVersion: String,
    val issuedAtMillis: Long,
    val graceUntilMillis: Long,
)
