/*
 * Holds one evidence record. meta packs the source ref, asset id, control id and summary.
 */
package app.host.security

import java.io.Serializable

class SorenSecurityEvidenceDto(
    @JvmField val evidenceId: String,
    @JvmField val sourceType: String,
    @JvmField val result: String,
) : Serializable {
    @JvmField var meta = ""
}
