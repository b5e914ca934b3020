/*
 * Describes one remote session as plain strings plus a Long sequence checkpoint, serializable with
 * kotlinx.serialization.
 */
package app.host.remote

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails when any of the eight fields is missing.
 */
@Serializable
data class RemoteSessionDto(
    val sessionId: String,
    val hostId: String,
    val deviceId: String,
    val transportMode: String,
    val state: String,
    val sequenceCheckpoint: Long,
    val createdAt: String,
    val updatedAt: String,
)
