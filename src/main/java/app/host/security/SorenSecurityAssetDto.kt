/*
 * Holds one registered asset, stored Java-serialized in the asset table. meta packs environment,
 * owner, internet exposure and data classification in that order, separated by U+001F.
 */
package app.host.security

import java.io.Serializable

class SorenSecurityAssetDto(
    @JvmField val assetId: String,
    @JvmField val name: String,
    @JvmField val assetType: String,
    @JvmField val criticality: String,
    @JvmField val status: String,
    @JvmField val evidenceRefs: List<String>,
    @JvmField val createdAt: String,
) : Serializable {
    @JvmField var meta = ""
}
