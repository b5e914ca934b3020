package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AcquisitionExperiment(
    val experimentId: String,
    val channel: OutreachChannel,
    val icpVariant: String,
    val positioningVariant: String,
    val offerVariant: String,
    val messageVariant: String,
    val status: AcquisitionExperimentStatus,
    val createdAt: Instant,
    val traceId: String,
    val prospectCount: Int = 0,
    val delivered: Int = 0,
    val replies: Int = 0,
    val positiveReplies: Int = 0,
    val negativeReplies: Int = 0,
    val meetings: Int = 0,
    val qualified: Int = 0,
    val offers: Int = 0,
    val accepted: Int = 0,
    val costUsd: Double = 0.0,
    val humanMinutes: Int = 0,
)
