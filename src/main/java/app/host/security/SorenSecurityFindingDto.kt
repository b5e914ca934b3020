/*
 * Holds one finding as stored in the finding table. Its status and evidence ids change through
 * transitions, and the three nullable fields record closure references. meta packs eleven
 * U+001F-separated fields, from asset id to retest criteria.
 */
package app.host.security

import java.io.Serializable

class SorenSecurityFindingDto(
    @JvmField val findingId: String,
    @JvmField val title: String,
    @JvmField var evidenceRefs: List<String>,
    @JvmField var status: String,
    @JvmField val dataClassification: String,
    @JvmField val createdAt: String,
    @JvmField var updatedAt: String,
) : Serializable {
    @JvmField var falsePositiveRationale: String? = null
    @JvmField var acceptedRiskRef: String? = null
    @JvmField var duplicateOfFindingId: String? = null
    @JvmField var meta = ""
}
