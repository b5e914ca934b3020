/*
 * Describes a registered source with its locator, trust and confidence bands, collection method,
 * refresh interval in hours and terms of use, plus a lifecycle status, a version starting at 1 and
 * an optional supersededBy id that links it to the record replacing it.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A registered ORION intelligence source with its trust, terms and lineage. */
@Serializable
data class SourceRecord(
    val sourceId: String,
    val displayName: String,
    val owner: String,
    val sourceType: SourceType,
    val locator: String,
    val trustLevel: ConfidenceBand,
    val collectionMethod: CollectionMethod,
    val refreshFrequencyHours: Long,
    val termsOfUse: TermsOfUse,
    val lastValidatedAt: Instant,
    val lineage: List<String> = emptyList(),
    val confidence: ConfidenceBand,
    val costCategory: String? = null,
    val accessCredentialsRef: String? = null,
    val status: RegistryLifecycle,
    val createdAt: Instant,
    val version: Int = 1,
    val supersededBy: String? = null,
) {
    /**
     * Ways the source's data is collected; constants serialize by name.
     */
    @Serializable
    enum class CollectionMethod { MANUAL_CURATED_EVIDENCE, GOVERNED_STATIC_INGEST, PUBLIC_WEB_READ, PROVIDER_API }

    /**
     * Usage terms recorded for the source; UNKNOWN is kept distinct from RESTRICTED.
     */
    @Serializable
    enum class TermsOfUse { PUBLIC, LICENSED, RESTRICTED, UNKNOWN }
}
