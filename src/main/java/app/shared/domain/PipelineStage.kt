package app.shared.domain

import kotlinx.serialization.Serializable

/** Declared in pipeline order: eligibility treats every stage after QUALIFIED_FOR_OUTREACH as far enough along. */
@Serializable
enum class PipelineStage { DISCOVERED, RESEARCHED, ICP_MATCH, QUALIFIED_FOR_OUTREACH, OUTREACH_READY, CONTACTED, RESPONDED, ENGAGED, DISCOVERY, COMMERCIAL_FIT, DESIGN_PARTNER_PROPOSED, TERMS_DISCUSSION, AGREED_IN_PRINCIPLE, READY_FOR_P44, DISQUALIFIED, LOST, DO_NOT_CONTACT }
