package app.host.delivery

import kotlinx.serialization.Serializable

// Serializable data types that describe an isolated run's start and its ownership record.
object DeliveryIsolatedExecutor {
    /**
     * Internal visibility keeps this start record confined to this module.
     */
    @Serializable
    internal data class DeliveryIsolatedExecutionStart(
        val configuration: DeliveryIsolationConfiguration,
        val command: List<String>,
        val observedAt: String,
    )

    /**
     * Fields are serialized by property name, so renaming one breaks reading records written
     * earlier; schemaVersion lets readers tell record layouts apart.
     */
    @Serializable
    data class DeliveryIsolatedOwnership(
        val schemaVersion: Int,
        val configuration: DeliveryIsolationConfiguration,
        val runId: String,
        val key: String,
        val parentPid: Long,
        val parentStartedAt: String,
    )
}
