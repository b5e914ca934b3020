package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Pinned Docker runtime used for delivery isolation. Only a single JVM feature version is accepted.
 */
@Serializable
data class DeliveryIsolationConfiguration(
    val schemaVersion: Int,
    val dockerBinary: String,
    val dockerBinaryHash: String,
    val daemonSocket: String,
    val imageDigest: String,
    val javaFeature: Int,
) {
    /**
     * Construction fails with IllegalArgumentException unless every field matches the pin: schema
     * 1, JDK 21, the fixed docker path, a 64-char lowercase hex binary hash, and a digest-pinned
     * eclipse-temurin image. Tags are rejected.
     */
    init {
        require(
            schemaVersion == 1 &&
                javaFeature == 21 &&
                dockerBinary == "/opt/homebrew/bin/docker" &&
                dockerBinaryHash.matches(Regex("[0-9a-f]{64}")) &&
                imageDigest.matches(Regex("eclipse-temurin@sha256:[0-9a-f]{64}")),
        ) { "A pinned operator-admitted local JDK 21 runtime is required" }
    }
}
