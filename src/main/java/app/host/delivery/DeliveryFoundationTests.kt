/*
 * Serializable record tying a report and its hash to tree, source and image identifiers.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * The last three fields default to null, so decoded input may omit them.
 */
@Serializable
public data class DeliveryFoundationTests(
    val candidateTree: String,
    val sourceBaseSha: String,
    val imageSha256: String,
    val report: String,
    val reportSha256: String,
    val proofInputsHash: String? = null,
    val executedAt: String? = null,
    val signature: String? = null,
)
