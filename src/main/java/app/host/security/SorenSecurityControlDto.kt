/*
 * Holds one security control, stored Java-serialized in the control table. verifyControl rewrites
 * the var fields in place and then saves the row again. meta packs the control name and its
 * expected state.
 */
package app.host.security

import java.io.Serializable

class SorenSecurityControlDto(
    @JvmField val controlId: String,
    @JvmField val assetId: String,
    @JvmField val category: String,
    @JvmField var observedState: String,
    @JvmField var status: String,
    @JvmField var effectiveness: String,
    @JvmField var lastVerifiedAt: String?,
    @JvmField var freshness: String,
    @JvmField val dataClassification: String,
    @JvmField var evidenceRefs: List<String>,
    @JvmField val createdAt: String,
    @JvmField var updatedAt: String,
) : Serializable {
    /**
     * Control name at index 0 and expected state at index 1, separated by U+001F.
     */
    @JvmField var meta = ""
}
