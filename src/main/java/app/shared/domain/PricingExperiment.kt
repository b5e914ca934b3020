package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A priced offer and what happened when it was quoted and delivered. */
@Serializable
data class PricingExperiment(
    val experimentId: String,
    val tenantId: String,
    val executiveId: String,
    val customerSegment: String?,
    val offer: String,
    val listPrice: Double,
    val currency: String,
    val quotedPrice: Double? = null,
    val discount: Double? = null,
    val discountReason: String? = null,
    val accepted: Boolean? = null,
    val objection: String? = null,
    val salesCycleDays: Int? = null,
    val onboardingCost: Double? = null,
    val monthlyRuntimeCost: Double? = null,
    val humanDependencyCost: Double? = null,
    val realisedValue: Double? = null,
    val createdAt: Instant,
    val traceId: String,
)
