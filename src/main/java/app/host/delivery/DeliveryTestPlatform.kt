/*
 * Holds, as one serializable record, a Java home, three classpaths, a plugin path, a main artifact
 * and named artifacts.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, decoded input may omit the last three fields, which then become
 * empty collections or null.
 */
@Serializable
internal data class DeliveryTestPlatform(
    val schemaVersion: Int,
    val javaHome: String,
    val runtimeClasspath: List<String>,
    val driverClasspath: List<String>,
    val compilerClasspath: List<String>,
    val serializationPlugin: String,
    val mainArtifact: String,
    val artifacts: Map<String, String>,
    val sourceHashes: Map<String, String> = emptyMap(),
    val sourceRoots: List<String> = emptyList(),
    val sourceOrigin: DeliveryCompilationSourceOrigin? = null,
)
