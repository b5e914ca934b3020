/*
 * Holds toolchain paths and pinned SHA-256 digests, and rejects malformed values when an instance
 * is constructed.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
internal data class DeliveryWriterToolchain(
    val javaHome: String,
    val javaReleaseSha256: String,
    val gradleHome: String,
    val gradleLauncherSha256: String,
    val gradleCache: String,
    val androidSdk: String,
    val konanCache: String,
    val xcodeDeveloper: String,
    val swiftBinarySha256: String,
    val nativeInitRef: String,
    val nativeInitSha256: String,
    val nativeSource: String
) {
    /**
     * Each failed require throws IllegalArgumentException, so no instance can hold invalid digests
     * or references.
     */
    init {
        // Every digest must be a lowercase hex SHA-256 value.
        require(listOf(javaReleaseSha256, gradleLauncherSha256, swiftBinarySha256, nativeInitSha256).all { Regex("[0-9a-f]{64}").matches(it) })
        // For example, "Artifacts/Authority/init.gradle" passes, while "Artifacts/init.gradle" or
        // a ".kts" suffix throws.
        require(nativeInitRef.startsWith("Artifacts/Authority/") && nativeInitRef.endsWith(".gradle"))
    }
}
