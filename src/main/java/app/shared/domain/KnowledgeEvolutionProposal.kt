/*
 * Serializable proposal from an executive to change company knowledge, optionally aimed at one
 * note.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * state defaults to PROPOSED and createdAt to the current time; decidedAt stays null until set.
 */
@Serializable
data class KnowledgeEvolutionProposal(
    val proposalId: String,
    val originatingExecutive: String,
    val proposalType: ProposalType,
    val proposedAction: EvolutionAction,
    val targetNoteId: String? = null,
    val state: EvolutionState = EvolutionState.PROPOSED,
    val createdAt: Instant = Clock.System.now(),
    val decidedAt: Instant? = null,
)
