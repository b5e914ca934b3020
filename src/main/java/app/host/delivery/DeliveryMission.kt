/*
 * Holds one delivery mission as an immutable record that ties an item and card to its intent,
 * contract, dependencies, authority, branch, worktree and plan.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization rejects any input that lacks a field, and
 * each nested type needs its own serializer for this to compile.
 */
@Serializable
data class DeliveryMission(
    val id: String,
    val itemId: String,
    val cardId: String,
    val cardHash: String,
    val objective: String,
    val why: String,
    val customerValue: String,
    val intent: ProductIntent,
    val contract: DeliveryItemContract,
    val dependencies: List<DeliveryDependency>,
    val authority: DeliveryAuthority,
    val sourceBaseSha: String,
    val branch: String,
    val worktree: String,
    val compiledAt: String,
    val plan: DeliveryPlan
)
