/*
 * Holds one risk entry with its computed inherent and residual ratings. The acceptance fields stay
 * null until acceptRisk fills them. meta packs title, scenario, affected asset ids, control ids
 * and owner, separated by U+001F.
 */
package app.host.security

import java.io.Serializable

class SorenSecurityRiskDto(
    @JvmField val riskId: String,
    @JvmField val inherentRisk: String,
    @JvmField val residualRisk: String,
    @JvmField var treatment: String,
    @JvmField var status: String,
    @JvmField var reviewDate: String,
    @JvmField val tenantIsolationRisk: Boolean,
    @JvmField val dataClassification: String,
    @JvmField var evidenceRefs: List<String>,
    @JvmField val createdAt: String,
    @JvmField var updatedAt: String,
) : Serializable {
    @JvmField var acceptedBy: String? = null
    @JvmField var acceptedAt: String? = null
    @JvmField var acceptanceReason: String? = null
    @JvmField var meta = ""
}
