/*
 * Levels at which a model can be assigned, from application default to conversation.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ModelAssignmentLevel { APPLICATION_DEFAULT, AGENT_PRIMARY, AGENT_FALLBACK, AGENT_OFFLINE, CONVERSATION }
