/*
 * Holds one proposed action with its expected outcome, direction, optional magnitude, metrics to
 * watch, horizon and required authority, plus the provider and model that produced it.
 */
package app.host.shadow

import app.shared.domain.ObserveActionClass

/**
 * Without other values, executionKind is "DETERMINISTIC_TEMPLATE" and both model execution and
 * planned model ids are null.
 */
data class ShadowProposalDraft(
    val proposedAction: String,
    val expectedOutcome: String,
    val expectedMagnitude: String?,
    val expectedDirection: String,
    val metricsToWatch: List<String>,
    val futureMeasurementRequirement: String,
    val timeHorizon: String,
    val requiredAuthority: String,
    val actionClass: ObserveActionClass,
    val providerId: String,
    val modelId: String,
    val modelExecutionId: String? = null,
    val plannedModelId: String? = null,
    val executionKind: String = "DETERMINISTIC_TEMPLATE"
)
