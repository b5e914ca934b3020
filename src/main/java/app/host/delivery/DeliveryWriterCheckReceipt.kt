/*
 * Holds the outcome of one check run for a grant as an immutable, serializable record.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * A receipt starts unvalidated and unsigned unless given otherwise, and exitCode may be null.
 */
@Serializable
data class DeliveryWriterCheckReceipt(val grantId: String, val checkIndex: Int, val sourceCommit: String, val sourceTree: String, val exitCode: Int?, val testCases: Long, val artifactRef: String, val artifactSha256: String, val startedAt: String, val endedAt: String, val validated: Boolean = false, val signature: String? = null)
