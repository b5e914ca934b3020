/*
 * Holds a snapshot of a local AI model's install state as one serializable value: model identity,
 * expected versus installed size and checksum, runtime and model paths, and nested disk, memory,
 * download and runtime-health details.
 */
package app.host.seed

import kotlinx.serialization.Serializable

/**
 * For kotlinx.serialization decoding, only installedSha256 and updateAvailable have defaults, so
 * input missing those keys still decodes, while a missing key for any other property fails
 * decoding.
 */
@Serializable
data class LocalAiStatusDto(
    val state: String,
    val modelId: String,
    val displayName: String,
    val modelVersion: String,
    val quantization: String,
    val expectedBytes: Long,
    val expectedSha256: String,
    val sourceUrl: String,
    val runtimeAvailable: Boolean,
    val runtimeBundled: Boolean,
    val runtimeBinaryPath: String,
    val modelPath: String,
    val modelPresent: Boolean,
    val installedBytes: Long,
    val checksumVerified: Boolean,
    val installedSha256: String? = null,
    val updateAvailable: Boolean = false,
    val diskSpace: LocalAiDiskSpaceDto,
    val memory: LocalAiMemoryCompatibilityDto,
    val download: LocalAiDownloadProgressDto,
    val runtimeHealth: LocalAiRuntimeHealthDto,
)
