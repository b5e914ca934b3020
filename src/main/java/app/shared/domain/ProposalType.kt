/*
 * Kinds of change a proposal makes to knowledge, protocols or authority.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ProposalType { NEW_KNOWLEDGE, REVISE_KNOWLEDGE, NEW_PROTOCOL, REVISE_PROTOCOL, REVISE_AUTHORITY, RETIRE_KNOWLEDGE }
