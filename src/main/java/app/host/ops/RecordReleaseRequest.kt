/*
 * Carries one release record as a serializable payload; only component, version and sourceSha must
 * be supplied.
 */
package app.host.ops

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any absent field with its default, so partial input
 * still decodes.
 */
@Serializable
data class RecordReleaseRequest(val component: String, val version: String, val sourceSha: String, val imageDigest: String = "", val revision: String = "", val initiator: String = "ci", val health: String = "UNKNOWN", val rollbackTarget: String = "")
