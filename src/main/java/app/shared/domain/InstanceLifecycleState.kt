/*
 * Serializable lifecycle states of a provisioned instance.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class InstanceLifecycleState { PROVISIONED, ACTIVE, SUSPENDED, RETIRED }
