package app.host.executive

import kotlinx.serialization.Serializable

/** Counts from one canonical bootstrap pass; executiveCount covers every registry definition. */
@Serializable
data class ExecutiveRuntimeBootstrapResult(
    val executiveCount: Int,
    val newlyRegistered: Int,
    val reconciledRegistrations: Int,
    val unchangedRegistrations: Int,
    val contractsCreated: Int,
)
