/*
 * Holds one remediation plan tied to a finding. retestStatus starts as PENDING or NOT_REQUIRED,
 * and it must reach PASS before a plan that requires a retest can become VERIFIED.
 */
package app.host.security

import java.io.Serializable

class SorenSecurityRemediationDto(
    @JvmField val remediationId: String,
    @JvmField val findingId: String,
    @JvmField var status: String,
    @JvmField var evidenceRefs: List<String>,
    @JvmField val retestRequired: Boolean,
    @JvmField var retestStatus: String,
    @JvmField val dataClassification: String,
    @JvmField val createdAt: String,
    @JvmField var updatedAt: String,
) : Serializable {
    @JvmField var meta = ""
}
